/*
 * Carries a bundle of settings: a JSONArray of menu items, a shopping mode string and three
 * Integer values, all set together in the constructor and exposed through plain getters and
 * setters.
 */
package com.calnovel.cliniquevip.DataModel.Authentification;

import org.json.JSONArray;

/**
 * Unlike the other data classes here it is not Serializable, so it cannot be put into a Bundle or
 * Intent as a Serializable extra.
 */
public class Perms {
    /**
     * The null initializer is always overwritten by the only constructor. getMenuItems hands back
     * this same array reference, so edits made through it show up in this object.
     */
    private JSONArray menuItems = null;
    private String shoppingMode;
    private Integer notifications;
    private Integer location;
    private Integer maxTransactions;

    public Perms(JSONArray menuItems, String shoppingMode, Integer notifications, Integer location, Integer maxTransactions) {
        this.menuItems = menuItems;
        this.shoppingMode = shoppingMode;
        this.notifications = notifications;
        this.location = location;
        this.maxTransactions = maxTransactions;
    }

    public JSONArray getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(JSONArray menuItems) {
        this.menuItems = menuItems;
    }

    public String getShoppingMode() {
        return shoppingMode;
    }

    public void setShoppingMode(String shoppingMode) {
        this.shoppingMode = shoppingMode;
    }

    public Integer getNotifications() {
        return notifications;
    }

    public void setNotifications(Integer notifications) {
        this.notifications = notifications;
    }

    public Integer getLocation() {
        return location;
    }

    public void setLocation(Integer location) {
        this.location = location;
    }

    public Integer getMaxTransactions() {
        return maxTransactions;
    }

    public void setMaxTransactions(Integer maxTransactions) {
        this.maxTransactions = maxTransactions;
    }

}
