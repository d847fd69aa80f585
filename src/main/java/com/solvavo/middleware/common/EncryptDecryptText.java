/*
 * Encrypts and decrypts text with AES-128 in CBC mode, using a key and IV stretched from a secret
 * read from the server properties. encryptText UTF-8-encodes the text, has encryptBytes encrypt it
 * under the updated secret, Base64-encodes the result and marks it with a prefix. decryptText
 * reverses this, choosing the updated secret for prefixed values and the legacy secret otherwise.
 * Both byte methods derive key and IV by the same 1000-round SHA-256 loop, so a value decrypts
 * only with the secret that encrypted it.
 */
package com.solvavo.middleware.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import biz.source_code.base64Coder.Base64Coder;

public class EncryptDecryptText {
    private static final Logger LOGGER = Logger.getLogger(EncryptDecryptText.class.getName());
    // AES Specs
    private static int iterationCount = 1000;
    /**
     * Appended to the secret in each derivation round; changing it stops existing values from
     * decrypting.
     */
    private static byte[] salt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * Prefix marking values encrypted with the updated key.
     */
    private static final String keyPrefix = "{ServerAES}";
    public static final String LEGACY_KEY = "server.legacy.key";
    public static final String UPDATED_KEY = "server.encryption.key";

    // Secret key
    private static final String legacy_secret_key = ServerPropertiesUtil.getInstance().getProperty(LEGACY_KEY);
    /**
     * Read once at class initialization; if a property is missing the field is null, and the
     * getBytes calls on it throw NullPointerException, which no catch here handles.
     */
    private static final String updated_secret_key = ServerPropertiesUtil.getInstance().getProperty(UPDATED_KEY);

    /**
     * Returns the prefix followed by the Base64 of the ciphertext, e.g. a 5-byte input pads to one
     * 16-byte block, which Base64 turns into 24 characters. On an encoding failure the input comes
     * back unchanged and without the prefix.
     */
    public static String encryptText(String s) {
        byte[] bytes;
        try {
            bytes = encryptBytes(s.getBytes("UTF8"));
            return keyPrefix + new String(Base64Coder.encode(bytes));
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
            return s;
        }
    }

    /**
     * Returns the decrypted text, or null when decryptBytes fails, for example when the value was
     * made with another secret; a null argument throws NullPointerException at startsWith.
     */
    public static String decryptText(String encryptedValue) {
        byte[] pw;
        byte[] encryptedByteValue;
        byte[] decodedByteValue;

        String decryptTxt = null;

        try {
            if (encryptedValue.startsWith(keyPrefix)) {
                // replace removes every occurrence of the prefix so only the Base64 body reaches
                // the decoder; unprefixed values are taken as encrypted with the legacy secret.
                encryptedValue = encryptedValue.replace(keyPrefix, "");
                pw = updated_secret_key.getBytes("UTF-8");
            } else {
                pw = legacy_secret_key.getBytes("UTF-8");
            }

            encryptedByteValue = Base64Coder.decode(encryptedValue);

            decodedByteValue = decryptBytes(encryptedByteValue, pw);

            if (decodedByteValue != null) {
                decryptTxt = new String(decodedByteValue, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
        }
        return decryptTxt;
    }

    public static byte[] encryptBytes(byte[] bytes) {
        byte[] encodedValue = new byte[512];

        try {
            MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
            byte[] pw = updated_secret_key.getBytes("UTF-8");
            // Stretches the secret: round one hashes the secret bytes with the salt appended, and
            // each later round hashes the previous 32-byte digest plus the salt, 40 bytes in all.
            for (int i = 0; i < iterationCount; i++) {
                byte[] salted = new byte[pw.length + salt.length];
                System.arraycopy(pw, 0, salted, 0, pw.length);
                System.arraycopy(salt, 0, salted, pw.length, salt.length);
                // Used copies are overwritten with zeros so key material does not linger in these
                // arrays.
                Arrays.fill(pw, (byte) 0);
                shaDigest.reset();
                pw = shaDigest.digest(salted);
                Arrays.fill(salted, (byte) 0);
            }

            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            // The 32-byte digest is split in two: bytes 0 to 15 become the AES-128 key and bytes
            // 16 to 31 the IV, so a given secret always yields the same key and IV.
            System.arraycopy(pw, 0, key, 0, 16);
            System.arraycopy(pw, 16, iv, 0, 16);
            Arrays.fill(pw, (byte) 0);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),new IvParameterSpec(iv));
            Arrays.fill(key, (byte) 0);
            Arrays.fill(iv, (byte) 0);
            // PKCS5 padding rounds the output up to the next multiple of 16, adding a whole block
            // when the input already fits: 16 bytes of input give 32 bytes of ciphertext.
            encodedValue = cipher.doFinal(bytes);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
        } catch (NoSuchPaddingException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
        } catch (IllegalBlockSizeException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
        } catch (InvalidKeyException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
        } catch (InvalidAlgorithmParameterException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
        } catch (BadPaddingException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while encrypting data - ", e);
        }
        return encodedValue;
    }

    /**
     * To decrypt the pwds
     *
     * @param encryptedValue   The encryptedPwd
     * @param pw
     * @return The decrypted value in bytes, or null when it can't be decrypted, e.g. with the wrong key
     */
    public static byte[] decryptBytes(byte[] encryptedValue, byte[] pw) {
        byte[] decodedValue = null;
        try {
            MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
            // A null pw falls back to the updated secret; a non-null pw is overwritten with zeros
            // in the first round, so callers must not reuse that array.
            if (pw == null) {
                pw = updated_secret_key.getBytes("UTF-8");
            }
            for (int i = 0; i < iterationCount; i++) {
                byte[] salted = new byte[pw.length + salt.length];
                System.arraycopy(pw, 0, salted, 0, pw.length);
                System.arraycopy(salt, 0, salted, pw.length, salt.length);
                Arrays.fill(pw, (byte) 0);
                shaDigest.reset();
                pw = shaDigest.digest(salted);
                Arrays.fill(salted, (byte) 0);
            }
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            // Key and IV come out exactly as in encryptBytes; any change to the loop, salt or
            // split must be made in both methods.
            System.arraycopy(pw, 0, key, 0, 16);
            System.arraycopy(pw, 16, iv, 0, 16);
            Arrays.fill(pw, (byte) 0);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),new IvParameterSpec(iv));
            Arrays.fill(key, (byte) 0);
            Arrays.fill(iv, (byte) 0);
            // A wrong secret or corrupted input typically fails the padding check here; the
            // exception is logged and the result stays null.
            decodedValue = cipher.doFinal(encryptedValue);
        } catch (UnsupportedEncodingException ex) {
            LOGGER.log(Level.SEVERE, "Exception caught while decrypting data - ", ex);
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.log(Level.SEVERE, "Exception caught while decrypting data - ", ex);
        } catch (NoSuchPaddingException ex) {
            LOGGER.log(Level.SEVERE, "Exception caught while decrypting data - ", ex);
        } catch (InvalidKeyException ex) {
            LOGGER.log(Level.SEVERE, "Exception caught while decrypting data - ", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            LOGGER.log(Level.SEVERE, "Exception caught while decrypting data - ", ex);
        } catch (IllegalBlockSizeException ex) {
            LOGGER.log(Level.SEVERE, "Exception caught while decrypting data - ", ex);
        } catch (BadPaddingException e) {
            LOGGER.log(Level.SEVERE, "Exception caught while decrypting data - ", e);
        }
        return decodedValue;
    }
}
