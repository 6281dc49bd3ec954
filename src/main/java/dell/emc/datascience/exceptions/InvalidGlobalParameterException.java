package dell.emc.datascience.exceptions;

/**
 * Thrown when a global parameter is not valid.
 */
public class InvalidGlobalParameterException extends BaseException {
    /**
     * Constructor
     *
     * @param message Descriptive message string
     */
    public InvalidGlobalParameterException(String message) {
        // Neither constructor adds state; the type only lets callers tell a bad global parameter
        // apart from other BaseException failures.
        super(message);
    }

    /**
     * Constructor
     *
     * @param message     Descriptive message string
     * @param nestedCause Nested exception that describes underlying cause of exception being thrown
     */
    public InvalidGlobalParameterException(String message, Throwable nestedCause) {
        super(message, nestedCause);
    }
}
