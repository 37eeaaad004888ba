/*
 * Receives the site the user picks; MainActivity implements it to change the home site.
 */
package com.valraria.android.tv.impl;

import com.valraria.android.tv.bean.Site;

public interface SiteCallback {

    void setSite(Site item);
}
