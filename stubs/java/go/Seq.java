// Stand-in for go.Seq, the runtime class of gomobile bindings, which no registry here serves.
// Only what the Libcore and Probe bindings use. As in gomobile, its static block loads the
// native library gojni, whose stand-in is stubs/native/gojni.c.
package go;

public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    /** A Java object that stands for an object on the native side, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Empty on purpose: calling it makes Java run the static block above. */
    public static void touch() {}

    // No references to count: the native side frees nothing on its own, and a probe's engine ends
    // only with Probe.close.
    public static void incGoRef(int refnum, Proxy obj) {}

    public static void trackGoRef(int refnum, Proxy obj) {}
}
