package cn.renberia.rmb.exception;

/**
 * Base of the checked RMB exceptions. errCode holds one of RMBInternalErrorCodes, or null when the
 * exception was raised without a code.
 */
public class CheckedException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errCode;

	public CheckedException() {
		super();
	}

	public CheckedException(Throwable cause) {
		super(cause);
	}

	public CheckedException(String message) {
		super(message);
	}

	public CheckedException(String message, Throwable cause) {
		super(message, cause);
	}

	public CheckedException(String errCode, String message) {
		super(message);
		this.errCode = errCode;
	}

	public CheckedException(String errCode, String message, Throwable cause) {
		super(message, cause);
		this.errCode = errCode;
	}

	public String getErrCode() {
		return errCode;
	}
}
