/*
 * Holds one product line of an order's detail as plain mutable fields filled through setters: a
 * reference, a name, a quantity, an action text and a points count. Nothing is checked on the way
 * in, so a caller that parsed the server's numbers is responsible for their range.
 */
package com.calnovel.cliniquevip.DataModel.MyPointsDetails;

/**
 * One product of an order's detail, with the points it won or redeemed.
 */
public class PointsProducts {
    private String ref;
    private String name;
    private int qty;
    private String action;
    private int points;

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
