/*
 * Stand-in for the host's per-network connections (not part of the app): a Robolectric shadow of
 * android.net.Network whose openConnection and getAllByName do the same work with plain Java,
 * because Android's own versions call libcore methods that only exist on a device. Everything
 * else, such as bindSocket, stays Robolectric's ShadowNetwork.
 */
package com.briravio.wifiwatcher;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

@Implements(Network.class)
public class PlainJavaNetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
