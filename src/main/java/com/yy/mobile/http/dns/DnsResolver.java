package com.yy.mobile.http.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * Resolves host names through the system resolver.
 */
public class DnsResolver {
    private static final DnsResolver INSTANCE = new DnsResolver();

    public static DnsResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The host's addresses, or null when it does not resolve.
     */
    public List<InetAddress> getAddresses(String host) {
        try {
            // getAllByName also accepts IP literals, returning them without a lookup; an unknown
            // host becomes null for DnsProvider.
            return Arrays.asList(InetAddress.getAllByName(host));
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
