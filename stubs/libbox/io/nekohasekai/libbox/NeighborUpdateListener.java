// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the neighbour-table listener.
// The kernel here keeps no neighbour table, so the type has no members.
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
