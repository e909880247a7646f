// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the tun inbound's options, handed to
// the platform's openTun.
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();

    boolean getAutoRoute();

    boolean getStrictRoute();

    boolean isHTTPProxyEnabled();

    String getHTTPProxyServer();

    int getHTTPProxyServerPort();

    StringIterator getHTTPProxyBypassDomain();

    StringIterator getHTTPProxyMatchDomain();

    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet4RouteAddress();

    RoutePrefixIterator getInet4RouteExcludeAddress();

    RoutePrefixIterator getInet4RouteRange();

    RoutePrefixIterator getInet6Address();

    RoutePrefixIterator getInet6RouteAddress();

    RoutePrefixIterator getInet6RouteExcludeAddress();

    RoutePrefixIterator getInet6RouteRange();

    StringIterator getIncludePackage();

    StringIterator getExcludePackage();

    // The address the TUN's DNS requests go to; an error when the tun has no IPv4 address to take it from.
    StringIterator getDNSServerAddress() throws Exception;
}
