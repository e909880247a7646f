package app.util;

import java.util.Collection;
import java.util.HashMap;

// The key-to-values store behind EmptyMap's views.
public final class BackingStore extends HashMap<Object, Collection<Object>> {
    public BackingStore() {
    }
}
