package cn.renberia.rmb.core;

import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;

import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceGovernanceDataFetcher {

	private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(ServiceGovernanceDataFetcher.class);

	private static final String LVQ_NAME = "SRV_GOV_DATA_LVQ";


	private static ConcurrentHashMap<String, ServiceGovernanceData> dataMap
			= new ConcurrentHashMap<String, ServiceGovernanceData>();

	private static final ServiceGovernanceData DEFAULT_SG_DATA = new ServiceGovernanceData(null, 1000, Global.onlyInstance().getFlowTransAckWindow());

	private static boolean hasLoad = false;

	/**
	 * An empty map calls load, but load returns at once once hasLoad is set, so an empty result is
	 * fetched only once until reLoad.
	 */
	public static synchronized ServiceGovernanceData getSGData(String queueName) {
		if(dataMap.isEmpty()) {
			load();
		}

		if(dataMap.get(queueName) == null) {
			LOGGER.info("SG data is empty for " + queueName + ",use default sg data.");
			return DEFAULT_SG_DATA;
		}
		return dataMap.get(queueName);
	}

	public static synchronized void load() {
		if(hasLoad) {
			return;
		}

		String content = getContentFromSGDataLVQ();
		// A failed browse is not a load: the next call tries again.
		if(content == null) {
			return;
		}
		if(!"".equals(content)){
			//QUEUE_NAME1,FLOW_NUM1,WIN_SIZE1|QUEUE_NAME2,FLOW_NUM2,WIN_SIZE2
			String[] array = content.split("\\|");
			for (String str : array) {
				// Each entry needs three comma-separated fields; one with fewer is skipped. A
				// non-numeric count throws out of load before hasLoad is set, keeping the entries
				// already put.
				String[] meta = str.split(",");
				if(meta.length < 3) {
					continue;
				}
				ServiceGovernanceData data = new ServiceGovernanceData(meta[0].trim(), Integer.valueOf(meta[1].trim()),
						Integer.valueOf(meta[2].trim()));

				// The work number is clamped: 1 or less becomes 12, above 256 becomes 256. For
				// example 0 gives 12, 300 gives 256 and 50 stays.
				if(data.getWorkNumber() <= 1) {
					data.setWorkNumber(12);//响应式默认12个处理线程
				}

				if(data.getWorkNumber() > 256) {
					data.setWorkNumber(256);//响应式最多256个处理线程
				}

				// A repeated queue name keeps the later entry.
				dataMap.put(meta[0].trim(), data);
			}
		}

		hasLoad = true;
	}

	public static synchronized void reLoad() {
		hasLoad = false;
		dataMap.clear();
		load();
	}
	

	
	private static String getContentFromSGDataLVQ(){
		 try {
			 	JCSMPSession jcsmpSession = CacheSessionFactory.getEventReceiveSession().getJcsmpSession();

	            Queue queue = JCSMPFactory.onlyInstance().createQueue(LVQ_NAME);

	            //create the broswer
	            BrowserProperties brProp = new BrowserProperties();
	            brProp.setEndpoint(queue);
	            // Browses at most one message, waiting 50 ms; the last-value queue holds only the
	            // latest message.
	            brProp.setTransportWindowSize(1);
	            brProp.setWaitTimeout(50);
	            Browser browser = jcsmpSession.createBrowser(brProp);

	            BytesXMLMessage byteMsg;
	            try {
	            	byteMsg = browser.getNext(50);
	            } finally {
	            	browser.close();
	            }

				if (byteMsg == null) {
					LOGGER.warn("Service governance data is empty.");
					return "";
				}
	            
				String rxAttachment = "";
				// The data is the attachment decoded as UTF-8. A message with no attachment
				// returns an empty string, the same as no message; null means the browse failed.
				if (byteMsg != null && byteMsg.hasAttachment()) {
					byte[] attachment = new byte[byteMsg.getAttachmentContentLength()];
					byteMsg.readAttachmentBytes(attachment);
					rxAttachment = new String(attachment, "UTF-8");
				}
				
	            return rxAttachment;
	        } catch (Exception e) {
	        	LOGGER.error("error in getContentFromServiceGovDataLVQ", e);
	        	return null;
	        }
	}
}
