/*
 * Unchecked exception that extends RuntimeException directly, so callers need not declare it. It
 * has only message and cause constructors, and each forwards its arguments to RuntimeException.
 */
package cn.renberia.rmb.exception;

/**
 * RMBProvisionException should be a runtime exception.
 */
public class RMBProvisionException extends RuntimeException{

    private static final long serialVersionUID = 1L;

    public RMBProvisionException()
    {
        super();
    }
    
    public RMBProvisionException(Throwable casuse){
        super(casuse);
    }
    
    public RMBProvisionException(String message)
    {
        super(message);
    }
    
    public RMBProvisionException(String message,Throwable cause)
    {
        super(message,cause);
    }
    
}
