package unnamed;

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
public class Yc {

    public static final Yc a = new Yc();

    public final Map<String, String> g = new LinkedHashMap<>();
    private final List<Site> sites = new ArrayList<>();
    private Site home;

    public List<Site> l() {
        return sites;
    }

    public Site g() {
        return home;
    }

    public void setHome(Site site) {
        home = site;
    }

    public void load(Context context) {
        sites.clear();
        g.clear();
        home = null;
        try (InputStream stream = context.getAssets().open("sites.json")) {
            JSONObject config = new JSONObject(new String(stream.readAllBytes(), "UTF-8"));
            JSONObject groups = config.getJSONObject("groups");
            for (Iterator<String> ids = groups.keys(); ids.hasNext(); ) {
                String id = ids.next();
                g.put(id, groups.getString(id));
            }
            JSONArray array = config.getJSONArray("sites");
            String homeKey = config.optString("home");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Site site = new Site(item.getString("key"), item.getString("name"), item.optString("group"));
                sites.add(site);
                if (home == null || site.getKey().equals(homeKey)) home = site;
            }
        } catch (Exception e) {
            throw new IllegalStateException("assets/sites.json", e);
        }
    }
}
