package app.encoding;

// Encodes what a text processor produces.
public interface Encoder {
}
