/*
 * Checked exception raised when a destination lookup cannot go ahead, for example when GSL gives
 * no reply or a malformed one, or names an unknown service. Each constructor passes its arguments
 * straight to CheckedException.
 */
package cn.renberia.rmb.exception;

/**
 * RMBIllegalAccessException should be a checked exception, because of some validation.
 */
public class RMBIllegalAccessException extends CheckedException {

    private static final long serialVersionUID = 1L;

    public RMBIllegalAccessException() {
        super();
    }

    public RMBIllegalAccessException(Throwable casuse) {
        super(casuse);
    }

    public RMBIllegalAccessException(String message) {
        super(message);
    }

    public RMBIllegalAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The errCode forms attach one of the RMBInternalErrorCodes values, as GSLClient and
     * GSLResponse do.
     */
    public RMBIllegalAccessException(String errCode, String message, Throwable cause) {
        super(errCode, message, cause);
    }

    public RMBIllegalAccessException(String errCode, String message) {
        super(errCode, message);
    }
}
