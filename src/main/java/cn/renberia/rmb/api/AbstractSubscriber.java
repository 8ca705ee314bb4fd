/*
 * Holds the list of destinations a subscriber is registered for; getDestinations returns the field
 * exactly as stored, so it is null until setDestinations is called.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.core.intf.ISubscriber;
import cn.renberia.rmb.destination.Destination;

import java.util.List;

// 消费者的公共部分：订阅的目的地
public abstract class AbstractSubscriber implements ISubscriber {

	private static final long serialVersionUID = 1L;

	protected List<Destination> destinations;

	@Override
	public List<Destination> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<Destination> destinations) {
		this.destinations = destinations;
	}
}
