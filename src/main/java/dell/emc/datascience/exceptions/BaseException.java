package dell.emc.datascience.exceptions;

/**
 * Base class of the checked exceptions thrown by the data science executors.
 */
public class BaseException extends Exception {
    /**
     * Constructor
     *
     * @param message Descriptive message string
     */
    public BaseException(String message) {
        super(message);
    }

    /**
     * Constructor
     *
     * @param message     Descriptive message string
     * @param nestedCause Nested exception that describes underlying cause of exception being thrown
     */
    public BaseException(String message, Throwable nestedCause) {
        super(message, nestedCause);
    }
}
