/*
 * Unchecked exception, so callers are not forced to catch it. Each constructor only passes its
 * message and cause on to RuntimeException.
 */
package cn.renberia.rmb.exception;

public class RMBFatalErrorException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public RMBFatalErrorException(){
		super();
	}
	
	public RMBFatalErrorException(Throwable casuse){
		super(casuse);
	}

	public RMBFatalErrorException(String message) {
		super(message);
	}

	public RMBFatalErrorException(String message, Throwable cause) {
		super(message, cause);
	}

}
