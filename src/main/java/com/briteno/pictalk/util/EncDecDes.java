package com.briteno.pictalk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// DES (ECB, PKCS5 padding, Base64 text) of the web API's request values and reply bodies.
// null stays null; text that does not decrypt gives null.
public class EncDecDes {

	private static final byte[] KEY = "PicT4lk!".getBytes(StandardCharsets.US_ASCII);
	private static final EncDecDes instance = new EncDecDes();

	public static EncDecDes getInstance() {
		return instance;
	}

	public String encrypt(String text) {
		if (text == null)
			return null;
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String text) {
		if (text == null)
			return null;
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "DES"));
		return cipher;
	}
}
