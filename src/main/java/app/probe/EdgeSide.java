/*
 * Four edge options: none, left only, right only, or both sides.
 */
package app.probe;

public enum EdgeSide {
    NONE,
    LEFT,
    RIGHT,
    BOTH;

    EdgeSide() {
    }
}
