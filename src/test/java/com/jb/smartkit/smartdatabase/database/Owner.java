/*
 * Referenced model with the single key id, so a Dog's owner maps to the one column owner_id. The
 * two-argument constructor lets tests build owners to filter by.
 */
package com.jb.smartkit.smartdatabase.database;

/**
 * A model of the tests and the example: an owner of dogs, made by the library through its private
 * no-argument constructor.
 */
public class Owner extends SmartModel {
    @PrimaryKey
    long id;
    String name;

    private Owner() {
    }

    Owner(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "Owner{id=" + id + ", name=" + name + "}";
    }
}
