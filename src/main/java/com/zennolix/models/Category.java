package com.zennolix.models;

/**
 * One side-menu entry: the server's menu id, its title and the drawable shown beside it.
 */
public class Category {

    public int id;
    public String name;
    public int icon;

    public Category() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

}
