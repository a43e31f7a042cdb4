/*
 * Wraps a native core object identified by an integer reference number, registering each instance
 * with Seq's reference tracking when it is constructed; close shuts the probe down.
 */
package llc.rayline.core.libcore;

import go.Seq;

import java.util.Arrays;

public final class Probe implements Seq.Proxy {
    static {
        Libcore.touch();
    }
    
    private final int refnum;
    
    /**
     * Adds a Seq reference for this proxy before its number is handed to native code.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an already existing native reference, such as one returned by Libcore.startProbe; the
     * public constructor instead allocates a new one through __New.
     */
    Probe(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public Probe() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public native void close();
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Probe)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Probe").append("{");
        return b.append("}").toString();
    }
}
