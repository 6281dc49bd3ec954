package dell.emc.datascience.exceptions;

/**
 * Thrown when a dataset does not hold the columns an operation expects.
 */
public class InvalidDatasetException extends BaseException {
    /**
     * Constructor
     *
     * @param message Descriptive message string
     */
    public InvalidDatasetException(String message) {
        super(message);
    }

    /**
     * Constructor
     *
     * @param message     Descriptive message string
     * @param nestedCause Nested exception that describes underlying cause of exception being thrown
     */
    public InvalidDatasetException(String message, Throwable nestedCause) {
        super(message, nestedCause);
    }
}
