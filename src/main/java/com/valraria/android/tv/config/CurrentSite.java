/*
 * Reads the name of SiteConfig's home site, or an empty string when no home is set.
 */
package com.valraria.android.tv.config;

public class CurrentSite {

    /** The current site's name. */
    public static String getName() {
        return SiteConfig.INSTANCE.getHome() == null ? "" : SiteConfig.INSTANCE.getHome().getName();
    }
}
