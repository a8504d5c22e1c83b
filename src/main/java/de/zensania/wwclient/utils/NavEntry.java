/*
 * Pairs an internal name with a display label. toString returns the label, so anything that shows
 * entries through toString shows the label, while getName gives the name.
 */
package de.zensania.wwclient.utils;

public class NavEntry {
    private int flags = 0;
    private String name = null;
    private String label = null;
    public boolean selected = false;

    public NavEntry(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.label;
    }

}
