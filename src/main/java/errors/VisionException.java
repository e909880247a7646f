package errors;

// A checked failure of the vision code, with its numeric error code.
public class VisionException extends Exception {
    public final int errorCode;

    public VisionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
