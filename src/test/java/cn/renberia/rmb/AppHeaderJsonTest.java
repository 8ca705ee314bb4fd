/*
 * Checks that an AppHeader subclass turned into JSON comes back as the same subclass, with both
 * its own fields and its inherited fields. It also checks that a class name which is not an
 * AppHeader is refused.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.MessageUtil;
import cn.renberia.rmb.samples.MockAppHeader;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An AppHeader subclass travels as JSON and comes back as itself.
 */
public class AppHeaderJsonTest {

	@Test
	public void subclassRoundTrip() throws Exception {
		MockAppHeader header = new MockAppHeader();
		header.setMockProperty("mine");
		header.setRetList(Arrays.asList(new cn.renberia.rmb.message.Ret("001", "ok")));
		// The class name is passed beside the JSON, and getAppHeaderFromJsonString uses it to pick
		// the type it rebuilds.
		AppHeader back = MessageUtil.getAppHeaderFromJsonString(RMBUtil.getJsonStringFromBean(header),
				MockAppHeader.class.getName());
		assertTrue(back instanceof MockAppHeader);
		assertEquals("mine", ((MockAppHeader) back).getMockProperty());
		assertEquals("ok", back.getRetList().get(0).getMsg());
	}

	@Test(expected = ClassNotFoundException.class)
	public void classThatIsNoAppHeaderIsRefused() throws Exception {
		// java.lang.String exists, so the expected ClassNotFoundException shows the name is
		// refused for not being an AppHeader, not for being absent.
		MessageUtil.getAppHeaderFromJsonString("{}", "java.lang.String");
	}
}
