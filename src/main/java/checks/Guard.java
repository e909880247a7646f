package checks;

// Argument checks shared by the imaging code.
public final class Guard {
    private Guard() {
    }

    // Returns value, or throws NullPointerException when it is null.
    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
