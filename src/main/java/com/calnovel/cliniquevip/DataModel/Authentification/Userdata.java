/*
 * Plain holder for the profile fields, which are set only through the constructor and read through
 * getters, so nothing changes them after creation. Gson writes and reads the object by field name.
 * Renaming a field changes its saved JSON key, and an already stored profile then comes back with
 * that value null.
 */
package com.calnovel.cliniquevip.DataModel.Authentification;

import java.io.Serializable;

/**
 * The logged-in member's profile as the server sends it in "userdata". Stored with Gson in the
 * "Userdata" preferences; the token is the customer_token of every later call.
 */
public class Userdata implements Serializable {
    /**
     * FAQActivity reads this from the first saved entry and sends it as customer_token.
     */
    private String token;
    private String email;
    private String name;
    private String surname;
    /**
     * Kept as text in whatever format the server used; no date parsing happens here.
     */
    private String birthday;
    private String phone;
    private String dateAdded;
    private String status;
    private String defaultLanguage;
    /**
     * Kept as the string the server sent.
     */
    private String avatar;

    public Userdata(String token, String email, String name, String surname, String birthday, String phone,
                    String dateAdded, String status, String defaultLanguage, String avatar) {
        this.token = token;
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.birthday = birthday;
        this.phone = phone;
        this.dateAdded = dateAdded;
        this.status = status;
        this.defaultLanguage = defaultLanguage;
        this.avatar = avatar;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatar() {
        return avatar;
    }
}
