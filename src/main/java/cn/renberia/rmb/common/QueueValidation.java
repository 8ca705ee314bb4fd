/*
 * Rejects a message whose destination is marked over quota in the global message-spool event map.
 * It logs a warning and then throws with the usage-exceeded code. It returns true when a
 * destination exists and passes, and false when the message has no destination.
 */
package cn.renberia.rmb.common;

import cn.renberia.rmb.api.RMBInternalErrorCodes;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.message.Message;

public class QueueValidation {
	private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(QueueValidation.class);

	public static boolean validateQuota(Message message) throws RMBIllegalAccessException {
		Destination destination = message.getDestination();
		if (destination != null) {
			String name = destination.getName();
			String[] strings = name.split("/");
			String dcn = strings[0];
			// A name with fewer than four '/' segments throws here. For "000/e/abc3xyz/01/3",
			// value becomes "e/abc3xyz/01/3", with the id's fourth character as the last part.
			String value = strings[1] + "/" + strings[2] + "/" + strings[3] + "/" + strings[2].substring(3, 4);
			// For DCN "000" the map's values are searched; any other DCN looks up the full name as
			// a key.
			if ("000".equals(dcn)) {
				if (Global.onlyInstance().getMsgSpoolEventMap().containsValue(value)) {
					LOGGER.warn("Quota of Queue:" + destination.getName() + " Exceeded,Please Try Later.");
					throw new RMBIllegalAccessException(RMBInternalErrorCodes.MESSAGE_USAGE_EXCEEDED,
							"Quota of Queue:" + destination.getName() + " Exceeded,Please Try Later.", null);
				}
			} else {
				String topic = Global.onlyInstance().getMsgSpoolEventMap().get(name);
				if (topic != null) {
					LOGGER.warn("Quota of Queue:" + destination.getName() + " Exceeded,Please Try Later.");
					throw new RMBIllegalAccessException(RMBInternalErrorCodes.MESSAGE_USAGE_EXCEEDED,
							"Quota of Queue:" + destination.getName() + " Exceeded,Please Try Later.", null);
				}
			}
			return true;
		}else{
			return false;
		}
	}
}
