/*
 * Test model whose fields cover the types the cursor converts: a long key, a String, an int, a
 * boolean, a boxed Double that may stay null, and an Owner reference stored as owner_id.
 */
package com.jb.smartkit.smartdatabase.database;

/**
 * A model of the tests and the example: a dog, with a foreign key to its {@link Owner}. The static
 * and transient fields have no column.
 */
public class Dog extends SmartModel {
    static final String KIND = "dog";

    @PrimaryKey
    long id;
    String name;
    int age;
    boolean vaccinated;
    Double weight;
    Owner owner;
    transient String nickname;

    @Override
    public String toString() {
        return "Dog{id=" + id + ", name=" + name + ", age=" + age + ", vaccinated=" + vaccinated
                + ", weight=" + weight + ", owner=" + owner + "}";
    }
}
