/*
 * Holds the error code strings that RMB puts in Response.errCode or in RMBIllegalAccessException.
 * Interface fields are implicitly public static final constants.
 */
package cn.renberia.rmb.api;

public interface RMBInternalErrorCodes {
	String RQUEST_TIMEOUT = "RMB0001";
	String MESSAGE_USAGE_EXCEEDED = "RMB0002";
	String PERMISSION_NOT_ALLOWED = "RMB0003";
	String RMB_DESTROYED = "RMB0004";
	String NOT_ALLOW_PUB_MESSAGE = "RMB0005";
	String DELETE_NOT_EXISTED_SERVICE = "RMB0006";
	String ALREADY_REGISTED_SERVICE = "RMB0007";
	String MESSAGE_BUFFER_EXCEEDED = "RMB0008";
	String INVALID_SERVICE_OR_EVENT_STATUS = "RMB0009";
	String NOT_EXISTED_SERVICE = "RMB0010";
	String RMB_STOPPED = "RMB0011";
	String GSL_NOT_AVAILABLE = "RMB0012";
	
	String RMB_TRANSPORT_ERROR = "RMB9999";
}
