package com.calnovel.cliniquevip.DataModel.Stores;

/**
 * A store paired with its position in the server's list, for sorting by distance.
 */
public class Obj_MapElement {
    private int position;
    private Stores value;

    public Obj_MapElement(int position, Stores value) {
        this.position = position;
        this.value = value;
    }

    public Stores getValue() {
        return value;
    }
}
