package dell.emc.wwh.util.exception;

/**
 * Base class uses to adding error codes into properly class.
 * It makes it possible to get error code number directly from Throwable object
 */
public interface HasCode {
    /**
     * Error code for this object, readable without knowing its concrete type.
     */
    int getCode();
}
