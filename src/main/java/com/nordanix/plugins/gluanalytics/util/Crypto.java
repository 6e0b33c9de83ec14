package com.nordanix.plugins.gluanalytics.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	/**
	 * Writes the 32-byte HMAC-SHA256 of in[off, off + len) under key into out at outOff.
	 */
	public static void hmacSHA256(final byte[] in, final int off, final int len, final byte[] key, final byte[] out, final int outOff)
			throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
		final Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(in, off, len);
		mac.doFinal(out, outOff);
	}
}
