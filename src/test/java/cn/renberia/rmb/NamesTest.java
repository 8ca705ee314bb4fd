/*
 * Checks how RMBUtil and the destination classes build topic and queue names from a DCN, a type
 * letter, an id, a scenario and a flag taken from the id's fourth character. In these cases flag 0
 * gives type s, flags 1 to 4 give type e, and flag 5 gives no type. A topic with a flag above 2 is
 * a broadcast topic, and its DCN is replaced by *. Queue names add the system id 1000 after the
 * type letter and drop the flag.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.destination.EventDestination;
import cn.renberia.rmb.destination.ServiceDestination;
import cn.renberia.rmb.destination.SimpleDestination;
import cn.renberia.rmb.exception.RMBValidationException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Topic and queue names: dcn/type/id/scenario/flag, the flag being the id's fourth character.
 */
public class NamesTest {

	@Test
	public void topicsOfEachDestinationKind() throws Exception {
		assertEquals("101/s/12300009/01/0", new ServiceDestination("12300009", "101", "01").getName());
		// When ServiceDestination is given only an id and a scenario, the DCN defaults to 001.
		assertEquals("001/s/12300009/01/0", new ServiceDestination("12300009", "01").getName());
		assertEquals("101/e/12330001/01/3", new EventDestination("12330001", "101", "01").getName());
		// SimpleDestination takes the DCN first and then the id, which is the reverse of
		// ServiceDestination; the type letter comes from the flag, not from the class.
		assertEquals("101/s/12300009/01/0", RMBUtil.generateTopic(new SimpleDestination("101", "12300009", "01")));
		assertEquals("101/e/12340009/01/4", RMBUtil.generateTopic(new SimpleDestination("101", "12340009", "01")));
		// The two-argument SimpleDestination takes an id and a scenario and defaults the DCN to
		// 001.
		assertEquals("001", new SimpleDestination("12300009", "01").getDcnNo());
	}

	@Test
	public void idsWhoseFlagIsNoTypeGiveNoTopic() {
		// The string overload returns null for an unknown flag, while the destination overload
		// below throws.
		assertNull(RMBUtil.generateTopic("12350009", "101", "01"));
		try {
			RMBUtil.generateTopic(new SimpleDestination("101", "12350009", "01"));
			fail("flag 5 is no service or event");
		} catch (RMBValidationException e) {
			assertEquals("Invalid service or event id:12350009", e.getMessage());
		}
	}

	@Test
	public void broadcastIsAFlagAboveTwoSubscribedInEveryDcn() {
		assertFalse(RMBUtil.isBroadCastTopic("101/e/12320001/01/2"));
		assertTrue(RMBUtil.isBroadCastTopic("101/e/12330001/01/3"));
		// A name that does not split into the expected parts counts as not broadcast; no exception
		// is thrown.
		assertFalse("malformed", RMBUtil.isBroadCastTopic("broken"));
		assertEquals("*/e/12330001/01/3", RMBUtil.createBroadCastTopic("101/e/12330001/01/3").getName());
	}

	@Test
	public void queueNamesCarryTheSystemId() {
		assertEquals("101/s/1000/12300009/01", RMBUtil.createQueueByTopicName("101/s/12300009/01/0").getName());
		assertEquals("101/e/1000/12310009/01", RMBUtil.createQueueByTopicName("101/e/12310009/01/1").getName());
		// A point-to-point topic resolves to its queue name, and a broadcast topic is returned
		// unchanged.
		assertEquals("101/s/1000/12300009/01", RMBUtil.getRealQueueOrTopicName("101/s/12300009/01/0"));
		assertEquals("101/e/12330001/01/3", RMBUtil.getRealQueueOrTopicName("101/e/12330001/01/3"));
	}
}
