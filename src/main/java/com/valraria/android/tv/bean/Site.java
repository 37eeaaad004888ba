/*
 * Plain holder for one site: an immutable key, display name and group id, plus two mutable marks,
 * searchable and changeable, that the site adapter flips in place on the shared object.
 */
package com.valraria.android.tv.bean;

public class Site {

    private final String key;
    private final String name;
    /**
     * Group id, looked up in SiteConfig.groups for a display name; SiteConfig passes an empty
     * string when the config entry has no group.
     */
    private final String group;
    private boolean searchable;
    private boolean changeable;

    public Site(String key, String name, String group) {
        this.key = key;
        this.name = name;
        this.group = group;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isChangeable() {
        return changeable;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }
}
