/*
 * Prepares an AES/CBC cipher backed by a key in the Android key store that needs user
 * authentication, and uses it either to encrypt a data block built with the PIN into data5 or to
 * decrypt data5 and hand the base key from it to Util. Callers first check hardware and enrolment.
 * They then call initCipherForEncryption before createFPData, or initCipherForDecryption before
 * loadFPData. Both data methods use whichever cipher the last init call left in the shared cipher
 * field.
 */
package de.meldalio.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import de.meldalio.otpsmarttoken.DialogType;
import de.meldalio.otpsmarttoken.GUIHelper;
import de.meldalio.otpsmarttoken.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FingerprintUtil {

    /**
     * Sixteen bytes, one AES block; the same IV is bound to the key at generation and passed to
     * both cipher modes, so data encrypted here decrypts with the same settings.
     */
    private static final byte[] bIV = new byte[]{0x02, (byte) 0xB5, 0x29, (byte) 0xBE, 0x01, (byte) 0x94, 0x3D,
            (byte) 0xB6, 0x30, 0x41, (byte) 0xBA, 0x5E, 0x73, 0x58,
            0x0A, (byte) 0xB3};
    /**
     * Alias of the key store entry; generating with newKey replaces the entry under this alias.
     */
    private static final String KEY_NAME = "dXqo45izu9ewQSmy";
    private static final FingerprintUtil instance = new FingerprintUtil();
    private KeyStore keyStore;
    private Cipher cipher;
    private static boolean fingerprintAuthSuccessfully;
    /**
     * Set by initCipherForEncryption and read by createFPData; it stays null until the first
     * encryption setup.
     */
    private String sPin;

    private FingerprintUtil() {
    }

    public static FingerprintUtil getInstance() {
        return instance;
    }

    public void setFingerprintAuthSuccessfully(boolean fingerprintAuthSuccessfully) {
        FingerprintUtil.fingerprintAuthSuccessfully = fingerprintAuthSuccessfully;
    }

    public boolean isFingerprintAuthSuccessfully() {
        return fingerprintAuthSuccessfully;
    }

    public Cipher getCipher() {
        return cipher;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isFingerprintHardwareAvailable(Context context, FingerprintManager manager) {
        boolean isAPI23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        // On API levels below 23 the permission check is skipped; otherwise both the
        // USE_FINGERPRINT grant and detected hardware are required.
        return (!isAPI23 || (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)) && manager.isHardwareDetected();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isFingerprintAuthAvailable(KeyguardManager keyguardManager, FingerprintManager manager) {
        // Needs a secure lock screen and at least one enrolled fingerprint.
        return keyguardManager.isKeyguardSecure() && manager.hasEnrolledFingerprints();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipherForEncryption(String pin, boolean newKey) throws FingerprintException, FingerprintWithoutPinException {
        // Stored before the PIN check, so a later createFPData uses this PIN even when this call
        // then throws.
        sPin = pin;
        // a new key can only be created together with a PIN
        if (newKey && Util.isNullOrEmpty(pin)) throw new FingerprintWithoutPinException();

        initKeyForFingerprintAuth(newKey);
        // Inverted result: true means the key was permanently invalidated and the cipher is
        // unusable, false means the cipher is ready for encryption.
        return !initCipher(true);

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipherForDecryption() throws FingerprintException {
        initKeyForFingerprintAuth(false);
        // Not inverted, unlike the encryption path: true means the cipher is ready for decryption,
        // false means the key was invalidated.
        return initCipher(false);

    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initKeyForFingerprintAuth(boolean newKey) throws FingerprintException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Check whether the key already exists or must be created a new key.
            if (!keyStore.containsAlias(KEY_NAME) || newKey) {

                // Reached when the alias is absent or newKey is true, so an existing key is
                // overwritten only on request.
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // CBC with PKCS7 padding must match the transformation string built in initCipher,
                // and setRandomizedEncryptionRequired(false) is what lets initCipher pass its own
                // IV.
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false) // allows the fixed IV
                        .setAlgorithmParameterSpec(new IvParameterSpec(bIV))
                        .setUserAuthenticationRequired(true)
                        .build());

                keyGenerator.generateKey();
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException
                | IOException | KeyStoreException | NoSuchProviderException e) {
            throw new FingerprintException(e);
        }
    }

    /**
     * Creates a cipher with previously initialized secret key for the purpose.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(boolean forEncryption) throws FingerprintException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Null password, since AndroidKeyStore entries are not password protected.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (forEncryption) {
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(bIV));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bIV));
            }
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // The key store raises this once the key can no longer be used, for example after new
            // fingerprints are enrolled; it is reported as false rather than thrown.
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            throw new FingerprintException(e);
        }
    }


    /**
     * Returns true only when the block was built, encrypted with the current cipher and written to
     * data5; each caught failure is shown in an error dialog and yields false.
     */
    public boolean createFPData(Activity activity) {
        boolean bCreate = false;
        byte[] byTmpData;

        try {
            // 1. create data block
            byTmpData = Util.getFPData(activity, sPin);
            // 2. encrypt data and save it to data5
            Util.saveData5(activity, cipher.doFinal(byTmpData));
            bCreate = true;
        } catch (BadPaddingException | IllegalBlockSizeException | DataException | IOException e) {
            GUIHelper.showDialog(activity, activity.getString(R.string.dlg_title_fingerprint_err), activity.getString(R.string.err_fp_create_data) + ": " + e.getMessage() + ".",
                    R.drawable.error, DialogType.WithIcon);
        }

        return bCreate;
    }

    public boolean loadFPData(Activity activity) {
        boolean bLoad = false;
        byte[] byTmpData;

        try {
            // 1. read from data5
            byTmpData = Util.loadFPData(activity);
            byTmpData = cipher.doFinal(byTmpData);

            if (byTmpData == null) {
                throw new NullPointerException("Wrong data(5)");
            } else if (byTmpData[14] == 0x1D || byTmpData[15] == (byte) 0x96) {
                Util.setbCurrentBaseKey(Util.getBaseKey(byTmpData));
                bLoad = true;
            } else {
                throw new DataException("Wrong data(5.5)");
            }
        } catch (BadPaddingException | IllegalBlockSizeException | DataException e) {
            GUIHelper.showDialog(activity, activity.getString(R.string.dlg_title_fingerprint_err), activity.getString(R.string.err_fp_get_data) + ": " + e.getMessage() + ".",
                    R.drawable.error, DialogType.WithIcon);
        }

        return bLoad;
    }

}
