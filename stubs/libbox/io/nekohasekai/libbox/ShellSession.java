// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): a platform shell session.
package io.nekohasekai.libbox;

public final class ShellSession {
}
