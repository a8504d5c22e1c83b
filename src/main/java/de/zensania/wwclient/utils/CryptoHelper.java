/*
 * Encrypts and decrypts strings with a key derived from a random pass key that PassKeyStore keeps
 * in the app preferences. The constructor derives the key once with the password-based algorithm
 * "PBEWITHSHA256AND128BITAES-CBC-BC" and sets up one cipher per direction with the same salt and
 * iteration count. encrypt and decrypt reuse those two ciphers on every call. Ciphertext is
 * carried as an upper-case hex string, so encrypt's output can go straight into decrypt. The
 * ciphers are shared state, so one instance should not be used from two threads at once.
 */
package de.zensania.wwclient.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptoHelper {
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;
    // salt placeholder
    private byte[] salt = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Used in both the key spec and the parameter spec. Changing it, the salt or the pass key
     * makes text encrypted earlier undecryptable.
     */
    private int iterationCount = 71;
    private PassKeyStore keyStore = new PassKeyStore();

    public CryptoHelper() {
        // The first call creates and stores the pass key, so ciphertext stays readable only while
        // that stored preference exists.
        String passKey = keyStore.getPassKey();
        try {
            KeySpec keySpec = new PBEKeySpec(passKey.toCharArray(), salt, iterationCount);
            SecretKey key = SecretKeyFactory
                    .getInstance("PBEWITHSHA256AND128BITAES-CBC-BC")
                    .generateSecret(keySpec);

            encryptCipher = Cipher.getInstance(key.getAlgorithm());
            decryptCipher = Cipher.getInstance(key.getAlgorithm());

            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            // If any step here throws, the error is printed and the cipher fields stay null.
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    // ============== helper functions for hex conversion ==============
    private static String toHex(byte[] bytes) {
        // A null array gives "" instead of an exception.
        if (bytes == null)
            return "";

        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
            appendHex(sb, bytes[i]);

        return sb.toString();
    }

    private final static String hex = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // Each byte becomes two upper-case digits, high nibble first. Masking with 0x0F undoes
        // sign extension, so the byte -91 (0xA5) gives "A5".
        sb.append(hex.charAt((b >> 4) & 0x0F)).append(hex.charAt(b & 0x0F));
    }

    private static byte[] fromHex(String hexString) {
        // Two characters make one byte, so "4F0A" gives {79, 10}; an odd trailing character is
        // ignored.
        byte[] bytes = new byte[hexString.length() / 2];
        for(int i = 0; i < bytes.length; i++)
            bytes[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return bytes;
    }
    // ============== helper functions for hex conversion ==============

    public String decrypt(String encrypted) {
        String result = null;
        // A null input maps to null, while a failed decryption returns "", so callers can tell the
        // two apart.
        if(encrypted == null) {
            result = null;
        } else {
            try {
                byte[] cipherMsg = fromHex(encrypted);
                byte[] plainText = decryptCipher.doFinal(cipherMsg);
                result =  new String(plainText, "UTF-8");
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                result = "";
            } catch (BadPaddingException e) {
                e.printStackTrace();
                result = "";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    public String encrypt(String unencrypted) {
        String encrypted = "";
        try {
            byte[] plainText = unencrypted.getBytes("UTF-8");
            byte[] cipherText = encryptCipher.doFinal(plainText);
            // The hex output is twice as long as the cipher text; any failure returns "".
            encrypted = CryptoHelper.toHex(cipherText);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return encrypted;
    }

}
