/*
 * Encrypts and decrypts strings with AES, using a Base64-encoded key from the secret property.
 * encodeData turns UTF-8 text into Base64 ciphertext and decodeData reverses it. Both decode the
 * key again on each call and hand the work to the static encrypt and decrypt helpers, which must
 * use the same transformation for a round trip to work.
 */
package org.evriren.trendz.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DataEncryptor {

    private static final String algorithm = "AES";

    @Value("${secret}")
    private String encryptionSecret;

    public String encodeData(String data) {
        try {
            // The decoded key must be 16, 24 or 32 bytes for AES. Any other length fails in
            // cipher.init and comes out as IllegalStateException.
            byte[] key = Base64.getDecoder().decode(encryptionSecret);
            byte[] inputData = data.getBytes(StandardCharsets.UTF_8);
            byte[] encryptedData = Base64.getEncoder().encode(encrypt(key, inputData));
            String result = new String(encryptedData);
            // Zeroes the key, plaintext and encoded byte arrays once the result string has been
            // built.
            Arrays.fill(key, (byte) 0);
            Arrays.fill(inputData, (byte) 0);
            Arrays.fill(encryptedData, (byte) 0);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Error during data encryption!", e);
        }
    }

    public String decodeData(String data) {
        try {
            byte[] key = Base64.getDecoder().decode(encryptionSecret);
            byte[] inputData = data.getBytes(StandardCharsets.UTF_8);
            // Malformed Base64 throws IllegalArgumentException, which is not caught here. A wrong
            // key or damaged ciphertext fails in doFinal and becomes IllegalStateException.
            byte[] decryptedData = decrypt(key, Base64.getDecoder().decode(inputData));
            String result = new String(decryptedData);
            Arrays.fill(key, (byte) 0);
            Arrays.fill(inputData, (byte) 0);
            Arrays.fill(decryptedData, (byte) 0);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Error during data decryption!", e);
        }
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm);
        // The bare algorithm name leaves mode and padding to the provider's default, which both
        // helpers share.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

}
