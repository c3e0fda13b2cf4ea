package com.calnovel.cliniquevip.DataModel.Stores;

/**
 * A store's distance in metres paired with the store's position in the server's list.
 */
public class Obj_MapElement2 {
    private int position;
    private Float value;

    public Obj_MapElement2(int position, Float value) {
        this.position = position;
        this.value = value;
    }

    public int getPosition() {
        return position;
    }

    public Float getValue() {
        return value;
    }
}
