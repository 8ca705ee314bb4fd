/*
 * Pipe-mode subscriber sample. main configures one static instance for service 11223344 in DCN
 * 999, scenario 00. It sets a poll-total strategy and a start position that RMB looks up from a
 * fixed time, plus offset, handle-limit and timeout settings. It then registers the instance and
 * switches the pipe closed and open again. handle receives messages in batches and logs each one,
 * and it publishes a reply for every synchronous request in the batch.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.PipeSubscriber;
import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PubPipeSubModeSubscriber extends PipeSubscriber {
	
	private static final Logger logger = Logger.getLogger(PubPipeSubModeSubscriber.class);
	static final String sysTransId ="20140812001000199999999999999900";
	static final String consumerTransId ="20140812001000199999999999999900";
	static final String sourceSysId ="1000";
	static final AppHeader appHeader = MockAppHeaderUtil.createAppHeader();

	
	/**
	 * These three constants are package-visible, so GetMessagePositionByTime can look up positions
	 * in the same queue.
	 */
	static final String targetDCN = "999";
	static final String serviceId = "11223344";
	static final String scenario = "00";
	
	/**
	 * The single instance that main configures and registers.
	 */
	private static PipeSubscriber pipeSubscriber = new PubPipeSubModeSubscriber();

	public static void main(String[] args) {
		
		try {
			//订阅者类型初始化
			Destination destination1 = Util.createDestination(serviceId,targetDCN,scenario);
			List<Destination> desList = new ArrayList<Destination>();
			desList.add(destination1);
			
			pipeSubscriber.setStrategy(SUB_STRATEGY_POLL_TOTAL);			
			pipeSubscriber.setDestinations(desList);
			
			// Start positions are kept per destination; here there is one entry, holding the
			// string returned for destination1.
			Map<Destination,String> positions = new HashMap<Destination,String>();
			SimpleDateFormat sdf=new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
			// SimpleDateFormat reads the time in the JVM's default time zone, so the milliseconds
			// passed to getPositionByTime depend on that zone.
			Date date = sdf.parse("2014-09-15 16:16:20");
			String pos =RMB.getPositionByTime(date.getTime(),destination1);
			positions.put(destination1, pos);
			pipeSubscriber.setPositions(positions);
			
			//init last received offset, here we just receive 9 messages.
			pipeSubscriber.setOffset(9);
			// Every setting is applied before registerSubscriber is called.
			pipeSubscriber.setReverseOffset(true);
			pipeSubscriber.setHandleMax(9);
			pipeSubscriber.setTimeout(30000L);
			RMB.registerSubscriber(pipeSubscriber);
			
			// The pipe is closed and reopened right after registration, with only a log line in
			// between.
			pipeSubscriber.setOpen(false);
			logger.info("!!!!! open the pipe now 1...");
			
			pipeSubscriber.setOpen(true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(List<Message> msgList) {
		logger.info("--------------handle message begin.");
		try {
			for (int i = 0; i < msgList.size(); i++) {
				Message message = msgList.get(i);
				logger.info("!seq no :" + message.getSysHeader().getBizSeqNo()+",appheader:"+message.getAppHeader().getClass().getName()+",content:"+message.getContent());
				// Only synchronous requests get a reply. The reply reuses the request's SysHeader
				// and replyTo with a fresh mock app header. i is the index within the batch, so
				// reply texts start at "0-reply".
				if(message.isSyn()){
					AppHeader mockAppHeader = MockAppHeaderUtil.createAppHeader();
					Message textMessage = Util.createReplyMessage(message.getSysHeader(), mockAppHeader, message.getReplyTo(), i+"-reply from PubPipeSubModeSubscriber");
					RMB.publish(textMessage);
				}
			}
		} catch (RMBValidationException e) {
			e.printStackTrace();
		} catch (RMBIllegalAccessException e) {
			e.printStackTrace();
		}

		logger.info("--------------handle message end.");
	}
	
	/**
	 * A separate static helper, not called by main, that prints the epoch milliseconds for a fixed
	 * date in the default time zone.
	 */
	public static void smain(String[] args) {
		SimpleDateFormat sdf=new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse("2012-10-23 06:42:30");
			System.out.println(date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
