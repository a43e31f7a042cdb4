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
     * Starts a probe instance of the core with the given configuration.
     */
    public static native Probe startProbe(String configJSON) throws Exception;

    /**
     * Checks the given configuration; returns the core's error text, or an empty string when the
     * configuration is accepted.
     */
    public static native String test(String configJSON);

    /**
     * Empty on purpose: calling it forces this class's static block, and so _init, to run once
     * before any native call.
     */
    public static void touch() {}
}
