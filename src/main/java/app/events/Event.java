package app.events;

// A logged event as it is serialised: name, optional tag, two clocks and the payload bytes.
public final class Event {
    public final String name;
    public final String tag;
    public final long timestamp;
    public final long uptime;
    public final byte[] payload;

    public Event(String name, String tag, long timestamp, long uptime, byte[] payload) {
        this.name = name;
        this.tag = tag;
        this.timestamp = timestamp;
        this.uptime = uptime;
        this.payload = payload;
    }
}
