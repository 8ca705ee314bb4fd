package cn.renberia.rmb.exception;

/**
 * RMBFatalException should be a runtime exception, but should not be reported by RMB,
 * because it was not for the normal logic.
 */
public class RMBFatalException extends UncheckedException{

    private static final long serialVersionUID = 1L;

    public RMBFatalException()
    {
        super();
    }
    
    /**
     * Wraps an underlying failure that normal logic is not expected to handle or report.
     */
    public RMBFatalException(Throwable casuse){
        super(casuse);
    }
    
    public RMBFatalException(String message)
    {
        super(message);
    }
    
    public RMBFatalException(String message,Throwable cause)
    {
        super(message,cause);
    }
    
}
