// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the owner of a connection.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
}
