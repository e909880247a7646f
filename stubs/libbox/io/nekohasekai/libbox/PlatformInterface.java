// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): what the kernel asks of the platform
// (the TUN, interfaces, DNS, certificates, monitors).
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    void checkPlatformShell() throws Exception;

    void clearDNSCache();

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    int connectSSHAgent() throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    String lookupSFTPServer() throws Exception;

    PlatformUser lookupUser(String name) throws Exception;

    void sendNotification(Notification notification) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    StringIterator systemCertificates();

    String tailscaleHostname() throws Exception;

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformShell();

    boolean useProcFS();

    int openTun(TunOptions options) throws Exception;

    WIFIState readWIFIState();

    void registerMyInterface(String name);

    ShellSession openShellSession(PlatformUser user, String workingDir, StringIterator environments,
                                  String command, int entryId, int fd) throws Exception;

    String readSystemSSHHostKey() throws Exception;
}
