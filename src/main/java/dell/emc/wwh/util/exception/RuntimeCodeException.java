package dell.emc.wwh.util.exception;

/**
 * The class implements HasCode interface to add error codes into classes with HasCode.
 * You can use RuntimeCodeException in methods which throws unchecked Exceptions
 * If you need code code mapping to Throwable class, use HasCode interface
 */
public class RuntimeCodeException extends RuntimeException implements HasCode {

    public RuntimeCodeException() {
    }

    public RuntimeCodeException(String message) {
        super(message);
    }

    public RuntimeCodeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Only this constructor copies a code; all the others leave it 0.
     */
    public RuntimeCodeException(CodeException cause) {
        super(cause.getMessage(), cause);
        this.code = cause.getCode();
    }

    public RuntimeCodeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    @Override
    public synchronized Throwable getCause() {
        return super.getCause();
    }

    /**
     * Public and mutable; CodeException(RuntimeCodeException) copies it from here.
     */
    public int code;

    @Override
    public int getCode() {
        return code;
    }
}
