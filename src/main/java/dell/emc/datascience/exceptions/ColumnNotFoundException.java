package dell.emc.datascience.exceptions;

/**
 * Thrown when a requested column is not present in a dataset.
 */
public class ColumnNotFoundException extends BaseException {
    /**
     * Constructor
     *
     * @param message Descriptive message string
     */
    public ColumnNotFoundException(String message) {
        super(message);
    }

    /**
     * Constructor
     *
     * @param message     Descriptive message string
     * @param nestedCause Nested exception that describes underlying cause of exception being thrown
     */
    public ColumnNotFoundException(String message, Throwable nestedCause) {
        super(message, nestedCause);
    }
}
