package unnamed;

import android.util.DisplayMetrics;

import com.valraria.android.tv.App;

public class aa {

    public static DisplayMetrics c() {
        return App.get().getResources().getDisplayMetrics();
    }
}
