/*
 * Hex and AES helpers plus a check for suspicious filesystem paths. The paths are stored as hex
 * strings of AES ciphertext. detectSuspiciousFiles decrypts each one with decryptString, which
 * uses a fixed hex key, and probes whether it exists, first as a file, then as a directory.
 * encryptString instead takes its key from the hex MD5 digest that md5Hash leaves in a static
 * field, so md5Hash must run first. toHex and hexToBytes convert between bytes and uppercase hex.
 */
package com.talsara.safer;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtil {
	private static String keyCache;
	/**
	 * Holds the last path decrypted by detectSuspiciousFiles, whether or not it matched.
	 */
	private static String lastDetectedPath;
	private static final String HEX_DIGITS = "0123456789ABCDEF";
	private static String digestHex;// for md5 digest
	private static String[] filePaths = new String[] { 
			"1A8B9A9372B61FB8775D0E467DE84E8F",
			"575C7405B848D4BFA022A89C76578D1A",
			"1FA626AD8FEC8ACBABCCE730D38A3FC0",
			"07912360514117278B964073DDC799CB",
			"10A254F41BEBE41FEBF1C3337BFA4635C9227A4534FD399AFA67D551BEB34975"
			};
	private static String[] dirPaths = new String[] { 
			"3FFAE09988E018EE669DE5278841D9A9A21F375D321B376068F11CE5ADFE12D1DAD581AA144CDC036D723E8F6C237ECC",
			"60DDD52884CE454D9FE1AFEF00EBF38B3A38C51A089CC490DC987D9A6D1C935D"
			};

	/**
	 * Takes hex-encoded ciphertext. Both it and the key go through hexToBytes, and the decrypted
	 * bytes become a String in the platform default charset.
	 */
	public static String decryptString(String plainString)
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException{
        return new String(decryptAes(hexToBytes("AES_KEY_HEX_PLACEHOLDER"), hexToBytes(plainString)));
	}
	
	//==== new string <-> hex string
	public static String toHex(byte in[]) {
    	if (in == null)
    		return "";
    
    	int i;
    	StringBuffer out = new StringBuffer(in.length * 2);
    	// Each byte becomes two uppercase hex digits, so a 3-byte input yields 6 characters; null
    	// yields the empty string.
    	for (i = 0; i < in.length; i++) {
    		appendHexByte(out, in[i]);
    	}

    	return out.toString();
    }
	
	private static void appendHexByte(StringBuffer out, byte b) {
    	// The high nibble is written first. Masking after the shift drops the sign bits: byte -1
    	// shifted gives -1, and & 0xf gives 15, so the output is "FF".
    	out.append(HEX_DIGITS.charAt((b >> 4) & 0xf));
    	out.append(HEX_DIGITS.charAt((b) & 0xf));
    }
	
	/**
	 * Returns true as soon as any decrypted path exists as the expected kind. It also returns true
	 * if decrypting or probing throws. Files are checked before directories, and the search stops
	 * at the first hit.
	 */
	final static boolean detectSuspiciousFiles() {
		boolean result = false;
		try {
			for (String f2 : filePaths) {
				lastDetectedPath = decryptString(f2);
				result = new File(lastDetectedPath).isFile();
				if (result) {
					DebugLog.debug("Detect file : " + lastDetectedPath);
					break;
				}
			}
			if (result == false) {
				for (String d2 : dirPaths) {
					lastDetectedPath = decryptString(d2);
					result = new File(lastDetectedPath).isDirectory();
					if (result == true)
						break;
				}
			}
		} catch (Exception e) {
			DebugLog.debug("Detect Exception :" + e.toString());
			e.printStackTrace();
			// An exception counts as a detection, so a decryption error yields true.
			return true;
		}
		return result;
	}

	private static byte[] decryptAes(byte[] key, byte[] clearText)
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key, "AES");
		// The bare "AES" transformation leaves mode and padding to the provider default;
		// encryptAes requests the same string, so one reverses the other under a given key.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, sks);
		return cipher.doFinal(clearText);
	}

	private static byte[] encryptAes(byte[] key, byte[] clearText)
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		return cipher.doFinal(clearText);
	}
	
	private static byte[] md5Hash(String clearText) throws NoSuchAlgorithmException {
		// Create MD5 Hash
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] data = digest.digest(clearText.getBytes());
		// The digest's hex form is kept in digestHex, which encryptString turns back into a
		// 16-byte key.
		digestHex = toHex(data);
		return data;
	}
	
	public static String encryptString(String in)
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		String ret;
		byte[] keyHex;
		
		// digestHex is set only by md5Hash, so that must have run before this call.
		keyHex = hexToBytes(digestHex);
		
		ret = toHex(encryptAes(keyHex, in.getBytes()));
		
		return ret;
	}

	public static String hexToString(String strBytes) {
		byte[] rBytes = hexToBytes(strBytes);
		return new String(rBytes);
	}

	public static byte[] hexToBytes(String strBytes) {
		// Two characters make one byte, and a trailing odd character is dropped, so "0A1" gives
		// the single byte 0x0A. Values above 7F wrap to negative bytes: "FF" becomes -1.
		int len = strBytes.length() / 2;
		byte[] rBytes = new byte[len];

		for (int i = 0; i < len; i++) {
			rBytes[i] = Integer.valueOf(strBytes.substring(i * 2, i * 2 + 2), 16).byteValue();
		}
		return rBytes;
	}

	public static String stringToHex(String strBytes) {
		// Uses the platform default charset for the string's bytes.
		return toHex(strBytes.getBytes());
	}
}
