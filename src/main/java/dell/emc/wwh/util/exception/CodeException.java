package dell.emc.wwh.util.exception;

/**
 * The class implements HasCode interface to add error codes into classes with HasCode.
 * Before using custom exception class you have to add some code to {@link ExceptionCodes} enum
 * It will be automatically added to the custom exception which extends this class
 * You can use CodeException in methods which throws checked Exceptions
 * Unchecked exceptions must not be used in throws part, just instance of {@link RuntimeCodeException}!
 */
public abstract class CodeException extends Exception implements HasCode {

    /**
     * Every constructor calls setFields last, so a subclass can replace a copied code; it runs
     * before subclass field initializers.
     */
    public CodeException() {
        setFields();
    }

    public CodeException(String message) {
        super(message);
        setFields();
    }

    public CodeException(String message, Throwable cause) {
        super(message, cause);
        setFields();
    }

    public CodeException(Throwable cause) {
        super(cause);
        setFields();
    }

    /**
     * Copies only the code; the message and cause stay empty.
     */
    public CodeException(HasCode cause) {
        this.code = cause.getCode();
        setFields();
    }

    /**
     * Keeps the runtime exception's message and its inner cause, not the runtime exception itself.
     */
    public CodeException(RuntimeCodeException cause) {
        super(cause.getMessage(), cause.getCause());
        this.code = cause.getCode();
        setFields();
    }

    public CodeException(CodeException cause) {
        super(cause.getMessage(), cause);
        this.code = cause.getCode();
        setFields();
    }

    public CodeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        setFields();
    }

    public int code;
    public String name;

    public int getCode() {
        return code;
    }

    /**
     * Looked up from the code on each call; the name field is not read.
     */
    public String getName() {
        return ExceptionCodes.getNameByCode(getCode());
    }

    protected String description;

    public String getDescription() {
        return description;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    /**
     * Method is used do replace predefined properties like {@link CodeException#code}, {@link CodeException#name} in constructor.
     */
    protected abstract void setFields();
}
