package values;

// The result of a ValueMapper.
public interface MappedValue {
}
