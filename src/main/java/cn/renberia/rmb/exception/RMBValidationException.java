/*
 * Checked exception for bad input. GSLClient throws it when a DCN, organization id, service/event
 * id or scenario is null or empty, or when request encoding fails. Constructors pass the message,
 * cause and optional error code to CheckedException.
 */
package cn.renberia.rmb.exception;

/**
 * RMBValidationException should be a checked exception, because of the wrong params.
 */
public class RMBValidationException extends CheckedException {

    private static final long serialVersionUID = 1L;

    public RMBValidationException() {
        super();
    }

    public RMBValidationException(Throwable casuse) {
        super(casuse);
    }

    public RMBValidationException(String message) {
        super(message);
    }

    public RMBValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RMBValidationException(String errCode, String message, Throwable cause) {
        super(errCode, message, cause);
    }

    public RMBValidationException(String errCode, String message) {
        super(errCode, message);
    }

}
