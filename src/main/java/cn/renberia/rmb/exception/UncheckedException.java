/*
 * Runtime exceptions of the library; unlike CheckedException they carry no error code, only the
 * message and cause of RuntimeException.
 */
package cn.renberia.rmb.exception;

/**
 * Base of the runtime RMB exceptions.
 */
public class UncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedException() {
		super();
	}

	public UncheckedException(Throwable cause) {
		super(cause);
	}

	public UncheckedException(String message) {
		super(message);
	}

	public UncheckedException(String message, Throwable cause) {
		super(message, cause);
	}
}
