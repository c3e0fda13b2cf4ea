/*
 * Mutable bean filled through its setters; every field holds its default (0 for the ints, null for
 * the rest) until it is set. Nothing here adds up the products, so totalPoints holds only what a
 * caller stores with setTotalPoints.
 */
package com.calnovel.cliniquevip.DataModel.MyPointsDetails;

import java.util.ArrayList;

/**
 * One order's detail (order detail call): the total points are the sum of its products' points.
 */
public class PointsDetail {
    private int id;
    private String date;
    /**
     * Counts and amounts are kept as strings, so a caller has to parse them before adding them up.
     */
    private String totalItems;
    private String totalAmount;
    private String store;
    /**
     * The list is stored and returned by reference, so changes made through getProducts show up in
     * this object.
     */
    private ArrayList<PointsProducts> products;
    /**
     * Stays 0 until set, including for an order with no products.
     */
    private int totalPoints;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(String totalItems) {
        this.totalItems = totalItems;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public ArrayList<PointsProducts> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<PointsProducts> products) {
        this.products = products;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }
}
