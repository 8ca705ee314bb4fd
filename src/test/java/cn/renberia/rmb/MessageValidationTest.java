/*
 * Checks the rules MessageValidation applies: the length and characters of each field per
 * destination kind, that a synchronous request needs a service, and that a message needs its
 * headers and either a destination or a replyTo. It also checks the 10485760-byte content limit.
 * Each refusal is matched by its exact exception message.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.ReplyTo;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.destination.EventDestination;
import cn.renberia.rmb.destination.ServiceDestination;
import cn.renberia.rmb.destination.SimpleDestination;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageValidation;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The destination, header, message and size rules.
 */
public class MessageValidationTest {

	/**
	 * Lets anonymous classes throw the checked RMBValidationException, which Runnable cannot.
	 */
	interface Check {
		void run() throws RMBValidationException;
	}

	/**
	 * Passes only if check throws with exactly this message; a check that throws nothing calls
	 * fail.
	 */
	static void refused(String message, Check check) {
		try {
			check.run();
			fail("expected: " + message);
		} catch (RMBValidationException e) {
			assertEquals(message, e.getMessage());
		}
	}

	static void destinationRefused(String message, final Destination destination) {
		refused(message, new Check() {
			public void run() throws RMBValidationException {
				MessageValidation.validateDestination(destination);
			}
		});
	}

	@Test
	public void fieldRulesOfEachDestinationKind() throws Exception {
		// The argument order differs by kind: ServiceDestination and EventDestination take the id,
		// then the DCN, then the scenario. SimpleDestination takes the DCN first, then the id,
		// then the scenario.
		destinationRefused("The field 'dcnNo' can not be empty.", new ServiceDestination("12300009", "", "01"));
		// dcnNo is refused when empty, when it holds a character such as '-', and when it has four
		// characters, each with its own message; three are required.
		destinationRefused("Found illegal character in 'dcnNo' field.", new ServiceDestination("12300009", "1-1", "01"));
		destinationRefused("The length of 'dcnNo' must be 3.", new ServiceDestination("12300009", "1011", "01"));
		destinationRefused("The length of 'eventId' must be 8.", new EventDestination("1233001", "101", "01"));
		destinationRefused("The length of 'scenario' must be 2.", new SimpleDestination("101", "12300009", "1"));
		destinationRefused("The length of 'serviceOrEventId' must be 8.", new SimpleDestination("101", "1230009", "01"));
		destinationRefused("Destination can not be empty.", null);
		// A well-formed simple destination passes without an exception.
		MessageValidation.validateDestination(new SimpleDestination("101", "12330009", "01"));
	}

	@Test
	public void syncDestinationMustBeAService() throws Exception {
		// A service and a simple destination with id 12300009 both pass, while event 12330001 and
		// simple 12310009 are refused. For simple destinations, then, the id rather than the class
		// decides the kind.
		MessageValidation.validateSyncDestination(new ServiceDestination("12300009", "101", "01"));
		MessageValidation.validateSyncDestination(new SimpleDestination("101", "12300009", "01"));
		for (final Destination event : Arrays.asList(new EventDestination("12330001", "101", "01"),
				new SimpleDestination("101", "12310009", "01"))) {
			refused("Destination of a sync request must be a service:" + event.getName(), new Check() {
				public void run() throws RMBValidationException {
					MessageValidation.validateSyncDestination(event);
				}
			});
		}
	}

	@Test
	public void messageRulesAndReplyToInsteadOfDestination() throws Exception {
		// A reply with a replyTo and no destination passes asynchronous validation, but
		// synchronous validation still demands a destination.
		final Message reply = TestBroker.message(null, "answer");
		reply.setReplyTo(new ReplyTo("#P2P/inbox"));
		MessageValidation.validateAsyncMessage(reply);
		refused("Destination can not be empty.", new Check() {
			public void run() throws RMBValidationException {
				MessageValidation.validateSyncMessage(reply);
			}
		});
		// Without a replyTo as well, asynchronous validation refuses it too.
		reply.setReplyTo(null);
		refused("Destination can not be empty.", new Check() {
			public void run() throws RMBValidationException {
				MessageValidation.validateAsyncMessage(reply);
			}
		});
		// Each refusal names the first header found missing: SysHeader first, then AppHeader once
		// a SysHeader is added.
		final Message noHeader = Util.createMessage(null, new ServiceDestination("12300009", "101", "01"), "x");
		refused("SysHeader can not be empty.", new Check() {
			public void run() throws RMBValidationException {
				MessageValidation.validateAsyncMessage(noHeader);
			}
		});
		noHeader.setSysHeader(Util.createSysHeader("1", "1", "1000"));
		refused("AppHeader can not be empty.", new Check() {
			public void run() throws RMBValidationException {
				MessageValidation.validateSyncMessage(noHeader);
			}
		});
	}

	@Test
	public void contentMayNotPassTenMegabytes() throws Exception {
		// 10 * 1024 * 1024 = 10485760 ASCII chars, one byte each in UTF-8, sits exactly at the
		// limit and passes.
		char[] limit = new char[10 * 1024 * 1024];
		Arrays.fill(limit, 'a');
		final Message message = TestBroker.message(new ServiceDestination("12300009", "101", "01"), new String(limit));
		MessageValidation.validateSyncMessage(message);
		// Dropping 3 chars and adding two CJK chars gives 10485757 + 6 = 10485763 bytes in UTF-8,
		// over the limit, though the char count fell by one.
		message.setContent(message.getContent().substring(3) + "\u4e2d\u4e2d");
		refused("The size of content can not be more than 10485760 bytes.", new Check() {
			public void run() throws RMBValidationException {
				MessageValidation.validateAsyncMessage(message);
			}
		});
	}
}
