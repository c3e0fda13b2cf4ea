/*
 * Holds one history row exactly as built, and has only getters, so a row never changes once made.
 * The list is written with Java serialization and no serialVersionUID is declared, so the runtime
 * derives one from the class shape. Adding, removing or retyping a field therefore makes an
 * already cached file fail to read back with an InvalidClassException.
 */
package com.calnovel.cliniquevip.DataModel.LoyaltyTransactions;

import java.io.Serializable;

/**
 * One row of the member's points history (get_transactions). Serializable: the list is cached in
 * the file "historial".
 */
public class LoyaltyTransactions implements Serializable {
    /**
     * Boxed, so a missing order id stays null rather than 0; unboxing it into an int would throw.
     */
    private Integer orderId;
    private String date;
    private String brand;
    private String customerToken;
    private String loyaltyProgram;
    /**
     * Amount and points are whole numbers, so fractional amounts cannot be held here.
     */
    private Integer amount;
    private Integer points;
    /**
     * Unlike points, the balance is text, so any arithmetic on it needs parsing first.
     */
    private String pBalance;
    private String currency;
    private String action;
    private String store;
    private String status;
    /**
     * Kept as text; no date parsing happens here.
     */
    private String expirePointsDate;

    public LoyaltyTransactions(Integer orderId, String date, String brand, String customerToken, String loyaltyProgram,
                               Integer amount, Integer points, String pBalance, String currency, String action,
                               String store, String status, String expirePointsDate) {
        this.orderId = orderId;
        this.date = date;
        this.brand = brand;
        this.customerToken = customerToken;
        this.loyaltyProgram = loyaltyProgram;
        this.amount = amount;
        this.points = points;
        this.pBalance = pBalance;
        this.currency = currency;
        this.action = action;
        this.store = store;
        this.status = status;
        this.expirePointsDate = expirePointsDate;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public String getDate() {
        return date;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getPoints() {
        return points;
    }

    public String getPBalance() {
        return pBalance;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAction() {
        return action;
    }

    public String getStore() {
        return store;
    }

    public String getStatus() {
        return status;
    }

    public String getExpirePointsDate() {
        return expirePointsDate;
    }
}
