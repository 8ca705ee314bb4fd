package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;

import java.text.SimpleDateFormat;

public class GetMessagePositionByTime {

	/**
	 * Prints the position, in the queue PubPipeSubModeSubscriber reads, of the first message created
	 * at or after the time given as "yyyy-MM-dd HH:mm:ss" (now when none is given).
	 */
	public static void main(String[] args) {
		try {
			Destination destination = Util.createDestination(PubPipeSubModeSubscriber.serviceId,
					PubPipeSubModeSubscriber.targetDCN, PubPipeSubModeSubscriber.scenario);
			long time = args.length > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(args[0]).getTime()
					: System.currentTimeMillis();
			System.out.println("position:" + RMB.getPositionByTime(time, destination));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
