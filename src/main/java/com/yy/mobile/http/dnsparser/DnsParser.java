package com.yy.mobile.http.dnsparser;

public class DnsParser {
    /**
     * True for a host name, false for an IPv4 or IPv6 literal.
     */
    public static boolean isHostName(String host) {
        // Digits and dots alone count as IPv4 and any colon as IPv6, so 1.2.3 is not a host name.
        return !(host.matches("[0-9.]+") || host.contains(":"));
    }
}
