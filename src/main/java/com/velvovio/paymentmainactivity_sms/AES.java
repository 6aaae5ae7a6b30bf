/*
 * Wraps javax.crypto AES for string data. encrypt and decrypt form a matching pair: both use CBC
 * with PKCS5 padding, an IV built from a constant string, GBK text and the B64 codec, so text
 * encrypted by one decrypts with the other under the same key. encryptData is separate: it uses
 * the provider's default AES mode with no IV and returns lowercase hex, so decrypt cannot read its
 * output.
 */
package com.velvovio.paymentmainactivity_sms;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密Service
 */
public final class AES {

	private AES() {
	}

	/**
	 * Each byte is masked to 0..255 and written as two hex digits, with single digits padded by a
	 * leading 0. For example, byte -1 gives "ff" and byte 10 gives "0a"; the whole string is
	 * uppercased on return.
	 */
	private static String toHexString(byte[] bytes) {
		String hex = "";
		for (int i = 0;; i++) {
			if (i >= bytes.length) {
				return hex.toUpperCase();
			}
			String digits = Integer.toHexString(0xFF & bytes[i]);
			if (digits.length() == 1) {
				hex = hex + "0" + digits;
				continue;
			}
			hex = hex + digits;
		}
	}

	/**
	 * AES解密
	 * 
	 * @return 解密后的字符串
	 */
	protected static String decrypt(String sKey, String content)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The content must use B64's own alphabet, since that codec decodes it.
		byte[] encryptedBytes = B64.decode(content);
		IvParameterSpec ivSpec = new IvParameterSpec(
				"0102030405060708".getBytes());
		// The key bytes come from the default charset. AES accepts only 16, 24 or 32 bytes; any
		// other length makes init throw InvalidKeyException.
		SecretKeySpec keySpec = new SecretKeySpec(sKey.getBytes(),
				"AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		byte[] decrypted = cipher.doFinal(encryptedBytes);	
		// The plaintext is read as GBK to mirror the encoding used in encrypt.
		return new String(decrypted, "GBK");
	}

	/**
	 * AES加密
	 * 
	 * @return 加密后的字符串
	 */
	protected static String encrypt(String sKey, String content)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException  {
		IvParameterSpec ivSpec = new IvParameterSpec(
				"0102030405060708".getBytes());
		SecretKeySpec keySpec = new SecretKeySpec(sKey.getBytes(),
				"AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		return B64.encode(cipher.doFinal(content
				.getBytes("GBK")));
	}

	/**
	 * AES加密
	 * 
	 * @return AES加密后的数据
	 */
	protected static String encryptData(String key, String data)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = null;
		byte[] raw;
		// A null key or a key of the wrong length prints a message and returns null instead of
		// throwing, so callers must check for null.
		if (key == null) {
			System.out.print("Key为空null");
			return null;
		}
		if (key.length() != 16) {
			System.out.print("Key长度不是16位");
			return null;
		}
		// Sixteen ASCII characters give a 16-byte, 128-bit key.
		raw = key.getBytes("ASCII");
		skeySpec = new SecretKeySpec(raw, "AES");
		// Naming only "AES" leaves the mode and padding to the provider's default.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(data.getBytes());
		// The uppercase hex from toHexString is lowered again, so the result is always lowercase.
		return toHexString(encrypted).toLowerCase();
	}
}
