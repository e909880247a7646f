package app.emoji;

import app.flatbuffer.Table;

// Per-glyph metadata: its table, and whether the system font draws it (0 unknown, 1 no, 2 yes).
public class SpanState {
    public int state;
    private final Table table;

    public SpanState(Table table) {
        this.table = table;
    }

    public Table table() {
        return table;
    }
}
