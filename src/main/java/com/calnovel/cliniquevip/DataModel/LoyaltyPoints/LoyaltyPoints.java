/*
 * Holds a snapshot of one loyalty program account: program type, status and dates as strings, four
 * point counts as Integers, a logo string, pending points and a total of acquired points. The
 * twelve-argument constructor assigns each field in order, and every field has a plain getter and
 * setter with no checks.
 */
package com.calnovel.cliniquevip.DataModel.LoyaltyPoints;

import java.io.Serializable;

/**
 * Serializable without an explicit serialVersionUID, so any change to the field list or a field
 * type makes previously serialized copies unreadable.
 */
public class LoyaltyPoints implements Serializable {
    private String programType;
    private String dateAdded;
    private String status;

    /**
     * These are boxed Integers, so each count may be null, and unboxing one in arithmetic such as
     * availablePoints + blockedPoints throws NullPointerException when either is null.
     */
    private Integer availablePoints;
    private Integer blockedPoints;
    private Integer expiredPoints;
    private Integer cancelledPoints;

    private String loyaltyProgramLogo;
    private String dateCaducity;
    /**
     * Kept as a String, unlike the other counts, so callers must parse it before doing arithmetic,
     * and it may hold text that is not a number.
     */
    private String pendingPoints;
    private String dateUpdatedTransactions;

    /**
     * Nothing here ties this total to the four counts above; it is stored as given, not summed.
     */
    private Integer acquiredTotaPoints;

    /**
     * Argument order must match the field order exactly. Several neighbours share a type, so
     * swapping, say, blockedPoints and expiredPoints compiles without error.
     */
    public LoyaltyPoints(String programType, String dateAdded, String status, Integer availablePoints, Integer blockedPoints, Integer expiredPoints, Integer cancelledPoints, String loyaltyProgramLogo, String dateCaducity, String pendingPoints, String dateUpdatedTransactions, Integer acquiredTotaPoints) {
        this.programType = programType;
        this.dateAdded = dateAdded;
        this.status = status;
        this.availablePoints = availablePoints;
        this.blockedPoints = blockedPoints;
        this.expiredPoints = expiredPoints;
        this.cancelledPoints = cancelledPoints;
        this.loyaltyProgramLogo = loyaltyProgramLogo;
        this.dateCaducity = dateCaducity;
        this.pendingPoints = pendingPoints;
        this.dateUpdatedTransactions = dateUpdatedTransactions;
        this.acquiredTotaPoints = acquiredTotaPoints;
    }

    public String getProgramType() {
        return programType;
    }

    public void setProgramType(String programType) {
        this.programType = programType;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getAvailablePoints() {
        return availablePoints;
    }

    public void setAvailablePoints(Integer availablePoints) {
        this.availablePoints = availablePoints;
    }

    public Integer getBlockedPoints() {
        return blockedPoints;
    }

    public void setBlockedPoints(Integer blockedPoints) {
        this.blockedPoints = blockedPoints;
    }

    public Integer getExpiredPoints() {
        return expiredPoints;
    }

    public void setExpiredPoints(Integer expiredPoints) {
        this.expiredPoints = expiredPoints;
    }

    public Integer getCancelledPoints() {
        return cancelledPoints;
    }

    public void setCancelledPoints(Integer cancelledPoints) {
        this.cancelledPoints = cancelledPoints;
    }

    public String getLoyaltyProgramLogo() {
        return loyaltyProgramLogo;
    }

    public void setLoyaltyProgramLogo(String loyaltyProgramLogo) {
        this.loyaltyProgramLogo = loyaltyProgramLogo;
    }

    public String getDateCaducity() {
        return dateCaducity;
    }

    public void setDateCaducity(String dateCaducity) {
        this.dateCaducity = dateCaducity;
    }

    public String getPendingPoints() {
        return pendingPoints;
    }

    public void setPendingPoints(String pendingPoints) {
        this.pendingPoints = pendingPoints;
    }

    public String getDateUpdatedTransactions() {
        return dateUpdatedTransactions;
    }

    public void setDateUpdatedTransactions(String dateUpdatedTransactions) {
        this.dateUpdatedTransactions = dateUpdatedTransactions;
    }

    public Integer getAcquiredTotaPoints() {
        return acquiredTotaPoints;
    }

    public void setAcquiredTotaPoints(Integer acquiredTotaPoints) {
        this.acquiredTotaPoints = acquiredTotaPoints;
    }
}
