// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): a platform user for the shell service.
package io.nekohasekai.libbox;

public final class PlatformUser {
}
