// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): a notification the kernel asks to show.
package io.nekohasekai.libbox;

public final class Notification {
}
