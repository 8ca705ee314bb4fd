/*
 * Builds and parses the slash-separated names that tie services and events to broker topics and
 * queues, and sets up Solace JCSMP sessions. A topic name has five parts,
 * dcn/type/id/scenario/flag: type is "s" for a service or "e" for an event, and flag is the digit
 * at the id's fourth position. Queue names drop the flag and insert the system id after the type.
 * The flag separates services (0) from events (1 to 4) and point-to-point (0 to 2) from broadcast
 * topics, whose dcn becomes "*". System id, host and process values come from the Global
 * singleton.
 */
package cn.renberia.rmb.common;

import cn.renberia.rmb.core.event.SessionEventHandler;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.destination.EventDestination;
import cn.renberia.rmb.destination.ServiceDestination;
import cn.renberia.rmb.destination.SimpleDestination;
import cn.renberia.rmb.exception.RMBFatalException;
import cn.renberia.rmb.exception.RMBValidationException;

import com.alibaba.fastjson.JSON;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.Context;
import com.solacesystems.jcsmp.InvalidPropertiesException;
import com.solacesystems.jcsmp.JCSMPChannelProperties;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.Topic;

import java.util.Date;
import java.util.List;
import java.util.Random;

public class RMBUtil {
	
	private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(RMBUtil.class);

	/**
	 * Shared by getRandomInt and generateRandomArray.
	 */
	private static final Random RANDOM = new Random();
	
	/**
	 * Returns the id unchanged, so the listen queue name is the id itself.
	 */
	public static String getListenQueueName(String preEventId){
		return preEventId;	
	}
	
	public static int getCurrentProcessId(){
		return Global.onlyInstance().getCurrentProcessId();
	}
	
	/**
	 * The result lies in 0 to scope-1. Random.nextInt throws IllegalArgumentException when scope
	 * is zero or negative.
	 */
	public static int getRandomInt(int scope){
		return RANDOM.nextInt(scope);
	}
	
	/**
	 * Builds a random permutation of 0..scope-1 by drawing values and rejecting any already
	 * placed, so draws get slower as the array fills. A scope of 0 returns an empty array.
	 */
	public static int[] generateRandomArray(int scope){
		int[] intRet = new int[scope];
		int intRd = 0;
		int count = 0;
		int flag = 0;
		// flag ends as 1 only when the inner loop finds the draw among the first count entries,
		// because each non-matching entry resets it to 0. At count 0 the inner loop is skipped and
		// flag is still its initial 0, so the first draw is always kept.
		while(count < scope) { 
			intRd = RANDOM.nextInt(scope); 
			for(int i=0; i<count; i++) { 
				if(intRet[i] == intRd) { 
					flag =1; 
					break; 
				} else { 
					flag = 0; 
				} 
			} 
			if(flag == 0) { 
				intRet[count] = intRd; 
				count++; 
			} 
		} 
		return intRet;
	}
	
	public static String getJsonStringFromBean(Object bean){
		return JSON.toJSONString(bean);
	}
	
	/**
	 * Keeps the input order, one topic per destination. An invalid destination aborts the whole
	 * call with its exception.
	 */
	public static String[] generateTopics(List<Destination> destinationList) throws RMBValidationException{
		String[] retArray = new String[destinationList.size()];
		for(int i=0;i<destinationList.size();i++){
			Destination d = destinationList.get(i);
			retArray[i] = generateTopic(d);
		}
		return retArray;		
	}
	
	/**
	 * Type "se" is a SimpleDestination, whose kind comes from the id's flag. Any other type is
	 * routed by its own type field.
	 */
	public static String generateTopic(Destination destination) throws RMBValidationException{
		if("se".equals(destination.getType())){
			return generateTopicBySimpleDestination((SimpleDestination)destination);
		}else{
			return generateTopicBySrvOrEventDestination(destination);
		}
	}
	
	/**
	 * A null argument returns null. Flag 0 gives a service topic, 1 to 4 give an event topic, and
	 * any other digit leaves topic null.
	 */
	public static String generateTopic(String serviceId,String dcnNo,String scenario){
		if(serviceId == null || dcnNo == null || scenario == null){
			return null;
		}
		int flag = getServiceFlag(serviceId);
		String topic = null;
		switch(flag){
			case 0:
				topic = generateSOATopic(serviceId,dcnNo,scenario);
				break;
			case 1:
				topic = generateEDATopic(serviceId,dcnNo,scenario);
				break;
			case 2:
				topic = generateEDATopic(serviceId,dcnNo,scenario);
				break;
			case 3:
				topic = generateEDATopic(serviceId,dcnNo,scenario);
				break;
			case 4:
				topic = generateEDATopic(serviceId,dcnNo,scenario);
				break;
		}
		return topic;		
	}
	
	private static String generateTopicBySimpleDestination(SimpleDestination simpleDestion) throws RMBValidationException{
		String serviceOrEventId = simpleDestion.getServiceOrEventId();
		int flag = getServiceFlag(serviceOrEventId);
		// Flags outside 0 to 4 are rejected here with an exception, unlike the string overload of
		// generateTopic, which returns null for them.
		if(flag > 4 || flag < 0){
			throw new RMBValidationException("Invalid service or event id:" + serviceOrEventId);
		}
		String topic = null;
		switch(flag){
			case 0:
				topic = generateSOATopic(simpleDestion);
				break;
			case 1:
				topic = generateEDATopic(simpleDestion);
				break;
			case 2:
				topic = generateEDATopic(simpleDestion);
				break;
			case 3:
				topic = generateEDATopic(simpleDestion);
				break;
			case 4:
				topic = generateEDATopic(simpleDestion);
				break;
		}
		return topic;		
	}
	
	public static boolean isServiceId(String input){
		return getServiceFlag(input) == 0;
	}
	
	public static boolean isEventId(String input){
		// Flags 1 through 4 count as events. The id is parsed up to four times.
		return getServiceFlag(input) == 1||getServiceFlag(input) == 2||getServiceFlag(input) == 3||getServiceFlag(input) ==4;
	}
	
	// The fourth character of a service or event id is its type flag.
	private static int getServiceFlag(String serviceId){
		// An id shorter than four characters throws StringIndexOutOfBoundsException, and a
		// non-digit fourth character throws NumberFormatException.
		return Integer.valueOf(serviceId.substring(3, 4));
	}
	
	private static String generateTopicBySrvOrEventDestination(Destination destination) throws RMBValidationException{
		// Only "s" selects the service path. Every other type is cast to EventDestination, so a
		// type field that doesn't match the object causes ClassCastException.
		if("s".equals(destination.getType())){
			return generateSOATopic((ServiceDestination)destination);
		}else{
			return generateEDATopic((EventDestination)destination);
		}
	}
	
	private static String generateSOATopic(SimpleDestination destination) throws RMBValidationException{
		String serviceId = destination.getServiceOrEventId();
		String dcnNo = destination.getDcnNo();
		String scenario = destination.getScenario();
		int serviceFlag = getServiceFlag(serviceId);
		StringBuilder sb = new StringBuilder();
		// For dcn "A01", service id "abc0123" and scenario "01", this yields "A01/s/abc0123/01/0".
		sb.append(dcnNo).append("/");
		sb.append("s").append("/").append(serviceId).append("/").append(scenario);
		sb.append("/").append(serviceFlag);
		return sb.toString();
	}
	
	private static String generateSOATopic(ServiceDestination destination) throws RMBValidationException{
		String serviceId = destination.getServiceId();
		String dcnNo = destination.getDcnNo();
		String scenario = destination.getScenario();
		int serviceFlag = getServiceFlag(serviceId);
		StringBuilder sb = new StringBuilder();
		sb.append(dcnNo).append("/");
		sb.append("s").append("/").append(serviceId).append("/").append(scenario);
		sb.append("/").append(serviceFlag);
		return sb.toString();
	}
	
	public static String generateSOATopic(String serviceId,String dcnNo,String scenario){
		StringBuilder sb = new StringBuilder();
		int serviceFlag = getServiceFlag(serviceId);
		sb.append(dcnNo).append("/");
		sb.append("s").append("/").append(serviceId).append("/").append(scenario);
		sb.append("/").append(serviceFlag);
		return sb.toString();
	}
	
	private static String generateEDATopic(SimpleDestination destination) throws RMBValidationException{
		String eventId = destination.getServiceOrEventId();
		String dcnNo = destination.getDcnNo();
		String scenario = destination.getScenario();
		int eventFlag = getServiceFlag(eventId);
		StringBuilder sb = new StringBuilder();
		sb.append(dcnNo).append("/");
		// Same layout as the service topic with "e" in the type slot, for example
		// "A01/e/abc3xyz/01/3".
		sb.append("e").append("/").append(eventId).append("/").append(scenario);
		sb.append("/").append(eventFlag);
		return sb.toString();
	}
	
	private static String generateEDATopic(EventDestination destination) throws RMBValidationException{
		String eventId = destination.getEventId();
		String dcnNo = destination.getDcnNo();
		String scenario = destination.getScenario();
		int eventFlag = getServiceFlag(eventId);
		StringBuilder sb = new StringBuilder();
		sb.append(dcnNo).append("/");
		sb.append("e").append("/").append(eventId).append("/").append(scenario);
		sb.append("/").append(eventFlag);
		return sb.toString();
	}
	
	public static String generateEDATopic(String eventId,String dcnNo,String scenario){
		StringBuilder sb = new StringBuilder();
		int eventFlag = getServiceFlag(eventId);
		sb.append(dcnNo).append("/");
		sb.append("e").append("/").append(eventId).append("/").append(scenario);
		sb.append("/").append(eventFlag);
		return sb.toString();
	}
	
	public static Topic createTopic(String topicName){
		return JCSMPFactory.onlyInstance().createTopic(topicName);
	}
	
	public static Topic createBroadCastTopic(String topicName){
		String[] array = topicName.split("/");
		StringBuilder newName = new StringBuilder();
		newName.append("*").append("/").append(array[1]).append("/").append(array[2]).append("/").append(array[3]);		
		int eventFlag = getServiceFlag(array[2]);
		newName.append("/").append(eventFlag);
		return JCSMPFactory.onlyInstance().createTopic(newName.toString());
	}
	
	public static Queue createQueue(String queueName){
		return JCSMPFactory.onlyInstance().createQueue(queueName);
	}
	
	public static Queue createQueueByTopicName(String topicName){
		String[] array = topicName.split("/");
		// Both queue-name builders give the same layout, so the type segment only picks which one
		// runs.
		if(array[1].equals("s")){
			return JCSMPFactory.onlyInstance().createQueue(getSOAQueueNameFromTopicName(topicName));
		}else{
			return JCSMPFactory.onlyInstance().createQueue(getEDAQueueNameFromTopicName(topicName));
		}
	}
	
	public static String getSystemId(){
		return Global.onlyInstance().getSystemId();
	}
	
	public static String getSystemDcn(){
		return Global.onlyInstance().getSystemDCN();
	}
	
	public static String getInstanceId(){
		// The instance id is the local host address from Global.
		return RMBUtil.getHostAddress();
	}
	
	public static String getOrganizationId(){
		return Global.onlyInstance().getOrganizationId();	
	}
	
	public static String getSOAQueueNameFromTopicName(String topicName){
		String[] array = topicName.split("/");
		StringBuilder queueName = new StringBuilder();
		// With system id "SYS", "A01/s/abc0123/01/0" maps to "A01/s/SYS/abc0123/01", and the flag
		// segment is dropped.
		queueName.append(array[0]).append("/");
		queueName.append(array[1]).append("/").append(getSystemId()).append("/");
		queueName.append(array[2]).append("/").append(array[3]);
		return queueName.toString();
	}
	
	public static String getEDAQueueNameFromTopicName(String topicName){
		String[] array = topicName.split("/");
		StringBuilder queueName = new StringBuilder();
		queueName.append(array[0]).append("/");
		queueName.append(array[1]).append("/").append(getSystemId()).append("/");
		queueName.append(array[2]).append("/").append(array[3]);
		return queueName.toString();
		
	}
	
	/**
	 * Null means the current time.
	 */
	public static Date getDateFromLong(Long mis){
		if(mis == null){
			mis = System.currentTimeMillis();
		}
		return new Date(mis);
	}

	public static JCSMPSession createSession(String ip,int port,String usr,String pwd,String sessionName,Context rmbContext){
		return createSession(ip,port,usr,pwd,sessionName,false,rmbContext);
	}
	
	public static JCSMPSession createSession(String ip,int port,String usr,String pwd,String sessionName,boolean callBackOnReactor,Context rmbContext) {

		// Connection details go through ArgParser as command-line style options. A null password
		// leaves out the -w option.
		String[] args = null;
		if (pwd == null) {
			args = new String[] { "-h", ip + ":" + String.valueOf(port), "-u", usr };
		} else {
			args = new String[] { "-h", ip + ":" + String.valueOf(port), "-u", usr, "-w", pwd };
		}
		ArgParser parser = new ArgParser();
		SessionConfiguration conf = null;
		if (parser.parse(args) == 0)
			conf = parser.getConfig();

		try {
			JCSMPProperties properties = new JCSMPProperties();
			properties.setProperty(JCSMPProperties.HOST, conf.getHost());
			properties.setProperty(JCSMPProperties.USERNAME, conf.getRouterUserVpn().get_user());
			if (conf.getRouterUserVpn().get_vpn() != null) {
				properties.setProperty(JCSMPProperties.VPN_NAME, conf.getRouterUserVpn().get_vpn());
			}
			properties.setProperty(JCSMPProperties.PASSWORD, conf.getRouterPassword());
			properties.setBooleanProperty(JCSMPProperties.REAPPLY_SUBSCRIPTIONS, Global.onlyInstance().getSolReapplySubscriptions());
			properties.setBooleanProperty(JCSMPProperties.SSL_VALIDATE_CERTIFICATE, Global.onlyInstance().getSolSSLValidateCertification());
			properties.setProperty(JCSMPProperties.PUB_ACK_WINDOW_SIZE, Global.onlyInstance().getPubWindowSize());
			// In client acknowledgement mode, received guaranteed messages stay unacknowledged
			// until ackMessage is called, as ackBytesXMLMessage does.
			properties.setProperty(JCSMPProperties.MESSAGE_ACK_MODE, JCSMPProperties.SUPPORTED_MESSAGE_ACK_CLIENT);
			
			properties.setProperty(JCSMPProperties.CLIENT_NAME, generateClientName(sessionName));
			properties.setBooleanProperty(JCSMPProperties.MESSAGE_CALLBACK_ON_REACTOR, callBackOnReactor);
			properties.setBooleanProperty(JCSMPProperties.GENERATE_SEND_TIMESTAMPS, true);
			properties.setBooleanProperty(JCSMPProperties.GENERATE_RCV_TIMESTAMPS, true);

			// Sets the subscription acknowledgement time. Send and receive timestamps are turned
			// on just above.
			properties.setProperty(JCSMPProperties.SUB_ACK_TIME, 20);

			JCSMPChannelProperties cp = (JCSMPChannelProperties) properties.getProperty(JCSMPProperties.CLIENT_CHANNEL_PROPERTIES);
			if (conf.isCompression()) {
				// Level 9 is the highest compression level. It is set only when the parsed
				// configuration asks for compression.
				cp.setCompressionLevel(9);
			}

			// Allows up to a million reconnect attempts 2 seconds apart, which is about 23 days of
			// retrying a lost broker.
			cp.setReconnectRetries(1000000);
			cp.setReconnectRetryWaitInMillis(2000);

			// A SessionEventHandler named after the session receives the session's events.
			return (JCSMPFactory.onlyInstance().createSession(properties, rmbContext, new SessionEventHandler(sessionName)));
		} catch (InvalidPropertiesException e) {
			throw new RMBFatalException("Fatal error when create session", e);
		} catch (Exception e) {
			throw new RMBFatalException("Fatal error when create session", e);
		}
	}
	
	public static boolean isBroadCastTopic(String topicName){
		try{
			String[] array = topicName.split("/");
			int flag = getServiceFlag(array[2]);
			// Flags 0, 1 and 2 are point-to-point, and any other digit marks a broadcast topic. A
			// malformed name is logged and treated as not broadcast.
			if(flag == 0 || flag == 1 || flag == 2){
				return false;
			}
			else {
				return true;
			}
		}catch(Exception e){
			LOGGER.error("Should not have this error,topic name:"+topicName,e);
			return false;
		}
	}
	
	public static ConsumerFlowProperties getConsumerFlowProperties(String topicName){
		ConsumerFlowProperties flowProperties = new ConsumerFlowProperties();
		// Every flow gets a fixed transport window of 5 messages.
		flowProperties.setTransportWindowSize(5);
		return flowProperties;
	}
	
	public static String generateClientName(String sessionName) {
		String hostName = Global.onlyInstance().getLocalHostHome();
		int pid = RMBUtil.getCurrentProcessId();
		String systemId = RMBUtil.getSystemId();
		String releaseVersion = Global.onlyInstance().getReleaseVersion();
		// The format is j/host(address)/systemId/pid/sessionName/releaseVersion.
		String clientName = new StringBuilder().append("j/").append(hostName).append("(").append(getHostAddress()).append(")").append("/").append(systemId).append("/").append(pid)
				.append("/").append(sessionName).append("/").append(releaseVersion).toString();
		// A name over 160 characters is cut to its first 120, and the session name and release
		// version are appended again so the end stays intact.
		if (clientName.length() > 160) {
			clientName = clientName.substring(0, 120) + sessionName + "/" + releaseVersion;
		}
		return clientName;
	}

	public static String getHostAddress(){
		return Global.onlyInstance().getLocalHostAddress();
	}
	
	public static String getRealQueueOrTopicName(String topic){
		// Broadcast topics are used as they are. Other topics map to the same layout
		// getSOAQueueNameFromTopicName builds.
		if(RMBUtil.isBroadCastTopic(topic)){
			return topic;
		}else {
			String[] array = topic.split("/");;
			return array[0]+"/"+array[1]+"/"+RMBUtil.getSystemId()+"/"+array[2]+"/"+array[3];
		}
	}

	public static void ackBytesXMLMessage(BytesXMLMessage msg){
		// Messages whose destination name is a broadcast topic are not acknowledged. All others
		// are acked because sessions run in client ack mode.
		if(!isBroadCastTopic(msg.getDestination().getName())){
			msg.ackMessage();
		}		
	}
	
	public static CorrelationKey getCorrelationKey(String uniqueId, String bizSeqNo){
		// bizSeqNo is passed first and uniqueId second to the CorrelationKey constructor.
		return new CorrelationKey(bizSeqNo, uniqueId);
	}
}
