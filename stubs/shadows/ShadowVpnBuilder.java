/*
 * Records each setter's argument without Android's checks: a malformed address or unknown package
 * is simply kept here, where Android's builder throws.
 */
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's VPN device under Robolectric, which has none: the builder's setters
 * record what they are given, and establish() hands out a temporary file as the TUN.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that established the newest TUN. */
    public static volatile ShadowVpnBuilder last;

    @RealObject private VpnService.Builder real;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always a plain temporary file and never null, unlike Android, which returns null when
        // the app is not prepared for VPN.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        last = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
