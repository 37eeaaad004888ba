/*
 * Holds the site list, the group-name map and the home site in one shared instance, filled by
 * load() at App start. Adapters and tests read these lists directly and may change them, and
 * setHome records the user's pick. Any read or parse failure in load() becomes an
 * IllegalStateException, so a bad asset stops start-up.
 */
package com.valraria.android.tv.config;

import android.content.Context;

import com.valraria.android.tv.bean.Site;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's config: the sites, the group id -> name map and the current site, read from
 * assets/sites.json when the app starts.
 */
public class SiteConfig {

    public static final SiteConfig INSTANCE = new SiteConfig();

    /**
     * Insertion-ordered, so group names come out in the order the JSON keys were iterated.
     */
    public final Map<String, String> groups = new LinkedHashMap<>();
    private final List<Site> sites = new ArrayList<>();
    private Site home;

    /**
     * Returns the live list, not a copy; adding or clearing changes what every later reader sees
     * until the next load().
     */
    public List<Site> getSites() {
        return sites;
    }

    public Site getHome() {
        return home;
    }

    public void setHome(Site site) {
        home = site;
    }

    public void load(Context context) {
        // Clearing first makes a repeated load replace the old state instead of appending to it.
        sites.clear();
        groups.clear();
        home = null;
        try (InputStream stream = context.getAssets().open("sites.json")) {
            JSONObject config = new JSONObject(new String(stream.readAllBytes(), "UTF-8"));
            JSONObject groupNames = config.getJSONObject("groups");
            for (Iterator<String> ids = groupNames.keys(); ids.hasNext(); ) {
                String id = ids.next();
                groups.put(id, groupNames.getString(id));
            }
            JSONArray array = config.getJSONArray("sites");
            // When "home" is absent or matches no key, the first site stays home.
            String homeKey = config.optString("home");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Site site = new Site(item.getString("key"), item.getString("name"), item.optString("group"));
                sites.add(site);
                // The first site becomes home, and any later site whose key equals homeKey
                // replaces it, so with duplicate keys the last match wins. Example: sites a, b, c
                // with home "b" end with b as home.
                if (home == null || site.getKey().equals(homeKey)) home = site;
            }
        } catch (Exception e) {
            // A missing groups, sites, key or name entry throws JSONException; it is wrapped here
            // with the asset path as the message.
            throw new IllegalStateException("assets/sites.json", e);
        }
    }
}
