package com.callavia.app;

/** One entry of the navigation drawer: its icon and its title. */
public class ObjectDrawerItem {
    public int icon;
    public String name;

    public ObjectDrawerItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
