/*
 * Checks how GSLResponse parses a reply: the return codes, the three origin flags, a DCN read by
 * its length byte, and every short or malformed reply rejected with RMB0012.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.gsl.GSLResponse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The reply layout: 1, retCode, orgFlag, DCN length, DCN.
 */
public class GSLResponseTest {

	/**
	 * Each int becomes one byte and then a UTF-8 string, so values 0..127 reach GSLResponse
	 * unchanged; "001" is passed as the second argument.
	 */
	static GSLResponse parse(int... bytes) throws Exception {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		return new GSLResponse(new String(data, "UTF-8"), "001");
	}

	@Test
	public void successWithEachFlag() throws Exception {
		// 1, 0, 0 is the leading 1, retCode 0 for success and orgFlag 0 for app input; no DCN
		// follows, so targetDCN is null.
		GSLResponse appInput = parse(1, 0, 0);
		assertEquals(GSLResponse.RET_SUCCESS, appInput.getRetCode());
		assertEquals(GSLResponse.ORG_FALG_APP_INPUT, appInput.getOrgFlag());
		assertNull(appInput.getTargetDCN());
		assertEquals(GSLResponse.ORG_FALG_GNS_INPUT, parse(1, 0, 1).getOrgFlag());
		// orgFlag 2 is followed by length byte 3 and the three DCN bytes "abc". The trailing 'z'
		// lies past the DCN and does not break parsing.
		GSLResponse gslInput = parse(1, 0, 2, 3, 'a', 'b', 'c', 'z');
		assertEquals(GSLResponse.ORG_FALG_GSL_INPUT, gslInput.getOrgFlag());
		assertEquals("abc", gslInput.getTargetDCN());
	}

	@Test
	public void notExistingAndNotAvailable() throws Exception {
		// retCode 1 or 2 needs no orgFlag byte after it.
		assertEquals(GSLResponse.RET_NOT_EXIST_SEVICE, parse(1, 1).getRetCode());
		assertEquals(GSLResponse.RET_SERVICE_NOT_AVALIABLE, parse(1, 2).getRetCode());
	}

	@Test
	public void emptyShortOrMalformedRepliesAreGslErrors() throws Exception {
		// The cases are empty, leading byte 2, no retCode, no orgFlag, flag 2 with no length byte,
		// and length 4 with only two bytes. Each must raise RMBIllegalAccessException with code
		// RMB0012.
		for (int[] reply : new int[][] { {}, { 2, 0, 0 }, { 1 }, { 1, 0 }, { 1, 0, 2 }, { 1, 0, 2, 4, 'a', 'b' } }) {
			try {
				parse(reply);
				fail("accepted " + reply.length + " bytes");
			} catch (RMBIllegalAccessException e) {
				assertEquals("RMB0012", e.getErrCode());
			}
		}
	}
}
