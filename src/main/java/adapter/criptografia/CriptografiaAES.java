/*
 * Decrypts bytes from the database into text with a new AES/ECB/PKCS5 cipher on each call, keyed
 * by the UTF-8 bytes of CHAVE; any failure becomes AdapterErrorException.
 */
package adapter.criptografia;

import adapter.exceptions.AdapterErrorException;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what MariaDB's AES_ENCRYPT(texto, CHAVE) stored: AES-128 in ECB mode with PKCS5 padding.
 */
public class CriptografiaAES {

	private static final String CHAVE = "AdapterSap#2026!";

	public static String descriptografar(byte[] dados) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHAVE.getBytes(StandardCharsets.UTF_8), "AES"));
			// The plain text is read back as UTF-8, so it must have been UTF-8 when it was
			// encrypted.
			return new String(cipher.doFinal(dados), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AdapterErrorException("Erro ao descriptografar a senha", e);
		}
	}
}
