package com.cyrotor.approval.utils.entrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with a key made once per process; the key is kept beside the cipher text, so decrypt needs
 * both.
 */
public class EncryptDESCoder {
	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static EncryptDESCoder instance;

	private final SecretKey key;

	private EncryptDESCoder() {
		try {
			key = KeyGenerator.getInstance(ALGORITHM).generateKey();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized EncryptDESCoder getInstance() {
		if (instance == null) {
			instance = new EncryptDESCoder();
		}
		return instance;
	}

	/** The key, Base64-encoded. */
	public String getKey() {
		return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
	}

	/** The Base64 cipher text of str. */
	public String encrypt(String str) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plain text of data under the Base64 key, "" when they do not fit. */
	public static String decrypt(String data, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), ALGORITHM));
			return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
