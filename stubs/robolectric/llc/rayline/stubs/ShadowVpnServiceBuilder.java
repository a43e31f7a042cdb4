// Stand-in for VpnService.Builder.establish(): Robolectric has no TUN device to give, so establish
// hands back an open descriptor (/dev/null) that stands for the TUN, and keeps the config that the
// app built, as the system keeps the active VPN's. The string forms of addAddress, addRoute and
// addDnsServer call Android's InetAddress.parseNumericAddress, which the JVM lacks: they hand on
// to the InetAddress forms. verifyApp asks the system's package service, which Robolectric leaves
// out: it asks the app's PackageManager instead. Every run has it through robolectric.properties; the rest of the real
// Builder stays as it is.
package llc.rayline.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The config of the VPN last established. */
    public static volatile VpnConfig established;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
        config.routes = ReflectionHelpers.getField(builder, "mRoutes");
        established = config;
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
