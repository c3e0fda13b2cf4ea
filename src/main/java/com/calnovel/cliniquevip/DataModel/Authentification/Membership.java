/*
 * Holds one membership record as plain fields: a numeric brandID plus a name, a modify date and
 * two level values, all kept as strings and stored unchecked by the constructor.
 */
package com.calnovel.cliniquevip.DataModel.Authentification;

import java.io.Serializable;

/**
 * Implements Serializable with no explicit serialVersionUID, so adding, removing or retyping a
 * field changes the default one, and instances serialized earlier will no longer read back. Any
 * field may be null.
 */
public class Membership implements Serializable {
    private Integer brandID;
    private String membershipName;
    private String modifyDate;
    private String lastLevel;
    private String level;

    public Membership(Integer brandID, String membershipName, String modifyDate, String lastLevel, String level) {
        this.brandID = brandID;
        this.membershipName = membershipName;
        this.modifyDate = modifyDate;
        this.lastLevel = lastLevel;
        this.level = level;
    }

    public Integer getBrandID() {
        return brandID;
    }

    public void setBrandID(Integer brandID) {
        this.brandID = brandID;
    }

    public String getMembershipName() {
        return membershipName;
    }

    public void setMembershipName(String membershipName) {
        this.membershipName = membershipName;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getLastLevel() {
        return lastLevel;
    }

    public void setLastLevel(String lastLevel) {
        this.lastLevel = lastLevel;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
