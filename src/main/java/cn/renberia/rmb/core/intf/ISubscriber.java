/*
 * Serializable contract describing a subscriber by its destinations and a type string, with
 * predefined type values for fetch, push and sync-async.
 */
package cn.renberia.rmb.core.intf;

import cn.renberia.rmb.destination.Destination;

import java.io.Serializable;
import java.util.List;

public interface ISubscriber extends Serializable{

	String SUB_TYPE_FETCH = "sub_type_fetch";

	String SUB_TYPE_PUSH = "sub_type_push";

	String SUB_TYPE_SYNC_ASYNC = "sub_type_sync_async";

	List<Destination> getDestinations();

	String getSubscriberType();
}
