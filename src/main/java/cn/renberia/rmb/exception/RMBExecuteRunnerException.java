package cn.renberia.rmb.exception;

/**
 * RMBExecuteRunnerException should be a runtime exception,
 * and attempt to invoke an execute runner error.
 */
public class RMBExecuteRunnerException extends UncheckedException{

    /**
     * Kept at 1. Change it only when earlier serialized forms must stop deserializing.
     */
    private static final long serialVersionUID = 1L;

    public RMBExecuteRunnerException()
    {
        super();
    }
    
    /**
     * Takes only a cause, with no message of its own.
     */
    public RMBExecuteRunnerException(Throwable casuse){
        super(casuse);
    }
    
    public RMBExecuteRunnerException(String message)
    {
        super(message);
    }
    
    public RMBExecuteRunnerException(String message,Throwable cause)
    {
        super(message,cause);
    }
    
}
