/*
 * Persists the auth token, the account id data and the license server URL in a private
 * SharedPreferences file. The two objects are stored as Gson JSON and the URL as a plain string.
 * Each write uses commit, so it finishes before the method returns. Reads return null when the key
 * is absent or the JSON cannot be parsed. Two nested helpers sit alongside: CryptProvider derives
 * an AES key from device identifiers and turns strings into Base64 of IV followed by ciphertext
 * and back, and HashProvider produces lowercase hex digests, which CryptProvider uses for its key
 * material.
 */
package com.selsatia.golive.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.selsatia.golive.data.service.AccountIdMessage;
import com.selsatia.golive.model.BasToken;
import com.selsatia.golive.player.AndroidDeviceIdentifier;
import com.selsatia.golive.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of secure storage for sensible data.
 * Save selected data on local storage of the device
 * for reusing it in the future.
 */
public class SecureStorage {
    private static final String TAG = SecureStorage.class.getName();

    private static final String SECURE_PREFERENCES_FILE_NAME = "settings";
    private static final String PREF_BAS_TOKEN = "bas_token";
    private static final String PREF_ACCOUNT_ID = "account_id";
    private static final String PREF_LICENSE_SERVER_URL = "license_server_url";

    private final SharedPreferences preferences;
    private final Gson gson;

    public SecureStorage(Context context) {
        // MODE_PRIVATE limits access to the file to this application.
        preferences = context.getSharedPreferences(SECURE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    /**
     * Save current authentication token on device.
     */
    public void save(BasToken basToken) {
        // A null token is ignored and any stored token stays in place. Removal goes through
        // clearUserData.
        if (basToken != null) {
            preferences
                    .edit()
                    .putString(PREF_BAS_TOKEN, gson.toJson(basToken))
                    .commit();
        }
    }

    public void updateIfExist(BasToken basToken) {
        // Writes only when a token is already stored, so a refresh that completes after
        // clearUserData does not restore a cleared session.
        if (basToken != null && preferences.contains((PREF_BAS_TOKEN))) {
            preferences
                    .edit()
                    .putString(PREF_BAS_TOKEN, gson.toJson(basToken))
                    .commit();
        }
    }

    /**
     * @return saved authentication token or null is no one saved.
     */
    public BasToken loadBasToken() {
        String savedToken = preferences.getString(PREF_BAS_TOKEN, null);
        BasToken result = null;
        if (savedToken != null) {
            try {
                // Malformed JSON is logged and treated as no token, which DataManager.isAuthorized
                // then reports as not authorized.
                result = gson.fromJson(savedToken, BasToken.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "loadBasToken() failed; e = ", e);
            }
        }
        return result;
    }


    public void save(AccountIdMessage accountIdData) {
        if (accountIdData != null) {
            preferences
                    .edit()
                    .putString(PREF_ACCOUNT_ID, gson.toJson(accountIdData))
                    .commit();
        }
    }

    public AccountIdMessage loadAccountIdData() {
        String accountIdData = preferences.getString(PREF_ACCOUNT_ID, null);
        AccountIdMessage result = null;
        if (accountIdData != null) {
            try {
                result = gson.fromJson(accountIdData, AccountIdMessage.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "loadAccountIdData() failed; e = ", e);
            }
        }
        return result;
    }

    /**
     * Clears all saved credentials (including tokens and user info).
     */
    public void clearUserData() {
        // Removes the token and account id in one commit. The license server URL is kept.
        preferences
                .edit()
                .remove(PREF_BAS_TOKEN)
                .remove(PREF_ACCOUNT_ID)
                .commit();
    }

    public void saveLicenseServerUrl(String data) {
        // Stored as a raw string rather than JSON and returned unchanged by loadLicenseServerUrl.
        preferences
                .edit()
                .putString(PREF_LICENSE_SERVER_URL, data)
                .commit();
    }

    public String loadLicenseServerUrl() {
        return preferences.getString(PREF_LICENSE_SERVER_URL, null);
    }


    /**
     * Simple encryption provider for small data.
     */
    public static class CryptProvider {
        private static final String TAG = SecureStorage.class.getName() + "$CryptProvider";
        private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
        private static final String TEXT_ENCODING = "UTF-8";
        private static final int OUTPUT_KEY_LENGTH = 256;

        // AES key
        private byte[] key;

        /**
         * If SHA-256 is unavailable the key stays null, and encode and decode then return their
         * input unchanged.
         */
        public CryptProvider(Context context) {
            try {
                SecretKey secretKey = generateKey(buildKey(context));
                key = secretKey.getEncoded();
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "CryptProvider() failed; e = ", e);
                key = null;
            }
        }

        /**
         * Appends 15 characters to the device identifier: the fixed prefix, then one digit per
         * Build field, each digit being that field's length mod 10. The % binds tighter than +, so
         * a MODEL of 12 characters adds the digit 2. The whole string is then reduced to a
         * 32-character hex MD5 digest.
         */
        public static String buildKey(Context context) {
            String result = AndroidDeviceIdentifier.getUniqueDeviceIdentifier(context);
            String keyAppender = "35"
                    + Build.BOARD.length() % 10
                    + Build.BRAND.length() % 10
                    + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10
                    + Build.DISPLAY.length() % 10
                    + Build.HOST.length() % 10
                    + Build.ID.length() % 10
                    + Build.MANUFACTURER.length() % 10
                    + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10
                    + Build.TAGS.length() % 10
                    + Build.TYPE.length() % 10
                    + Build.USER.length() % 10;
            result = result + keyAppender;
            return HashProvider.md5(result);
        }

        /**
         * The derived string is hashed with SHA-256 to give the 256-bit AES key.
         */
        private SecretKey generateKey(String dataToKey) throws NoSuchAlgorithmException {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = digest.digest(dataToKey.getBytes());
            // SHA-256 yields 32 bytes and 256 / 8 is 32, so the whole digest becomes the key.
            return new SecretKeySpec(keyBytes, 0, OUTPUT_KEY_LENGTH / 8, "AES");
        }

        /**
         * Returns the input unchanged when it is null, when the key is null, or when encryption
         * throws. Otherwise it returns Base64 with no padding or line breaks.
         */
        public final String encode(final String raw) {

            String encrypted = raw;
            if (raw != null && key != null) {
                try {
                    byte[] src;
                    try {
                        src = raw.getBytes(TEXT_ENCODING);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "encode() failed; e = ", e);
                        src = raw.getBytes();
                    }
                    byte[] data = encrypt(key, src);
                    // Example: a 5-byte input pads to one 16-byte block, giving 16 IV bytes plus
                    // 16 cipher bytes, which encode to 43 characters without padding.
                    encrypted = Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, "encode() failed; e = ", e);
                }
            }
            return encrypted;
        }

        /**
         * Works like encode in reverse. A null input, a null key, malformed Base64 or a failed
         * decryption (for example a wrong key or bad padding) returns the given string as it is.
         */
        public final String decode(final String encrypted) {

            String raw = encrypted;
            if (encrypted != null && key != null) {
                try {
                    byte[] src = Base64.decode(encrypted, Base64.NO_PADDING | Base64.NO_WRAP);
                    byte[] data = decrypt(key, src);
                    try {
                        raw = new String(data, TEXT_ENCODING);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "decode() failed; e = ", e);
                        raw = new String(data);
                    }
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    Log.e(TAG, "decode() failed; e = ", e);
                }
            }
            return raw;
        }

        private Cipher initCipher(byte[] keyBytes, int opMode) throws GeneralSecurityException {
            final SecretKeySpec key = new SecretKeySpec(keyBytes, ALGORITHM);
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            // Initialising for encryption without an IV makes the cipher generate a random one,
            // which encrypt then reads with getIV.
            cipher.init(opMode, key);
            return cipher;
        }

        private byte[] encrypt(byte[] keyBytes, byte[] clear) throws GeneralSecurityException {
            final Cipher cipher = initCipher(keyBytes, Cipher.ENCRYPT_MODE);
            final byte[] iv = cipher.getIV();
            final byte[] body = cipher.doFinal(clear);
            // The output is the IV followed by the ciphertext, which is the layout decrypt
            // expects.
            final byte[] result = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(body, 0, result, iv.length, body.length);
            return result;
        }

        private byte[] decrypt(byte[] keyBytes, byte[] encrypted) throws GeneralSecurityException {
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            // The AES block size is 16 bytes, so the first 16 bytes are used as the IV and the
            // rest as ciphertext. Input shorter than that throws IllegalArgumentException, which
            // decode catches.
            final int ivLength = cipher.getBlockSize();
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, ALGORITHM),
                    new IvParameterSpec(encrypted, 0, ivLength));
            return cipher.doFinal(encrypted, ivLength, encrypted.length - ivLength);
        }
    }

    public static final class HashProvider {
        private static final String TAG = SecureStorage.class.getName() + "$HashProvider";

        private HashProvider() {
            throw new IllegalAccessError("Utility class");
        }

        /**
         * MessageDigest looks up algorithm names case-insensitively, so md5 resolves to MD5. The
         * result is null if the algorithm is unavailable.
         */
        public static String md5(String source) {
            return calculateHash(source, "md5");
        }

        private static String calculateHash(String source, String hashAlgorithm) {
            String result = null;
            try {

                MessageDigest hash = MessageDigest.getInstance(hashAlgorithm);
                hash.reset();
                // getBytes uses the platform default charset, so non-ASCII input can produce
                // different digests on platforms with different default charsets.
                hash.update(source.getBytes());
                result = convertToHex(hash.digest());
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "calculateHash() failed; e = ", e);
            }
            return result;
        }

        private static String convertToHex(byte[] data) {
            int size = data.length;
            // Each byte becomes two hex characters, so the capacity is doubled.
            StringBuilder buffer = new StringBuilder(size << 1);
            int bite;
            for (int i = 0; i < size; ++i) {
                bite = data[i];
                // bite holds the sign-extended byte, and the masks keep only its low eight bits.
                // For example, byte 0xAB, read as -85, gives nibbles 10 and 11 and appends ab.
                buffer.append(Character.forDigit((bite & 0xF0) >> 4, 16));
                buffer.append(Character.forDigit(bite & 0x0F, 16));
            }
            return buffer.toString();
        }
    }

}
