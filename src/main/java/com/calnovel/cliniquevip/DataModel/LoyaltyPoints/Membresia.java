/*
 * Describes one membership tier: a label, two color strings, an order number and an Integer
 * min_val and max_val, with plain getters and setters.
 */
package com.calnovel.cliniquevip.DataModel.LoyaltyPoints;

import java.io.Serializable;

/**
 * Serializable without an explicit serialVersionUID, so field changes break reading older
 * serialized copies.
 */
public class Membresia implements Serializable {
    private String label;
    /**
     * The colors are plain strings with no format check.
     */
    private String color_default;
    private String color_activated;
    /**
     * Nothing here sorts by order or checks that min_val is at most max_val, and all three may be
     * null; callers that rely on either must enforce it themselves.
     */
    private Integer order;
    private Integer min_val;
    private Integer max_val;

    public Membresia(String label, String color_default, String color_activated, Integer order, Integer min_val, Integer max_val) {
        this.label = label;
        this.color_default = color_default;
        this.color_activated = color_activated;
        this.order = order;
        this.min_val = min_val;
        this.max_val = max_val;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor_default() {
        return color_default;
    }

    public void setColor_default(String color_default) {
        this.color_default = color_default;
    }

    public String getColor_activated() {
        return color_activated;
    }

    public void setColor_activated(String color_activated) {
        this.color_activated = color_activated;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getMin_val() {
        return min_val;
    }

    public void setMin_val(Integer min_val) {
        this.min_val = min_val;
    }

    public Integer getMax_val() {
        return max_val;
    }

    public void setMax_val(Integer max_val) {
        this.max_val = max_val;
    }
}
