package llc.rayline.core.libcore;

import go.Seq;

public abstract class Libcore {
    private Libcore() {}

    static {
        // Calling Seq.touch() first makes Java initialize Seq before the native _init below runs.
        Seq.touch();
        _init();
    }
    private static native void _init();

    /**
     * Reports whether the embedded core is currently running.
     */
    public static native boolean running();

    /**
     * Sets the directory the embedded core reads its asset files from.
     */
    public static native void setAssetDir(String assetsDir);

    /**
     * Starts the embedded core with the given configuration.
     */
    public static native void start(String configJSON) throws Exception;

    /**
     * Stops the embedded core.
     */
    public static native void stop();

    /**
     * Returns a string identifying the embedded core.
     */
    public static native String version();

    /**
     * Creates a probe for the given address.
     */
    public static native Probe startProbe(String address) throws Exception;

    /**
     * Runs a test for the given input and returns the result as a string.
     */
    public static native String test(String host);

    /**
     * Empty on purpose: calling it forces this class's static block, and so _init, to run once
     * before any native call.
     */
    public static void touch() {}
}
