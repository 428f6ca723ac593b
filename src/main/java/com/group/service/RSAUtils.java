/*
 * Decrypts client payloads with a private key that is read from disk on first use and then kept
 * for the life of the class.
 */
package com.group.service;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decrypts what a client encrypted with config/rsa_public.pem: Base64 text, RSA with PKCS#1 v1.5
 * padding, UTF-8 plain text. The private key is config/rsa_private.pem (PKCS#8 PEM) under WORKDIR.
 */
public class RSAUtils {

	private static PrivateKey privateKey;

	/**
	 * Synchronized so that concurrent first calls parse the file only once; if reading fails, the
	 * field stays null and the next call tries again.
	 */
	private static synchronized PrivateKey getPrivateKey() throws Exception {
		if (privateKey == null) {
			String pem = new String(Files.readAllBytes(Paths.get(System.getProperty("WORKDIR"), "config", "rsa_private.pem")), StandardCharsets.US_ASCII);
			// Drops the BEGIN/END armor lines and all line breaks, leaving only the Base64 body of
			// the PKCS#8 key.
			String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
		}
		return privateKey;
	}

	public static String decrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
		// Whitespace is removed first because the basic Base64 decoder rejects line breaks and
		// spaces.
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(data.replaceAll("\\s", "")));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
