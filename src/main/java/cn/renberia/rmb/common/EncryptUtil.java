/*
 * Computes MD5 digests of text as lower-case hex strings.
 */
package cn.renberia.rmb.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

	/**
	 * 32 lower-case hex digits of the MD5 of the UTF-8 bytes.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns each signed byte into 0..255, and %02x pads it to two
				// digits, so a byte of 5 becomes "05" and -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so these failures are rethrown
			// unchecked and callers need not handle them.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
