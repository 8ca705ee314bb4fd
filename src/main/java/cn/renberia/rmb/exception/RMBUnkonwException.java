package cn.renberia.rmb.exception;

/**
 * RMBUnkonwException should be a runtime exception,
 * and attempt to invoke an unkonw message model.
 */
public class RMBUnkonwException extends UncheckedException{

    /**
     * Unchecked, so code meeting an unknown message model can throw it without a throws clause.
     */
    private static final long serialVersionUID = 1L;

    public RMBUnkonwException()
    {
        super();
    }
    
    public RMBUnkonwException(Throwable casuse){
        super(casuse);
    }
    
    public RMBUnkonwException(String message)
    {
        super(message);
    }
    
    public RMBUnkonwException(String message,Throwable cause)
    {
        super(message,cause);
    }
    
}
