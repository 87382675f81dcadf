/*
 * Adapts DnsResolver to OkHttp's Dns interface through one shared instance; a null or empty
 * address list is turned into an UnknownHostException, so a failed lookup is never an empty list.
 */
package com.yy.mobile.http;

import com.yy.mobile.http.dns.DnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * The client's Dns: answers from DnsResolver.
 */
public class DnsProvider implements Dns {
    private static final DnsProvider INSTANCE = new DnsProvider();

    public static DnsProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = DnsResolver.getInstance().getAddresses(hostname);
        if (addresses == null || addresses.isEmpty()) {
            throw new UnknownHostException(hostname);
        }
        return addresses;
    }
}
