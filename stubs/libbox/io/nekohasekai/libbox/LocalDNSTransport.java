// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): DNS answered by the platform.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    // True when exchange() takes whole DNS messages; false when lookup() is used.
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;

    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
}
