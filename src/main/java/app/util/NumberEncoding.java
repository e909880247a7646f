package app.util;

// How an integer field is written: varint, zig-zag varint, or fixed width.
public enum NumberEncoding {
    DEFAULT,
    SIGNED,
    FIXED
}
