/*
 * Keeps the app's one-time-password state: four encrypted records, Data1 to Data4, read and
 * written through AppData, plus session values for PIN, PUK, base key and login mode held in
 * static fields. init must run before the record, key and preference methods, since they use
 * appData, otpKeys and cipher without a null check. createStoreData builds all four records. The
 * PIN and PUK methods re-key Data2 and Data3 and keep retry counts in Data1. getOTP opens the base
 * key, advances the value stored in Data4 and turns the cipher output into eight digits, while the
 * remaining methods are hex, hashing, preference, clipboard and device helpers.
 */
package de.meldalio.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

public class Util {

    /**
     * Created once by init and mutated there. It supplies the 3DES keys that record keys are
     * derived from, generates base keys, and remembers the OTP key and init value last set by
     * createEncData4 for createTransportMessage.
     */
    private static OTPKeys otpKeys;
    /**
     * Performs every encrypt, decrypt and SHA-256 call in this class; it is null until init runs.
     */
    private static OTPCipher cipher;
    /**
     * Holds the encrypted records in memory through its setData methods and does the file and
     * preference access. It is null until init, so each wrapper below throws NullPointerException
     * if init was skipped.
     */
    private static AppData appData;

    /**
     * PIN entered in this session. setNewPIN and getOTP use it to open Data2, and when it is null
     * or empty they fall back to the PUK in sCurrentPUK.
     */
    private static String sCurrentPIN;
    /**
     * Session PUK, used to open Data3 when no PIN is set; setNewPIN and setNewPUK rely on it in
     * that case.
     */
    private static String sCurrentPUK;
    /**
     * Base key kept for fingerprint login. getOTP reads it instead of decrypting Data2 or Data3,
     * and only while loginMode is FINGERPRINT.
     */
    private static byte[] bCurrentBaseKey;
    private static String tokenNo;
    /**
     * Starts as PASSWORD, so getOTP needs sCurrentPIN or sCurrentPUK until setLoginMode switches
     * to FINGERPRINT.
     */
    private static LoginMode loginMode = LoginMode.PASSWORD;

    public enum LoginMode {
        PASSWORD,
        FINGERPRINT
    }

    /**
     * Indexed by a nibble value, so asHex output is lower case; asBytes still accepts it because
     * it upper-cases before parsing.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Creates each shared object only while it is still null, so repeated calls keep the existing
     * instances. mutate runs once, right after the OTPKeys instance is created.
     */
    public static void init(@NonNull final Context context) {
        if (appData == null) {
            appData = new AppData(context);
        }
        if (otpKeys == null) {
            otpKeys = new OTPKeys();
            otpKeys.mutate();
        }
        if (cipher == null) {
            cipher = new OTPCipher();
        }
    }

    /**
     * Give other classes in this package access to the shared instances; each getter returns null
     * until init has run.
     */
    protected static AppData getAppData() {
        return appData;
    }

    protected static OTPKeys getOtpKeys() {
        return otpKeys;
    }

    protected static OTPCipher getCipher() {
        return cipher;
    }

    public static void setCurrentPIN(final String sCurrentPIN) {
        Util.sCurrentPIN = sCurrentPIN;
    }

    public static String getCurrentPIN() {
        return sCurrentPIN;
    }

    public static String getCurrentPUK() {
        return sCurrentPUK;
    }

    public static void setCurrentPUK(final String sCurrentPUK) {
        Util.sCurrentPUK = sCurrentPUK;
    }

    public static void setLoginMode(final LoginMode loginMode) {
        Util.loginMode = loginMode;
    }

    /**
     * Only getOTP in FINGERPRINT mode reads this value; the array reference is stored as passed.
     */
    public static void setbCurrentBaseKey(final byte[] bCurrentBaseKey) {
        Util.bCurrentBaseKey = bCurrentBaseKey;
    }

    public static void setTokenNo(final String tokenNo) {
        Util.tokenNo = tokenNo;
    }

    public static String getTokenNo() {
        return tokenNo;
    }

    public static boolean existsData(final Context context) throws IOException {
        return appData.existsData(context);
    }

    public static boolean existsData5(final Context context) {
        return appData.existsData5(context);
    }

    public static void saveData(final Context context) throws IOException {
        appData.saveData(context);
    }

    public static void saveData5(final Context context, final byte[] enc5) throws IOException {
        appData.saveData5(context, enc5);
    }

    public static boolean deleteData5(final Context context) {
        return appData.deleteData5(context);
    }

    public static void deleteData(final Context context) {
        appData.deleteData(context);
    }

    public static void saveFile(final Context context, final DataType type, final byte[] encData) throws IOException {
        appData.writeFile(context, type, encData);
    }

    public static byte[] readFile(final Context context, final DataType type) throws IOException {
        return appData.readFile(context, type);
    }

    public static String loadAGB(final Context context, final Locale locale) throws IOException {
        return appData.loadAGB(context, locale);
    }

    public static SharedPreferences getSharedPreferences() {
        return  appData.getSharedPreferences();
    }

    /**
     * The preference helpers store under key.getValue(), so two PrefKey constants that share a
     * value would share one entry.
     */
    public static void putBoolean(final PrefKey key, final boolean value) {
        appData.putBoolean(key.getValue(), value);
    }

    public static void putString(final PrefKey key, final String value) {
        appData.putString(key.getValue(), value);
    }

    public static void putInt(final PrefKey key, final int value) {
        appData.putInt(key.getValue(), value);
    }

    public static boolean getBoolean(final PrefKey key, final boolean defaultValue) {
        return  appData.getBoolean(key.getValue(), defaultValue);
    }

    public static String getString(final PrefKey key, final String defaultValue) {
        return appData.getString(key.getValue(), defaultValue);
    }

    public static int getInt(final PrefKey key, final int defaultValue) {
        return appData.getInt(key.getValue(), defaultValue);
    }

    public static void deleteSettings() {
        appData.deleteSettings();
    }

    /**
     * Expects a decrypted Data2 or Data3 record of AppData.DATA_LENGTH bytes. Bytes 14 and 15 must
     * hold the indicator 0x1d, 0x96, or checkIndicator throws DataException. The base key is the
     * 24 bytes at offsets 16 to 39.
     */
    public static byte[] getBaseKey(final byte[] initKey) throws DataException {

        if (initKey == null) {
            throw new NullPointerException("data cannot be null");
        }

        if (initKey.length != AppData.DATA_LENGTH) {
            throw new DataException("initKey length must be 40");
        }

        checkIndicator(initKey, 14, 15, "E7.1");
        byte[] bKey = Arrays.copyOfRange(initKey, 16, 40);

        if (bKey.length != 24) {
            throw new DataException("Wrong bKey length.");
        }

        return bKey;
    }

    /**
     * Derives a 24-byte 3DES key by hashing initKey followed by appendData with SHA-256 and
     * keeping the first 24 of the 32 hash bytes. Example: a 24-byte key plus a 16-byte app id
     * gives 40 input bytes, and a 4-digit PIN run through asBytesForPass gives 28. initKey must be
     * exactly 24 bytes and appendData at least 4 bytes, so a PIN shorter than four characters
     * fails here with DataException.
     */
    public static byte[] getDataKey(final byte[] initKey, final byte[] appendData) throws DataException, NoSuchAlgorithmException {

        if (initKey == null) {
            throw new NullPointerException("initKey cannot be null");
        }

        if (initKey.length != 24) {
            throw new DataException("initKey invalid length, " + initKey.length + " < 24");
        }

        if (appendData == null) {
            throw new NullPointerException("appendData cannot be null");
        }

        if (appendData.length < 4) {
            throw new DataException("appendData invalid length, " + appendData.length + " < 4");
        }

        final byte[] data = new byte[initKey.length + appendData.length];
        System.arraycopy(initKey, 0, data, 0, initKey.length);
        System.arraycopy(appendData, 0, data, initKey.length, appendData.length);
        final byte[] sha256Hash = getSHA256Hash(data);

        if (sha256Hash.length < 24) {
            throw new DataException("Generated key invalid length, " + sha256Hash.length + " < 24");
        }

        return Arrays.copyOfRange(sha256Hash, 0, 24);
    }

    // Einzelwerte aus dem 40Bytes TripleDes Daten extrahieren

    private static byte[] getInitValue(final byte[] data) {
        // Bytes 8 bis 15
        if (data == null) {
            throw new NullPointerException("data cannot be null");
        }
        // Offsets 8 to 15 of a decrypted Data4 record: the eight bytes that getOTP encrypts and
        // then replaces.
        return Arrays.copyOfRange(data, 8, 16);
    }

    private static byte[] getOTPKey(final byte[] data) {
        // in den letzten 24 stellen
        if (data == null) {
            throw new NullPointerException("data cannot be null");
        }
        // Offsets 16 to 39 of a decrypted Data4 record: the 24-byte 3DES key that createEncData4
        // wrote there.
        return Arrays.copyOfRange(data, 16, 40);
    }

    /**
     * Decrypts Data1, whose key comes from the Fbz key and the app id, so no PIN is needed. It
     * checks the indicator at 32 and 33 and returns byte 34, the PIN count, which starts at 3. The
     * byte is signed, so a stored value above 127 comes back negative. Read, decrypt and cipher
     * errors all surface as DataException carrying only the message.
     */
    public static int getPINFbz(final Context context) throws DataException {

        try {

            final byte[] encData1 = readFile(context, DataType.Data1);
            if (encData1 == null) {
                throw new DataException("read data(E1)");
            }
            byte[] data1 = decodeData1(encData1);
            checkIndicator(data1, 32, 33, "E1.1") ;
            return data1[34];

        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Read-modify-write of Data1. The count goes into byte 34 as its low 8 bits, so 259 is stored
     * as 3. The whole record, with its random filler unchanged, is re-encrypted, kept in appData
     * and written to the file.
     */
    public static void setPINFbz(final Context context, final int pinFbz) throws DataException {

        try {
            final byte[] encData1 = readFile(context, DataType.Data1);

            if (encData1 == null) {
                throw new DataException("data1 error(null)");
            }

            byte[] data1 = decodeData1(encData1);
            checkIndicator(data1, 32, 33, "E2.2") ;
            data1[34] = (byte) pinFbz;
            final byte[] encData = encodeData1(data1);
            appData.setData1(encData);
            appData.writeFile(context, DataType.Data1, encData);

        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Tests a candidate PIN by deriving the Data2 key from it and decrypting. The PIN is accepted
     * only if the result has DATA_LENGTH bytes and carries the indicator at 14 and 15. A missing
     * Data2 or a null decrypt result gives false, while an OTPException from the cipher becomes
     * DataException instead of false. The PIN count in Data1 is not changed here.
     */
    public static boolean isPINValid(final Context context, final String PIN) throws DataException {

        try {

            final byte[] data2Enc = readFile(context, DataType.Data2);
            if (data2Enc == null) {
                return false;
            }

            final byte[] data2Dec = decodeData2(data2Enc, PIN);

            if (data2Dec == null) {
                return false;
            }

            if (data2Dec.length != AppData.DATA_LENGTH) {
                return false;
            }

            return !(data2Dec[14] != 0x1d || data2Dec[15] != (byte)0x96);

        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Re-keys Data2 to a new PIN. The plaintext comes from the session PIN or, when no PIN is set,
     * is built around the base key that the session PUK opens in Data3. The method then resets the
     * PIN count and the session PIN and writes Data2.
     */
    public static void setNewPIN(final Context context, final String PIN) throws DataException {

        try {
            final byte[] encData2 = readFile(context, DataType.Data2);
            byte[] encData;

            if (encData2 == null) {
                throw new DataException("data2 error(null)");
            }

            // With the old PIN known, the existing plaintext is only re-encrypted under the new
            // PIN, so the filler bytes and the base key stay as they were.
            if (!isNullOrEmpty(sCurrentPIN)) {
                final byte[] decData2 = decodeData2(encData2,sCurrentPIN);
                checkIndicator(decData2, 14, 15, "E3.1");
                encData = encodeData2(decData2, PIN);
                appData.setData2(encData);
            } else {
                // ohne aktuelle PIN wird der Basisschlüssel über die PUK aus Data3 geholt
                final byte[] encData3 = readFile(context, DataType.Data3);
                if (encData3 == null) {
                    throw new DataException("data3 error(null)");
                }
                // sCurrentPUK must hold the right PUK here. A null PUK throws NullPointerException
                // in asBytesForPass, and an empty one fails the four-byte minimum in getDataKey.
                final byte[] decData3 = decodeData3(encData3, sCurrentPUK);
                checkIndicator(decData3, 14, 15, "E3.2");
                // The new Data2 wraps the base key taken from Data3 with fresh random filler.
                // Data4 is keyed by that base key, so it stays readable.
                encData = createEncData2(PIN, getBaseKey(decData3));
                appData.setData2(encData);
            }

            // The PIN count is reset to 3 and sCurrentPIN updated before Data2 is written, so a
            // failing write surfaces as DataException after both have already changed.
            setPINFbz(context, 3);
            sCurrentPIN = PIN;
            appData.writeFile(context, DataType.Data2, encData);

        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Same path as getPINFbz, but returns byte 35, the PUK count, which starts at 10.
     */
    public static int getPUKFbz(final Context context) throws DataException {

        try {

            final byte[] encData1 = readFile(context, DataType.Data1);

            if (encData1 == null) {
                throw new DataException("data1 error(null)");
            }

            byte[] data1 = decodeData1(encData1);
            checkIndicator(data1, 32, 33, "E4.1");
            return data1[35];

        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Writes the PUK count to byte 35. Storing 10, the start value, also puts the PIN count back
     * to 3, which is how setNewPUK restores both counts. A missing Data1 surfaces as
     * NullPointerException, not DataException.
     */
    public static void setPUKFbz(final Context context, final int pukFbz) throws DataException {

        try {

            final byte[] encData1 = readFile(context, DataType.Data1);

            if (encData1 == null) {
                throw new NullPointerException("data1 error(null)");
            }

            byte[] data1 = decodeData1(encData1);
            checkIndicator(data1, 32, 33, "E5.1");
            data1[35] = (byte) pukFbz;

            if (pukFbz == 10) {
                data1[34] = 3;
            }

            final byte[] encData = encodeData1(data1);
            appData.setData1(encData);
            appData.writeFile(context, DataType.Data1, encData);

        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Same test as isPINValid, applied to Data3 with the candidate PUK.
     */
    public static boolean isPUKValid(final Context context, final String PUK) throws DataException {

        try {

            final byte[] data3Enc = readFile(context, DataType.Data3);
            if (data3Enc == null) {
                return false;
            }
            final byte [] data3Dec = decodeData3(data3Enc, PUK);
            if (data3Dec == null) {
                return false;
            }

            if (data3Dec.length != AppData.DATA_LENGTH) {
                return false;
            }

            return !(data3Dec[14] != 0x1d || data3Dec[15] != (byte)0x96);

        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Mirror of setNewPIN for Data3. When sCurrentPUK is set, it re-encrypts the existing
     * plaintext under the new PUK; otherwise it rebuilds Data3 around the base key that
     * sCurrentPIN opens in Data2. setPUKFbz(10) resets both counts before Data3 is written.
     */
    public static void setNewPUK(final Context context, final String puk) throws DataException {
        byte[] encData;

        try {
            final byte[] encData3 = readFile(context, DataType.Data3);

            if (encData3 == null) {
                throw new DataException("data3 error(null)");
            }

            if (!isNullOrEmpty(sCurrentPUK)) {
                final byte[] decData3 = decodeData3(encData3,sCurrentPUK);
                checkIndicator(decData3, 14, 15, "E6.1");
                encData = encodeData3(decData3, puk);
                appData.setData3(encData);
            } else {
                // ohne aktuelle PUK wird der Basisschlüssel über die PIN aus Data2 geholt
                final byte[] encData2 = readFile(context, DataType.Data2);
                if (encData2 == null) {
                    throw new DataException("data2 error(null)");
                }
                // Relies on sCurrentPIN being set; with neither a PIN nor a PUK in the session,
                // the key derivation fails.
                final byte[] decData2 = decodeData2(encData2,sCurrentPIN);
                checkIndicator(decData2, 14, 15, "E6.2");
                encData = createEncData3(puk, getBaseKey(decData2));
                appData.setData3(encData);
            }

            setPUKFbz(context, 10);
            sCurrentPUK = puk;
            appData.writeFile(context, DataType.Data3, encData);

        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Returns the whole decrypted Data2 after the indicator check, filler included, not just the
     * base key. The base key sits at offsets 16 to 39, where getBaseKey can extract it.
     */
    public static byte[] getFPData(final Context context, final String PIN) throws DataException {

        try {
            final byte[] encData2 = readFile(context, DataType.Data2);

            if (encData2 == null) {
                throw new DataException("data2 error(null)");
            }

            final byte[] data2 = decodeData2(encData2, PIN);
            checkIndicator(data2, 14, 15, "E7.1");
            return data2;
        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Returns the stored file-5 bytes without decrypting them, and only if their length is a
     * multiple of 16. For example, 48 bytes pass and 40 bytes fail with DataException. A missing
     * file throws NullPointerException.
     */
    public static byte[] loadFPData(final Context context) throws DataException {
        try {
            final byte[] encData5 = appData.readFile5(context);

            if (encData5 == null) {
                throw  new NullPointerException("encData5 error(null)");
            }

            if (encData5.length % 16 != 0) {
                throw new DataException("encData5 wrong format.");
            }
            return encData5;

        } catch (IOException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * The Data1 key comes from the Fbz key and the app id, the Data2 and Data3 keys from the
     * AppKey and the PIN or PUK, and the Data4 key from the base key and the app id. All four
     * records use 3DES in CBC mode with a key from getDataKey.
     */
    private static byte[] decodeData1(final byte[] data) throws DataException, NoSuchAlgorithmException, OTPException {

        if (data == null) {
            throw new DataException("data1 cannot be null");
        }

        final byte[] dataKey = getDataKey(otpKeys.getFbzKey3DES(), getAppId());
        return cipher.decrypt(dataKey, data, Algorithm.DESedeWithCBC);
    }

    /**
     * Data2 and Data3 derive their keys the same way, so one secret gives the same key whether it
     * is typed as the PIN or as the PUK; only the stored record differs.
     */
    private static byte[] decodeData2(final byte[] data, final String PIN) throws DataException, NoSuchAlgorithmException, OTPException {

        if (data == null) {
            throw new DataException("data2 cannot be null");
        }

        final byte[] dataKey = getDataKey(otpKeys.getAppKey3DES(), asBytesForPass(PIN));
        return cipher.decrypt(dataKey, data, Algorithm.DESedeWithCBC);
    }

    private static byte[] decodeData3(final byte[] data, final String PUK) throws DataException, NoSuchAlgorithmException, OTPException {

        if (data == null) {
            throw new DataException("data3 cannot be null");
        }

        final byte[] dataKey = getDataKey(otpKeys.getAppKey3DES(), asBytesForPass(PUK));
        return cipher.decrypt(dataKey, data, Algorithm.DESedeWithCBC);
    }

    /**
     * bKey is the base key from Data2, Data3 or the fingerprint session. A wrong base key yields a
     * wrong data key, which getOTP detects through the indicator at 6 and 7.
     */
    private static byte[] decodeData4(final byte[] data, final byte[] bKey) throws DataException, NoSuchAlgorithmException, OTPException {

        if (data == null) {
            throw new DataException("data4 cannot be null");
        }

        final byte[] dataKey = getDataKey(bKey, getAppId());
        return cipher.decrypt(dataKey, data, Algorithm.DESedeWithCBC);
    }

    /**
     * Each encodeData method derives its key exactly like the matching decodeData method, so a
     * record written here decodes only with the same app id and the same PIN or PUK.
     */
    private static byte[] encodeData1(final byte[] data) throws DataException, NoSuchAlgorithmException, OTPException {

        if (data == null) {
            throw new DataException("data1 cannot be null");
        }

        final byte[] dataKey = getDataKey(otpKeys.getFbzKey3DES(), getAppId());
        return cipher.encrypt(dataKey, data, Algorithm.DESedeWithCBC);
    }

    private static byte[] encodeData2(final byte[] data, final String PIN) throws DataException, NoSuchAlgorithmException, OTPException {

        if (data == null) {
            throw new DataException("data2 cannot be null");
        }

        final byte[] dataKey = getDataKey(otpKeys.getAppKey3DES(), asBytesForPass(PIN));
        return cipher.encrypt(dataKey, data, Algorithm.DESedeWithCBC);
    }

    private static byte[] encodeData3(final byte[] data, final String PUK) throws DataException, NoSuchAlgorithmException, OTPException {

        if (data == null) {
            throw new DataException("data3 cannot be null");
        }

        final byte[] dataKey = getDataKey(otpKeys.getAppKey3DES(), asBytesForPass(PUK));
        return cipher.encrypt(dataKey, data, Algorithm.DESedeWithCBC);
    }

    /**
     * Produces an eight-digit code and advances the stored Data4 state. In PASSWORD mode the base
     * key comes from Data2 through sCurrentPIN, or else from Data3 through sCurrentPUK; in
     * FINGERPRINT mode it comes from bCurrentBaseKey. The 8-byte value at Data4 offsets 8 to 15 is
     * encrypted with 3DES-ECB under the OTP key at 16 to 39. That output replaces the value in
     * Data4 before the record is re-encrypted and saved, so the next call starts from it.
     */
    public static String getOTP(final Context context, final String challengeCode) throws OTPException, DataException {

        byte[]data2 = null;
        byte[]data3 = null;
        byte[]bKey = null;
        final StringBuilder sb = new StringBuilder();

        try {
            final  byte[] AppKey = otpKeys.getAppKey3DES();
            if (loginMode == LoginMode.PASSWORD) {
                // A set PIN takes priority; the PUK is used only when the PIN is null or empty.
                if (!isNullOrEmpty(sCurrentPIN)) {
                    final byte[] dataKey = getDataKey(AppKey, asBytesForPass(sCurrentPIN));
                    byte[] data2Enc = readFile(context, DataType.Data2);
                    if (dataKey != null && data2Enc != null) {
                        data2 = cipher.decrypt(dataKey, data2Enc, Algorithm.DESedeWithCBC);
                    }
                } else {
                    if (isNullOrEmpty(sCurrentPIN) && !isNullOrEmpty(sCurrentPUK)) {
                        final byte[] dataKey = getDataKey(AppKey, asBytesForPass(sCurrentPUK));
                        final byte[] data3Enc = readFile(context, DataType.Data3);
                        if (dataKey != null && data3Enc != null) {
                            data3 = cipher.decrypt(dataKey, data3Enc, Algorithm.DESedeWithCBC);
                        }
                    }else {
                        throw new OTPException("Fehler bei der OTP Generierung(0)");
                    }
                }

                if (data2 != null) {
                    bKey = getBaseKey(data2);
                } else if (data3 != null) {
                    bKey = getBaseKey(data3);
                } else {
                    throw new OTPException("Fehler bei der OTP Generierung(1)");
                }
            } else {
                // Wir sind mit Touch Id angemeldet und haben den Base Key schon in der Variable bCurrentBaseKey drin.
                bKey = bCurrentBaseKey;
            }

            if (bKey == null) {
                throw new OTPException("Fehler bei der OTP Generierung(2)");
            }

            final byte[] enc4 = readFile(context, DataType.Data4);

            if (enc4 == null) {
                throw new OTPException("Fehler bei der OTP Generierung(3)");
            }

            final byte[] dec4 = decodeData4(enc4, bKey);

            if (dec4 == null) {
                throw new OTPException("Fehler bei der OTP Generierung(4)");
            }

            // In Data4 the indicator sits at offsets 6 and 7, so a wrong base key stops here with
            // DataException before any state is changed.
            checkIndicator(dec4, 6, 7, "E8.1");

            final byte[] initValue = getInitValue(dec4);
            final byte[] otpKey = getOTPKey(dec4);

            // verschlüsselung mit otpKey und initValue
            byte[] encData = cipher.encryptOTP(otpKey, initValue, Algorithm.DESedeWithECB);

            if (encData.length != 8) {
                throw new OTPException("Fehler bei der OTP Generierung(7)");
            }

            // der initValue in dec4 wird mit den 8 Bytes von encData überschrieben

            System.arraycopy(encData, 0, dec4, 8, encData.length);

            // The updated record is re-encrypted under the same base key and app id and saved to
            // appData and to the file before the challenge step. The stored state therefore
            // advances whether or not a challenge code is given.
            final byte[] dataKey = getDataKey(bKey, getAppId());
            final byte [] enc = cipher.encrypt(dataKey, dec4, Algorithm.DESedeWithCBC);
            //Die dec= 40 bytes.
            appData.setData4(enc);
            appData.writeFile(context, DataType.Data4, enc);
            //Ist ein Challenge-Code übergeben, dann wird zum zweiten mal verschlüsselt
            if (!isNullOrEmpty(challengeCode)) {
                // The 8 bytes from the first step act as the single-DES key and the zero-padded
                // challenge as the data, following the key-then-data order of the first encryptOTP
                // call.
                final byte[] challengeCodeBytes = getChallenge(challengeCode);
                encData = cipher.encryptOTP(encData, challengeCodeBytes, Algorithm.DESWithECB);

                if (encData.length != 8) {
                    throw new OTPException("Fehler bei der OTP Generierung(8)");
                }

            }

            // Each of the 8 bytes is read unsigned and reduced mod 10 to one digit. For example,
            // 0xF3 (243) gives 3 and 0x07 gives 7, so the result always has exactly 8 digits,
            // leading zeros included.
            for (int i = 0; i < 8; i++) {
                int x = encData[i] & 0xff;
                x %= 10;
                sb.append(String.valueOf(x));
            }

        } catch  (NoSuchAlgorithmException | IOException e) {
            throw new OTPException(e.getMessage());
        }

        return sb.toString();
    }

    /**
     * Packs the OTP key and init value held in otpKeys into a 40-byte block, encrypts it with the
     * transport key using 3DES-ECB and returns the result as lower-case hex. It returns an empty
     * string if encryption yields null. The values are those from the last createEncData4 call, so
     * this belongs after createStoreData.
     */
    public static String createTransportMessage() throws OTPException {
        String sResult = "";
        // 40 bytes
        final byte[] btBuffer = new byte[40];
        // Layout: byte 0 is parity, byte 1 is fixed at 0xff, bytes 2 to 7 are random, bytes 8 to
        // 31 hold the 24-byte OTP key, and the init value starts at byte 32.
        btBuffer[1] = (byte) 0xff;

        // 6 bytes
        final byte[] initValue = new byte[6];
        randomBytes(initValue);
        // reinschreiben
        System.arraycopy(initValue, 0, btBuffer, 2, initValue.length);
        // 24 bytes

        final byte[] otpKey = otpKeys.getOtpKey3DES();
        // reinschreiben
        System.arraycopy(otpKey, 0, btBuffer, 8, otpKey.length);

        final byte[] initValueTan = otpKeys.getInitValue();
        // reinschreiben
        System.arraycopy(initValueTan, 0, btBuffer, 32, initValueTan.length);

        // gerade Parität
        for (int i = 1; i < btBuffer.length; i++) {
            // Byte 0 starts at 0 and collects the XOR of bytes 1 to 39, so the XOR over all 40
            // bytes is 0. Example: if byte 1 (0xff) were the only nonzero byte, byte 0 would
            // become 0xff.
            btBuffer[0] ^= btBuffer[i];
        }

        byte[] data = cipher.encrypt(otpKeys.getTransportKey3DES(),btBuffer, Algorithm.DESedeWithECB);

        if (data != null) {
            sResult = asHex(data);
        }

        return sResult;
    }

    /**
     * Joins the URL-encoded app id, OS version, digipass version and token id with # and wraps
     * them in !%%!= and =!%%!; each %%%% in the format prints two percent signs. It returns the
     * SHA-256 of that text in hex, or the raw text if sha256 returns null. getBytes uses the
     * platform default charset.
     */
    public static String createTransportMessageForUpdate(final String mobileApplikationId,
                                                         final String mobileOSVersion,
                                                         final String digipassVersion,
                                                         final String tokenId) throws OTPException {
        String ret;
        String rawMessage;
        String sTmp;

        try {
            sTmp = URLEncoder.encode(mobileApplikationId, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            throw new OTPException(e);
        }

        rawMessage = String.format("!%%%%!=%s#%s#%s#%s=!%%%%!", sTmp, mobileOSVersion, digipassVersion, tokenId);

        byte[] data = cipher.sha256(rawMessage.getBytes());

        if (data != null) {
            ret = asHex(data);
        } else {
            ret = rawMessage;
        }

        return ret;
    }

    /**
     * Builds all four records and sets the session PIN and PUK. Data1 gets counts 3 and 10, Data2
     * and Data3 each hold a base key, and Data4 is keyed by that base key. The records only go to
     * the appData setters; nothing here writes a file. Data2 and Data3 each call
     * generateBaseKey3DES, so the equality check passes only if it returns the same key both
     * times; otherwise OTPException is thrown and Data4 is not built.
     */
    public static void createStoreData(final Context context, final String PIN, final String PUK) throws NoSuchAlgorithmException, OTPException, DataException {

        appData.setData1(createEncData1());
        appData.setData2(createEncData2(PIN));
        sCurrentPIN = PIN;
        appData.setData3(createEncData3(PUK));
        sCurrentPUK = PUK;

        // Decrypting the just-built records with the same PIN and PUK confirms that both
        // round-trip, and yields the key that Data4 is derived from.
        final byte[] pinKey = getBaseKey(decodeData2(appData.getData2(), PIN));
        final byte[] pukKey = getBaseKey(decodeData3(appData.getData3(), PUK));

        if (pinKey == null) {
            deleteData(context);
        }

        if (pukKey == null) {
            deleteData(context);
        }

        if (!equalsArrays(pinKey, pukKey)) {
            throw new OTPException("Data3 Generierung(pinKey<>pukKey)");
        }

        appData.setData4(createEncData4(pinKey));
    }

    /**
     * Layout: bytes 0 to 31 are random, 32 and 33 hold the indicator, 34 the PIN count 3, 35 the
     * PUK count 10, and bytes 36 to 39 are random.
     */
    private static byte[] createEncData1() throws OTPException, NoSuchAlgorithmException, DataException {

        final byte[] dataKey = getDataKey(otpKeys.getFbzKey3DES(), getAppId());

        final byte[] btBuffer = new byte[AppData.DATA_LENGTH];

        // 32 hintergrund Bytes
        final byte[] buffer0 = new byte[32];
        randomBytes(buffer0);
        // reinschreiben
        System.arraycopy(buffer0, 0, btBuffer, 0, buffer0.length);

        btBuffer[32] = 0x1d;
        btBuffer[33] = (byte)0x96;

        // erlaubter Anzahl für die Eingabe der PIN
        btBuffer[34] = 0x03;

        // erlaubter Anzahl für die Eingabe der PUK
        btBuffer[35] = 0x0a;

        // 4 bytes
        final byte [] tmpBuffer = new byte[4];
        randomBytes(tmpBuffer);
        // reinschreiben
        System.arraycopy(tmpBuffer, 0, btBuffer, 36, tmpBuffer.length);

        // Verschlüsselung
        // Wichtig ist der Key zu erstellen
        return cipher.encrypt(dataKey, btBuffer, Algorithm.DESedeWithCBC);
    }

    /**
     * Same layout as above, with caller-chosen counts instead of 3 and 10; values above 127 are
     * stored as negative bytes.
     */
    protected static byte[] createEncData1(final byte pinAnzahl, final byte pukAnzahl) throws OTPException, NoSuchAlgorithmException, DataException  {

        final byte[] dataKey = getDataKey(otpKeys.getFbzKey3DES(), getAppId());

        final byte[] btBuffer = new byte[AppData.DATA_LENGTH];

        // 32 hintergrund Bytes
        final byte[] buffer0 = new byte[32];
        randomBytes(buffer0);
        // reinschreiben
        System.arraycopy(buffer0, 0, btBuffer, 0, buffer0.length);

        btBuffer[32] = 0x1d;
        btBuffer[33] = (byte)0x96;

        // erlaubter Anzahl für die Eingabe der PIN
        btBuffer[34] = pinAnzahl;

        // erlaubter Anzahl für die Eingabe der PUK
        btBuffer[35] = pukAnzahl;

        // 4 bytes
        final byte [] tmpBuffer = new byte[4];
        randomBytes(tmpBuffer);
        // reinschreiben
        System.arraycopy(tmpBuffer, 0, btBuffer, 36, tmpBuffer.length);

        // Verschlüsselung
        // Wichtig ist der Key zu erstellen
        return cipher.encrypt(dataKey, btBuffer, Algorithm.DESedeWithCBC);
    }

    /**
     * Layout shared by Data2 and Data3: bytes 0 to 13 are random, 14 and 15 hold the indicator
     * that getBaseKey checks, and 16 to 39 hold the base key. This variant draws a new base key
     * from otpKeys.
     */
    private static byte[] createEncData2(final String PIN) throws NoSuchAlgorithmException, DataException, OTPException {

        final byte[] dataKey = getDataKey(otpKeys.getAppKey3DES(), asBytesForPass(PIN));

        final byte[] btBuffer = new byte[AppData.DATA_LENGTH];

        // 14 hintergrund Bytes
        final byte[] buffer0 = new byte[14];
        randomBytes(buffer0);
        // reinschreiben
        System.arraycopy(buffer0, 0, btBuffer, 0, buffer0.length);

        btBuffer[14] = 0x1d;
        btBuffer[15] = (byte)0x96;

        // baseKey in den Buffer schreiben
        byte[] bKey = otpKeys.generateBaseKey3DES();
        System.arraycopy(bKey, 0, btBuffer, 16, bKey.length);

        // Verschlüsselung
        // Wichtig ist der Key zu erstellen
        return cipher.encrypt(dataKey, btBuffer, Algorithm.DESedeWithCBC);
    }

    /**
     * Wraps a given base key instead of a new one; setNewPIN uses it so that Data4 stays readable.
     * bKey is expected to be 24 bytes so that it fills offsets 16 to 39.
     */
    protected static byte[] createEncData2(final String PIN, final byte[] bKey) throws NoSuchAlgorithmException, DataException, OTPException {

        final byte[] dataKey = getDataKey(otpKeys.getAppKey3DES(), asBytesForPass(PIN));

        final byte[] btBuffer = new byte[AppData.DATA_LENGTH];

        // 14 hintergrund Bytes
        final byte[] buffer0 = new byte[14];
        randomBytes(buffer0);
        // reinschreiben
        System.arraycopy(buffer0, 0, btBuffer, 0, buffer0.length);

        btBuffer[14] = 0x1d;
        btBuffer[15] = (byte)0x96;

        // baseKey in den Buffer schreiben
        System.arraycopy(bKey, 0, btBuffer, 16, bKey.length);

        // Verschlüsselung
        // Wichtig ist der Key zu erstellen
        return cipher.encrypt(dataKey, btBuffer, Algorithm.DESedeWithCBC);
    }

    /**
     * Same as createEncData2, but the key is derived from the PUK.
     */
    private static byte[] createEncData3(final String PUK) throws NoSuchAlgorithmException, DataException, OTPException {

        final byte[] dataKey = getDataKey(otpKeys.getAppKey3DES(), asBytesForPass(PUK));

        final byte[] btBuffer = new byte[AppData.DATA_LENGTH];

        // 14 hintergrund Bytes
        final byte[] buffer0 = new byte[14];
        randomBytes(buffer0);
        // reinschreiben
        System.arraycopy(buffer0, 0, btBuffer, 0, buffer0.length);

        btBuffer[14] = 0x1d;
        btBuffer[15] = (byte)0x96;

        // baseKey in den Buffer schreiben
        byte[] bKey = otpKeys.generateBaseKey3DES();
        System.arraycopy(bKey, 0, btBuffer, 16, bKey.length);

        // Verschlüsselung
        // Wichtig ist der Key zu erstellen
        return cipher.encrypt(dataKey, btBuffer, Algorithm.DESedeWithCBC);
    }

    /**
     * Used by setNewPUK to rebuild Data3 around the base key opened from Data2.
     */
    protected static byte[] createEncData3(final String PUK, final byte[] bKey) throws NoSuchAlgorithmException, DataException, OTPException {

        final byte[] dataKey = getDataKey(otpKeys.getAppKey3DES(), asBytesForPass(PUK));

        final byte[] btBuffer = new byte[AppData.DATA_LENGTH];

        // 14 hintergrund Bytes
        final byte[] buffer0 = new byte[14];
        randomBytes(buffer0);
        // reinschreiben
        System.arraycopy(buffer0, 0, btBuffer, 0, buffer0.length);

        btBuffer[14] = 0x1d;
        btBuffer[15] = (byte)0x96;

        // baseKey in den Buffer schreiben
        System.arraycopy(bKey, 0, btBuffer, 16, bKey.length);

        // Verschlüsselung
        // Wichtig ist der Key zu erstellen
        return cipher.encrypt(dataKey, btBuffer, Algorithm.DESedeWithCBC);
    }

    /**
     * Layout: bytes 0 to 5 are random, 6 and 7 hold the indicator, 8 to 15 a random init value,
     * and 16 to 39 a random 24-byte OTP key. Both secrets are also handed to otpKeys so that
     * createTransportMessage can send them.
     */
    private static byte[] createEncData4(final byte[] bKey) throws NoSuchAlgorithmException, DataException, OTPException {

        if (bKey == null) {
            throw new NullPointerException("Base Key cannot be null");
        }

        final byte[] dataKey = getDataKey(bKey, getAppId());

        final byte[] btBuffer = new byte[AppData.DATA_LENGTH];

        // 6 hintergrund bytes
        final byte[] buffer0 = new byte[6];
        randomBytes(buffer0);
        // reinschreiben
        System.arraycopy(buffer0, 0, btBuffer, 0, buffer0.length);

        btBuffer[6] = 0x1d;
        btBuffer[7] = (byte)0x96;

        // 8 initValue
        final byte[] tanInitValue = new byte[8];
        randomBytes(tanInitValue);
        // reinschreiben
        System.arraycopy(tanInitValue, 0, btBuffer, 8, tanInitValue.length);
        // secret initValue gemerkt.
        otpKeys.setInitValue(tanInitValue);

        // 24 hintergrund Bytes
        final byte[] otpKey = new byte[24];
        randomBytes(otpKey);
        // reinschreiben
        System.arraycopy(otpKey, 0, btBuffer, 16, otpKey.length);

        otpKeys.setOtpKey3DES(otpKey);

        return cipher.encrypt(dataKey, btBuffer, Algorithm.DESedeWithCBC);
    }

    /**
     * Takes a known init value and OTP key instead of random ones and stores both in otpKeys the
     * same way. secret must be 8 bytes so the OTP key written at offset 16 does not overlap it.
     */
    protected static byte[] createEncData4(final byte[] bKey, final byte[] secret, final byte[] otpKey) throws NoSuchAlgorithmException, DataException, OTPException {

        if (bKey == null) {
            throw new NullPointerException("Base Key cannot be null");
        }

        final byte[] dataKey = getDataKey(bKey, getAppId());

       final byte[] btBuffer = new byte[AppData.DATA_LENGTH];

        // 6 hintergrund bytes
        final byte[] buffer0 = new byte[6];
        randomBytes(buffer0);
        // reinschreiben
        System.arraycopy(buffer0, 0, btBuffer, 0, buffer0.length);

        btBuffer[6] = 0x1d;
        btBuffer[7] = (byte)0x96;

        // secret
        System.arraycopy(secret, 0, btBuffer, 8, secret.length);
        // secret initValue gemerkt.
        otpKeys.setInitValue(secret);

        // OTP Schlüssel
        System.arraycopy(otpKey, 0, btBuffer, 16, otpKey.length);

        otpKeys.setOtpKey3DES(otpKey);

        return cipher.encrypt(dataKey, btBuffer, Algorithm.DESedeWithCBC);
    }

    // Hilfsroutinen

    private static void randomBytes(final byte[] bytes) {
        // A new SecureRandom is created on each call; every random filler, init value, OTP key and
        // app id in this class comes from here.
        final SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
    }

    /**
     * SHA-256 always yields 32 bytes, which getDataKey cuts to 24.
     */
    private static byte[]  getSHA256Hash(final byte[] data) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data);
        return digest.digest();
    }

    /**
     * Two lower-case hex characters per byte, high nibble first: {0x3F, 0xA0} becomes 3fa0.
     */
    private static String asHex(final byte[] bytes) {
        char[] chars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2 + 0] = HEX_CHARS[v >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Single-byte form: -1, stored as 0xff, gives ff.
     */
    public static String asHex(final byte bt) {
        final char [] chars = new char[2];
        int v = bt & 0xff;
        chars[0] = HEX_CHARS[v >>> 4];
        chars[1] = HEX_CHARS[v & 0x0F];
        return new String(chars);
    }

    /**
     * Parses hex after upper-casing and removing non-word characters, so 3f-a0 and 3FA0 both give
     * {0x3F, 0xA0}. An odd number of remaining characters returns null.
     */
    private static byte[] asBytes(final String hexAsString) {
        String cleared = hexAsString.toUpperCase(Locale.getDefault()).replaceAll("\\W", "");
        byte[] bytes = null;
        int length = cleared.length();

        if (length % 2 == 0) {
            bytes = new byte[length / 2];

            for (int i = 0; i < length; i += 2) {
                bytes[i / 2] = (byte) ((Character.digit(cleared.charAt(i), 16) << 4) + Character.digit(cleared.charAt(i + 1), 16));
            }
        }

        return bytes;
    }

    /**
     * Turns a PIN or PUK into key bytes. After upper-casing and removing non-word characters,
     * parseString puts 3 before each character and the result is read as hex. For digits this
     * yields their ASCII codes: 1234 becomes 31323334 and then {0x31, 0x32, 0x33, 0x34}. The
     * doubled length is always even, so the result is never null, but empty input gives zero
     * bytes, which getDataKey rejects.
     */
    public static byte[] asBytesForPass(final String str){
        String cleared = str.toUpperCase(Locale.getDefault()).replaceAll("\\W", "");
        cleared = parseString(cleared);
        byte[] bytes = null;
        int length = cleared.length();

        if (length % 2 == 0) {
            bytes = new byte[length / 2];

            for (int i = 0; i < length; i += 2) {
                bytes[i / 2] = (byte) ((Character.digit(cleared.charAt(i), 16) << 4) + Character.digit(cleared.charAt(i + 1), 16));
            }
        }

        return bytes;
    }

    // PIN wird entsprechend vorbereitet
    private static String parseString(final String text) {
        final StringBuilder builder = new StringBuilder();

        for (int i  = 0; i < text.length(); i++) {
            builder.append('3');
            builder.append(text.charAt(i));
        }
        return builder.toString();
    }

    public static boolean isNullOrEmpty(final String value) {
        return  (value == null || value.length() == 0);
    }

    /**
     * Big-endian: 0x01020304 gives {1, 2, 3, 4}, and -1 gives four 0xff bytes.
     */
    public static byte[] intToBytes(final int value) {
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value
        };
    }

    /**
     * Returns false if either array is null or the lengths differ and true for the same instance;
     * otherwise it compares byte by byte. createStoreData uses it to confirm that the PIN and PUK
     * records hold one base key.
     */
    protected static boolean equalsArrays(final byte[] array1, final byte[] array2) {

        if (array1 == null || array2 == null) {
            return false;
        }

        if (array1.length != array2.length) {
            return false;
        }

        if (array1 == array2) {
            return true;
        }

        if (array1.length <= 0 || array2.length <= 0) {
            return true;
        }

        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the low byte of each character into an 8-byte zero-filled block, so 1234 gives {0x31,
     * 0x32, 0x33, 0x34, 0, 0, 0, 0}. The code may have at most 8 characters, since each index is
     * written directly.
     */
    private static byte[] getChallenge(final String challengeCode) {
        final byte[] ret = new byte[8];
        // mit 0x00 vorbelegen
        Arrays.fill(ret, (byte) 0x00);

        for (int i = 0; i < challengeCode.length(); i++) {
            ret[i] = (byte) challengeCode.charAt(i);
        }
        return ret;
    }

    /**
     * Puts the OTP on the clipboard under the label otp; nothing happens if the clipboard service
     * is unavailable.
     */
    public static void saveToClipBoard(final Context context, final String otp) {
        ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (cm != null) {
            final ClipData clip = ClipData.newPlainText("otp",otp);
            cm.setPrimaryClip(clip);
        }
    }

    /**
     * Replaces the clip with empty text under the same label instead of removing it.
     */
    public static void clearClipBoard(final Context context) {
        ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (cm != null) {
            final ClipData clip = ClipData.newPlainText("otp","");
            cm.setPrimaryClip(clip);
        }
    }

    /**
     * The status lives in preferences under PrefKey.AppStatus and reads as an empty string when
     * never set.
     */
    public static String getAppStatus() {
        return getString(PrefKey.AppStatus, "");
    }

    public static void setAppStatus(final String status) {
        putString(PrefKey.AppStatus, status);
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns the versionName from the package manager. NameNotFoundException propagates, and
     * envVersionChanged maps it to false.
     */
    public static String getAppVersion(final Context context) throws PackageManager.NameNotFoundException {
        final ContextWrapper cw = new ContextWrapper(context);
        PackageInfo pInfo = cw.getPackageManager().getPackageInfo(cw.getPackageName(), 0);
        return pInfo.versionName;
    }

    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    /**
     * Creates the app id on first use: 16 random bytes, stored in preferences as 32 hex characters
     * and parsed back by asBytes on later calls. The id feeds the Data1 and Data4 keys, so a
     * changed or cleared AppId entry means existing Data1 and Data4 no longer decrypt to their
     * indicator bytes, and a new id is generated on the next call.
     */
    private static byte[] getAppId() {
        String appId = getString(PrefKey.AppId,"");
        byte[] ai;

        if (isNullOrEmpty(appId)) {
            ai = new byte[16];
            randomBytes(ai);
            appId = asHex(ai);
            putString(PrefKey.AppId, appId);
        } else {
            ai = asBytes(appId);
        }
        return ai;
    }

    /**
     * True when the screen size class masked out of screenLayout is xlarge or larger.
     */
    public static Boolean isTablet(final Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Reports a change when either stored version is missing, or when the stored app version, or
     * else the stored OS version, is older than the running one. A downgrade counts as no change,
     * and nothing is stored here.
     */
    public static boolean envVersionChanged(final Context context) {

        boolean change = false;

        try {
            final String appVersion = getAppVersion(context);
            final String osVersion = getOSVersion();
            final String aktVersion = getString(PrefKey.AppVersion, "");
            final String aktOSVersion = getString(PrefKey.OSVersion,"");

            // the versions are stored by the caller, once the server has them
            if (isNullOrEmpty(aktVersion) || isNullOrEmpty(aktOSVersion)) {
                change = true;
            } else {
                // falls aktVersion kleiner als appVersion, dann eine Versionsänderung
                if (compareVersions(aktVersion, appVersion) < 0) {
                    change = true;
                } else {
                    if (compareVersions(aktOSVersion, osVersion) < 0) {
                        change = true;
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            change = false;
        }

        return change;
    }

    /**
     * Compares two versions part by part between the dots, as numbers where both parts are
     * numbers, so "1.10" is newer than "1.9" and "10" newer than "9".
     */
    public static int compareVersions(final String version1, final String version2) {
        final String[] parts1 = version1.split("\\.");
        final String[] parts2 = version2.split("\\.");

        // Missing parts count as 0, so 1.2 and 1.2.0 compare equal, and BigInteger keeps long
        // numeric parts from overflowing. When either part is not all digits, the parts compare as
        // text ignoring case: 2a against 10 is positive because 2 sorts after 1.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            final String part1 = i < parts1.length ? parts1[i] : "0";
            final String part2 = i < parts2.length ? parts2[i] : "0";
            final int result = part1.matches("\\d+") && part2.matches("\\d+")
                    ? new BigInteger(part1).compareTo(new BigInteger(part2)) : part1.compareToIgnoreCase(part2);

            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    /**
     * True only when there is an active network that reports itself connected; false when the
     * service is unavailable.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }

        return false;
    }

    /**
     * Returns false below API 23 without checking; from API 23 on, it returns true only when
     * USE_FINGERPRINT is granted.
     */
    public static boolean checkSDKAndPermission(final Context context) {

        boolean ret = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = ContextCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
        }

        return ret;
    }

    /**
     * Each decrypted record carries the indicator bytes 0x1d, 0x96 at a fixed place: 32 and 33 in
     * Data1, 14 and 15 in Data2 and Data3, 6 and 7 in Data4. A mismatch, as after decrypting with
     * a wrong key, raises DataException of type INDICATOR with the message Decode(addInfo), or
     * just Decode when addInfo is empty. Both positions must lie inside data.
     */
    protected static void checkIndicator(final byte[] data, final int pos1, final int pos2, final String addInfo) throws DataException{

        if (data[pos1] != 0x1d || data[pos2] != (byte)0x96) {
            StringBuilder builder = new StringBuilder("Decode");

            if (!isNullOrEmpty(addInfo)) {
                builder.append("(");
                builder.append(addInfo);
                builder.append(")");
            }
            // indicator stimmt nicht.
            throw new DataException(builder.toString(), ErrorType.INDICATOR);

        }
    }
}
