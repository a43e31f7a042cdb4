// Stand-in for go.Seq, the runtime class of gomobile bindings, which no registry here serves.
// Only what the Libcore and Probe bindings use. As in gomobile, its static block loads the
// native library gojni, whose stand-in is stubs/native/gojni.c.
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    /** A Java object that stands for an object on the native side, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** How many Java references each native refnum has. */
    private static final Map<Integer, Integer> refs = new HashMap<>();

    /** Empty on purpose: calling it makes Java run the static block above. */
    public static void touch() {}

    public static synchronized void incGoRef(int refnum, Proxy obj) {
        refs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        refs.merge(refnum, 1, Integer::sum);
    }
}
