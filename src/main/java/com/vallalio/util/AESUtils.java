package com.vallalio.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The route file's encryption: AES-GCM with a 128-bit key taken from the SHA-256 of the key text;
 * the stored text is the Base64 of the 12-byte IV followed by the cipher text.
 */
public class AESUtils {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;

	public static String encrypt(String key, String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new GCMParameterSpec(128, iv));
			byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LENGTH + cipherText.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null on a wrong key or bad input.
	 */
	public static String decrypt(String key, String text) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new GCMParameterSpec(128, in, 0, IV_LENGTH));
			byte[] bytes = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static SecretKeySpec keySpec(String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
