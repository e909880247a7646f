package mapping;

import values.MappedValue;

// Maps a value to its mapped form.
public interface ValueMapper {
    MappedValue apply(Object value);
}
