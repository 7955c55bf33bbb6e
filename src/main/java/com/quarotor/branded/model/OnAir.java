/*
 * Realm record with a name that can be read back and a phone number that has a setter only.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show on air now.
 */
public class OnAir extends RealmObject {

    private String name;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
