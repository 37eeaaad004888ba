package unnamed;

public class Zc {

    /** The current site's name. */
    public static String e() {
        return Yc.a.g() == null ? "" : Yc.a.g().getName();
    }
}
