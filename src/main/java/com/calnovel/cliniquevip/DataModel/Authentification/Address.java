package com.calnovel.cliniquevip.DataModel.Authentification;

import java.io.Serializable;

/**
 * The member's postal address as the server sends it in "address". Stored with Gson in the
 * "Address" preferences.
 */
public class Address implements Serializable {
    private String address;
    private String country;
    private String state;
    private String city;
    private Integer zipcode;

    public Address(String address, String country, String state, String city, Integer zipcode) {
        this.address = address;
        this.country = country;
        this.state = state;
        this.city = city;
        this.zipcode = zipcode;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public Integer getZipcode() {
        return zipcode;
    }
}
