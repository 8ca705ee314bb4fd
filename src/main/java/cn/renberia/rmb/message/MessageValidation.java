/*
 * Static checks run on a message before sending. The entry points pick rules by destination
 * subtype and by sync or async mode. Each destination and header check ends in commandValidation,
 * fed by the per-type table that validationFieldLength builds. Any failure surfaces as an
 * RMBValidationException, and a normal return means the input passed. The sync and async entry
 * points both finish with the content-size limit.
 */
package cn.renberia.rmb.message;

import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.destination.EventDestination;
import cn.renberia.rmb.destination.ServiceDestination;
import cn.renberia.rmb.destination.SimpleDestination;
import cn.renberia.rmb.exception.RMBValidationException;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class MessageValidation{

	/**
	 * 10 * 1024 * 1024 = 10,485,760. checkMessageSize rejects only sizes strictly above this, so
	 * exactly 10,485,760 passes.
	 */
	private static final int MAX_CONTENT_SIZE = 10 * 1024 * 1024;

	/**
	 * 验证Destination是否符合要求，不符合时抛出异常。
	 * 
	 * @param destination
	 * @throws RMBValidationException
	 */
	public static void validateDestination(Destination destination) throws RMBValidationException{
		if(destination==null) 
			throw new RMBValidationException("Destination can not be empty.");

		// ServiceDestination is tested before SimpleDestination. Anything matching neither goes to
		// the event check, which casts it to EventDestination.
		if(destination instanceof ServiceDestination){
			validateSOADestination(destination);
		}else if(destination instanceof SimpleDestination){
			validateSimpleDestination(destination);
		}else{
			validateEventDestination(destination);
		}
	}

	/**
	 * 验证同步调用的目的地：必须是服务（ServiceDestination，或服务号的SimpleDestination）。
	 * 
	 * @param destination
	 * @throws RMBValidationException
	 */
	public static void validateSyncDestination(Destination destination) throws RMBValidationException{
		validateDestination(destination);
		// A SimpleDestination counts as a service when RMBUtil.isServiceId accepts its id; any
		// other destination must be a ServiceDestination. validateDestination has already rejected
		// null, so the casts and getName here always see an object.
		if(destination instanceof SimpleDestination
				&& RMBUtil.isServiceId(((SimpleDestination)destination).getServiceOrEventId())){
			return;
		}
		if(!(destination instanceof ServiceDestination)){
			throw new RMBValidationException("Destination of a sync request must be a service:" + destination.getName());
		}
	}

	/**
	 * 验证SimpleDestination是否符合要求，不符合时抛出异常。
	 * 
	 * @param destination
	 * @throws RMBValidationException
	 */
	public static boolean validateSimpleDestination(Destination destination)throws RMBValidationException{
		// The boolean is false whenever this returns, because a failed check throws instead.
		// Callers therefore only need to handle the exception.
		HashMap<String,Integer> map =validationFieldLength(destination);
		return commandValidation(destination,map);
	}

	/**
	 * 验证EventDestination是否符合要求，不符合时抛出异常。
	 * 
	 * @param destination
	 * @throws RMBValidationException
	 */
	public static boolean validateEventDestination(Destination destination)throws RMBValidationException{
		EventDestination eventDestination=(EventDestination)destination;
		
		HashMap<String,Integer> map =validationFieldLength(eventDestination);//获取需要验证的字段及长度
		return commandValidation(eventDestination,map);
	}
	
	
	/**
	 * 验证ServiceDestination是否符合要求，不符合时抛出异常。
	 * 
	 * @param destination
	 * @throws RMBValidationException
	 */
	public static boolean validateSOADestination(Destination destination)throws RMBValidationException{
		ServiceDestination serviceDestination=(ServiceDestination)destination;
		HashMap<String,Integer> map =validationFieldLength(serviceDestination);
		return commandValidation(serviceDestination,map);
	}
	
	/**
	 * 验证SysHeader是否符合要求，不符合时抛出异常。
	 * 
	 * @param sysHeader
	 * @throws RMBValidationException
	 */
	public static boolean validateSysHeader(SysHeader sysHeader)throws RMBValidationException{
		HashMap<String,Integer> map=validationFieldLength(sysHeader);//获取需要验证的字段及长度
		return commandValidation(sysHeader, map);
	}
	
	
	/**
	 * 验证AppHeader是否符合要求，不符合时抛出异常。
	 * 
	 * @param appHeader
	 * @throws RMBValidationException
	 */
	public static boolean validateAppHeader(AppHeader appHeader) throws RMBValidationException{
		HashMap<String,Integer> map=validationFieldLength(appHeader);//获取需要验证的字段及长度
		return commandValidation(appHeader, map);
	}
	
	/**
	 * 验证Message是否符合要求，不符合时抛出异常。
	 * 
	 * @param msg
	 * @throws RMBValidationException
	 */
	public static void validateMessage(Message msg) throws RMBValidationException{
		
		// Either a destination or a replyTo is enough to pass this line, but only the destination
		// is field-checked below. A message carrying only replyTo skips the destination rules
		// entirely.
		if(msg.getDestination() ==null && msg.getReplyTo() ==null) 	throw new RMBValidationException("Destination can not be empty.");
		if(msg.getSysHeader() ==null) 			throw new RMBValidationException("SysHeader can not be empty.");	
		if(msg.getAppHeader() ==null) 			throw new RMBValidationException("AppHeader can not be empty.");		
		
		Destination destination=msg.getDestination();
		if(destination != null){
			validateDestination(destination);
		}
		validateSysHeader(msg.getSysHeader());
		validateAppHeader(msg.getAppHeader());
	}

	/**
	 * 验证同步请求：目的地必填且必须是服务，然后验证消息和大小。
	 * 
	 * @param msg
	 * @throws RMBValidationException
	 */
	public static void validateSyncMessage(Message msg) throws RMBValidationException{
		// Runs before validateMessage, so a null destination fails here even when replyTo is set.
		// validateMessage then checks the same destination a second time.
		validateSyncDestination(msg.getDestination());
		validateMessage(msg);
		checkMessageSize(msg);
	}

	/**
	 * 验证异步消息：replyTo可以代替目的地，然后验证大小。
	 * 
	 * @param msg
	 * @throws RMBValidationException
	 */
	public static void validateAsyncMessage(Message msg) throws RMBValidationException{
		// No service rule applies here, and replyTo alone can stand in for the destination.
		validateMessage(msg);
		checkMessageSize(msg);
	}

	/**
	 * 内容按UTF-8计算不能超过10M。
	 * 
	 * @param msg
	 * @throws RMBValidationException
	 */
	public static void checkMessageSize(Message msg) throws RMBValidationException{
		// Only the content string is measured; headers are not counted toward the limit.
		if(MessageUtil.getStringSize(msg.getContent()) > MAX_CONTENT_SIZE){
			throw new RMBValidationException("The size of content can not be more than " + MAX_CONTENT_SIZE + " bytes.");
		}
	}
	
	
	/**
	 * @param  value 判断是否符合正则表达式
	 * @return true - 不符合要求; false - 符合要求；
	 */
	private static boolean  hasIllegalCharacter(String value){		
		boolean flag = false;  
        // Accepts one or more ASCII letters, digits and dots, and a lookahead forbids a leading
        // dot. For example, "077" and "1.0" pass, while ".77" and "10-01" fail. Empty values never
        // reach this method.
        String regex = "^(?!\\.)[a-zA-Z0-9\\.]+$";
        if(!value.matches(regex))  
            flag = true; 
		return flag;	
	}
	
	/**
	 * @param  field 字段名称
	 * @throws RMBValidationException 总是抛出
	 */
	private static void returnIllegalException(String field) throws RMBValidationException{
			throw new RMBValidationException("Found illegal character in '"+field+"' field.");
	}
	
	/**
	 * @param  field 字段名称
	 * @throws RMBValidationException 总是抛出
	 */
	private static void returnNonNullException(String field)throws RMBValidationException{
		throw new RMBValidationException("The field '"+field+"' can not be empty.");
	}
	
	/**
	 * @param  field 字段名称，length 长度
	 * @throws RMBValidationException 总是抛出
	 */
	private static void returnFieldLengthException(String field ,String length)throws RMBValidationException{
		throw new RMBValidationException("The length of '"+field+"' must be "+length+".");
	}
	
	/**
	 * @param  obj 需要验证的实体
	 * @return 需要验证的字段名及其长度；不支持的实体返回null
	 */
	private static HashMap<String,Integer> validationFieldLength(Object obj){
		// Keys must equal the Java field names exactly, because commandValidation matches them
		// against reflected field names. A key with no matching field disables that check without
		// any error.
		HashMap<String,Integer> hashMap = new HashMap<String,Integer>();
		if(obj instanceof EventDestination){
			hashMap.put("dcnNo", 3);     //dcnNo代表验证dcnNo这个字段），3代表必须为3长度的字段
			hashMap.put("eventId", 8);	
			hashMap.put("scenario", 2);
		}else if(obj instanceof ServiceDestination){
			hashMap.put("serviceId", 8);
			hashMap.put("dcnNo", 3);
			hashMap.put("scenario", 2);
		}else if(obj instanceof SimpleDestination){
			hashMap.put("serviceOrEventId", 8);
			hashMap.put("dcnNo", 3);
			hashMap.put("scenario", 2);
		}else if(!(obj instanceof AppHeader) && !(obj instanceof SysHeader)){
			return null;
		}
		//AppHeader和SysHeader暂时没有需要验证的字段，返回空Map
		return hashMap;
	}
	
	/**
	 * @param obj 验证实体，map 验证的字段集合
	 * @return 校验通过时返回false；校验不通过时抛出RMBValidationException异常
	 */
	
	private static boolean commandValidation(Object obj,HashMap<String,Integer> map)throws RMBValidationException{
		
		boolean needReturnable=false;
		// getDeclaredFields sees only fields declared on the runtime class itself, so a rule field
		// inherited from a superclass is never checked. The first failing field in the reflected
		// order is the one reported.
		Field[] fieldArry = obj.getClass().getDeclaredFields();
		for(Field field:fieldArry){
			// Needed to read the private fields of the destination and header classes.
			field.setAccessible(true);
			try {
			   String fieldName = field.getName();    //获取需要验证的实体字段名		
				if(  map.containsKey(fieldName) ){
					Integer mapValue=map.get(fieldName);       //获取Map当前的key对应的value
					String fieldValue=null;
					if(obj != null){
						// Non-string fields are judged by their toString form.
						fieldValue=field.get(obj)==null? null:field.get(obj).toString();
					}
					// Null and empty both count as missing and stop here, before the character
					// test.
					if(fieldValue == null || fieldValue.isEmpty()){       //实体字段值为空，不验证正则表达式，直接抛出不能为空异常
						needReturnable=true;
						returnNonNullException(fieldName);
					}else{   //实体字段值不为空的话，去验证正则表达式，
						// Per field, the order is empty, then characters, then length. With dcnNo
						// set to "07", the regex passes, but the length 2 differs from 3, giving
						// "The length of 'dcnNo' must be 3." mapValue is unboxed, so the
						// comparison is numeric.
						if(hasIllegalCharacter(fieldValue)){   //未顺利过滤正则表达式，除了包括英文、数字、还包括其他字符时，		
							needReturnable=true;
							returnIllegalException(fieldName);
						}else if(mapValue != null &&  mapValue !=fieldValue.length()){ 
							//null值代表不验证长度；字段长度不一致时抛出异常
							needReturnable=true;
							returnFieldLengthException(fieldName,String.valueOf(mapValue));
						}else{
							//顺利通过正则表达式
						}
					}
				}
			} catch (IllegalArgumentException e) {
				// Reflection failures are wrapped so that callers only ever see
				// RMBValidationException.
				throw new RMBValidationException(e);
			} catch (IllegalAccessException e) {
				throw new RMBValidationException(e);
			}
		}
		return needReturnable;
	}
	
}
