package io.github.dallevio.android.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the VPN device, for VpnService.Builder under Robolectric (4.18.1, SDK 35):
 * - establish() there asks the system's VPN manager, whose binder answers null, which the app
 *   reads as "VPN permission withdrawn"; here it gives a real open descriptor (on a temporary
 *   file) instead;
 * - the String forms of addAddress, addRoute and addDnsServer call Android's own
 *   InetAddress.parseNumericAddress, which the JVM lacks (NoSuchMethodError); here the address
 *   is parsed as a numeric literal and handed to the InetAddress forms, which run as on Android;
 * - addAllowedApplication checks the package through the system's package binder, which is absent
 *   there (NullPointerException); here the app's PackageManager checks it, so an uninstalled
 *   package still gives NameNotFoundException.
 * Registered with @Config(shadows = VpnDeviceShadow.class). established() is the last descriptor
 * given, so a test can close it the way the system tears a VPN down.
 */
@Implements(VpnService.Builder.class)
public class VpnDeviceShadow {
    private static volatile ParcelFileDescriptor last;

    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File device = File.createTempFile("vpn-device", null);
            device.deleteOnExit();
            last = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
            return last;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ParcelFileDescriptor established() {
        return last;
    }

    /** Like Android's parseNumericAddress: literals only, never a name lookup. */
    private static InetAddress numeric(String address) {
        if (!address.contains(":") && !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
