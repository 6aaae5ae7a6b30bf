/*
 * Holds the numeric id and the name of one category a new theme can be published under, set and
 * read through plain accessors.
 */
package com.evdavan.sdk.bean;

/**
 * A category a new theme can be published under.
 */
public class ThemeType {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ThemeType{" + "id=" + id + ", name='" + name + '\'' + '}';
    }
}
