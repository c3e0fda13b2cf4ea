/*
 * Keeps one store exactly as the constructor receives it: every field is set once there, and no
 * setter exists. The coordinates stay strings, so any caller that needs numbers must parse getLat
 * and getLong itself and handle text that is not a number.
 */
package com.calnovel.cliniquevip.DataModel.Stores;

/**
 * One store of the member's loyalty programme; lat and long stay as the server's strings.
 */
public class Stores {
    private int id;
    private String brand;
    private String loyaltyProgram;
    private String name;
    private String address;
    private String city;
    private String country;
    private String phone;
    private String lat;
    private String lon;

    /**
     * Argument order matters: everything but id is a String, so two swapped arguments, such as lat
     * and lon, still compile.
     */
    public Stores(int id, String brand, String loyaltyProgram, String name, String address, String city,
                  String country, String phone, String lat, String lon) {
        this.id = id;
        this.brand = brand;
        this.loyaltyProgram = loyaltyProgram;
        this.name = name;
        this.address = address;
        this.city = city;
        this.country = country;
        this.phone = phone;
        this.lat = lat;
        this.lon = lon;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getLat() {
        return lat;
    }

    public String getLong() {
        return lon;
    }
}
