/*
 * Keeps four encrypted files, Data1 to Data4, consistent when a PIN is changed, and reads and
 * writes two counters held in Data1. Each file is decrypted with triple-DES in ECB mode under a
 * key from Util.getDataKey. Data1 uses the Fbz key and the device ID, Data2 the app key and PIN,
 * Data3 the app key and PUK, and Data4 the base key from Data2 plus the device ID. startUpdate
 * therefore decodes Data2 before Data4, compares the base keys of Data2 and Data3, then
 * re-encrypts and saves all four.
 */
package de.meldalio.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Update12 {

	private Context context = null;
	private final AppData appData = Util.getAppData();
	private OTPKeys otpKeys = null;
	private OTPCipher cipher = null;

	/**
	 * These are working copies used only inside startUpdate, whose finally block resets all eight
	 * to null on every exit.
	 */
	private byte[] encData1;
	private byte[] encData2;
	private byte[] encData3;
	private byte[] encData4;
	private byte[] decData1;
	private byte[] decData2;
	private byte[] decData3;
	private byte[] decData4;

	/**
	 * Throws NullPointerException with codes E_I(1) to E_I(3) when a Util object is missing;
	 * context is stored only after those checks and is never checked itself.
	 */
	public Update12(Context context) {

		if(this.appData == null) {
			throw new NullPointerException("Update init(E_I(1))");
		}

		this.otpKeys = Util.getOtpKeys();

		if(this.otpKeys == null) {
			throw new NullPointerException("Update init(E_I(2))");
		}

		this.cipher = Util.getCipher();

		if(this.cipher == null) {
			throw new NullPointerException("Update init(E_I(3))");
		}

		this.context = context;

	}

	public void startUpdate(String newPIN, String actPuk, boolean isForgotPIN) throws OTPException {
		
		byte[] _baseKey;
		byte _fbz;
		byte _puk;
		
		byte[] _tmpBaseKey; //used for puk compare
		
		byte[] _initValue;
		byte[] _key;

		try {
			this.encData1 = Util.readFile(this.context, DataType.Data1);
			this.encData2 = Util.readFile(this.context, DataType.Data2);
			this.encData3 = Util.readFile(this.context, DataType.Data3);
			this.encData4 = Util.readFile(this.context, DataType.Data4);

			// A missing file throws an unchecked NullPointerException, which the catch below does
			// not wrap.
			this.requireNonNull(this.encData1, "Data error((E_R(1))");
			this.requireNonNull(this.encData2, "Data error((E_R(2))");
			this.requireNonNull(this.encData3, "Data error((E_R(3))");
			this.requireNonNull(this.encData4, "Data error((E_R(4))");

			this.decData1 = this.decodeData1(this.encData1);
			Util.checkIndicator(this.decData1, 0, 1, "E_D(1)");

			// Bytes 3 and 5 are the values setFbz writes for Fbz.PIN and Fbz.PUK; both carry over
			// unchanged unless isForgotPIN replaces the second.
			_fbz = this.decData1[3];
			_puk = this.decData1[5];

			// Data2 is opened with the value passed as newPIN, so that value must already decrypt
			// the stored Data2; the file is later rewritten under the same value.
			this.decData2 = this.decodeData2(this.encData2, newPIN);
			Util.checkIndicator(this.decData2, 0, 1, "E_D(2)");

			_baseKey = this.getBaseKey(this.decData2);

			// With isForgotPIN, Data3 is never decrypted: byte 5 becomes 0x0A and the Data2 base
			// key is reused for the new Data3.
			if (isForgotPIN) {
				_puk = 0x0A;
				_tmpBaseKey = _baseKey;
			} else {
				this.decData3 = this.decodeData3(this.encData3, actPuk);
				Util.checkIndicator(this.decData3, 0, 1, "E_D(3)");

				_tmpBaseKey = this.getBaseKey(this.decData3);
				
				// A PUK whose Data3 yields a different base key aborts here, before anything is
				// written.
				if(!Util.equalsArrays(_baseKey, _tmpBaseKey)){
					throw new OTPException("Data error((E_BK)");
				}
			}

			this.decData4 = this.decodeData4(this.encData4, _baseKey);
			Util.checkIndicator(this.decData4, 0, 1, "E_D(4)");

			_initValue = this.getInitValue(this.decData4);
			_key = this.getOTPKey(this.decData4);

			this.encData1 = Util.createEncData1(_fbz, _puk);
			this.encData2 = Util.createEncData2(newPIN, _baseKey);
			this.encData3 = Util.createEncData3(actPuk, _tmpBaseKey);
			this.encData4 = Util.createEncData4(_baseKey, _initValue, _key);

			// Files are saved one after another, so if a later save fails the earlier files are
			// already replaced.
			Util.saveFile(this.context, DataType.Data1, this.encData1);
			Util.saveFile(this.context, DataType.Data2, this.encData2);
			Util.saveFile(this.context, DataType.Data3, this.encData3);
			Util.saveFile(this.context, DataType.Data4, this.encData4);
		} catch (IOException | DataException | NoSuchAlgorithmException e) {
			throw new OTPException(e.getMessage());
		} finally {
			if (this.encData1 != null)
				this.encData1 = null;
			if (this.encData2 != null)
				this.encData2 = null;
			if (this.encData3 != null)
				this.encData3 = null;
			if (this.encData4 != null)
				this.encData4 = null;

			if (this.decData1 != null)
				this.decData1 = null;
			if (this.decData2 != null)
				this.decData2 = null;
			if (this.decData3 != null)
				this.decData3 = null;
			if (this.decData4 != null)
				this.decData4 = null;
		}
	}

	/**
	 * Returns the signed byte, so a stored 0xFF comes back as -1; any Fbz other than PIN reads
	 * byte 5.
	 */
	public int getFbz(Fbz which) throws DataException {
		byte[] _data;
		byte[] _dec;

		try {
			_data = Util.readFile(this.context, DataType.Data1);

			if (_data == null) {
				throw new DataException("read data(E1)");
			}

			_dec = this.decodeData1(_data);
			Util.checkIndicator(_dec, 0, 1, "E1.1");

			if (which == Fbz.PIN) {
				return _dec[3];
			}

			return _dec[5];

		} catch (IOException | NoSuchAlgorithmException | OTPException e) {
			throw new DataException(e.getMessage());
		}
	}

	public void setFbz(Fbz which, int num) throws DataException {
		byte[] _data;
		byte[] _dec;
		byte[] _enc;

		try {
			_data = Util.readFile(this.context, DataType.Data1);

			if (_data == null) {
				throw new DataException("data1 error(null)");
			}

			_dec = this.decodeData1(_data);
			Util.checkIndicator(_dec, 0, 1, "E2.2");

			if (which == Fbz.PIN) {
				// The cast keeps only the low 8 bits, so for example 300 is stored as 44.
				_dec[3] = (byte) num;
			} else {
				_dec[5] = (byte) num;
			}

			_enc = this.encodeData1(_dec);

			// The new bytes go to appData both in memory and through its writeFile, not through
			// Util.saveFile as in startUpdate.
			this.appData.setData1(_enc);
			this.appData.writeFile(this.context, DataType.Data1, _enc);

		} catch (IOException | NoSuchAlgorithmException | OTPException e) {
			throw new DataException(e.getMessage());
		}
	}

    /**
     * Returns false for a missing file or a null decryption, and true only when the result has
     * AppData.DATA_LENGTH bytes starting with 0x1D, 0x96; decryption errors become DataException
     * instead of false.
     */
    public boolean isPINValid(String pin) throws DataException {
        byte[] _data;
        byte[] _dec;

        try {
            _data = Util.readFile(this.context, DataType.Data2);
            if (_data == null) {
                return false;
            }

            _dec = this.decodeData2(_data, pin);

            if (_dec != null) {
                return (_dec.length == AppData.DATA_LENGTH) && (_dec[0] == 0x1D && _dec[1] == (byte) 0x96);
            } else {
                return false;
            }
        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    public boolean isPUKValid(String puk) throws DataException {//1D96 29 150
        byte[] _data;
        byte[] _dec;

        try {
            _data = Util.readFile(this.context, DataType.Data3);
            if (_data == null) {
                return false;
            }

            _dec = this.decodeData3(_data, puk);
            if (_dec != null) {
                return (_dec.length == AppData.DATA_LENGTH) && (_dec[0] == 0x1D && _dec[1] == (byte) 0x96);
            } else {
                return false;
            }
        } catch (IOException | NoSuchAlgorithmException | OTPException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Builds the same key as encodeData1, so a block written by setFbz reads back here with the
     * same device ID.
     */
    private byte[] decodeData1(byte[] pS) throws DataException, NoSuchAlgorithmException, OTPException {
        byte[] _key = Util.getDataKey(this.otpKeys.getFbzKey3DES(), this.getDeviceID());
        return this.cipher.decrypt(_key, pS, Algorithm.DESedeWithECB);
    }

    private byte[] decodeData2(byte[] pS, String pin) throws DataException, NoSuchAlgorithmException, OTPException {
        byte[] _key = Util.getDataKey(this.otpKeys.getAppKey3DES(), Util.asBytesForPass(pin));
        return this.cipher.decrypt(_key, pS, Algorithm.DESedeWithECB);
    }

    private byte[] decodeData3(byte[] pS, String puk) throws DataException, NoSuchAlgorithmException, OTPException {
        byte[] _key = Util.getDataKey(this.otpKeys.getAppKey3DES(), Util.asBytesForPass(puk));
        return this.cipher.decrypt(_key, pS, Algorithm.DESedeWithECB);
    }

    private byte[] decodeData4(byte[] pS, byte[] k) throws DataException, NoSuchAlgorithmException, OTPException {
        byte[] _key = Util.getDataKey(k, this.getDeviceID());
        return this.cipher.decrypt(_key, pS, Algorithm.DESedeWithECB);
    }

    private byte[] encodeData1(byte[] pS) throws DataException, NoSuchAlgorithmException, OTPException {
        if (pS == null) {
            throw new DataException("data1 cannot be null");
        }

        byte[] _key = Util.getDataKey(this.otpKeys.getFbzKey3DES(), this.getDeviceID());
        return this.cipher.encrypt(_key, pS, Algorithm.DESedeWithECB);
    }

    /**
     * Expects tag 0x03 at byte 2, length 24 at byte 3 and the key in bytes 4 to 27; copyOfRange
     * pads with zero bytes when the array is shorter than 28.
     */
    private byte[] getBaseKey(byte[] pS) throws DataException {
        if (pS[2] != 0x03) {
            throw new DataException("Wrong key tag " + Util.asHex(pS[2]));
        }

        byte[] _key = Arrays.copyOfRange(pS, 4, 4 + 24);

        if (pS[3] != _key.length) {
            throw new DataException("Wrong key length " + Util.asHex(pS[3]));
        }

        return _key;
    }

    /**
     * In Data4, an 8-byte value sits at bytes 4 to 11, followed by the 24-byte key that getOTPKey
     * reads from bytes 12 to 35.
     */
    private static byte[] getInitValue(byte[] pS) {
        return Arrays.copyOfRange(pS, 4, 4 + 8);
    }

    private static byte[] getOTPKey(byte[] pS) {
        return Arrays.copyOfRange(pS, 4 + 8, 4 + 8 + 24);
    }

    /**
     * Uses the Wi-Fi MAC address string as bytes; returns null when there is no WifiManager or the
     * address is null or empty, and that null is passed on to getDataKey.
     */
    private byte[] getDeviceID() {
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            String mac = wifiManager.getConnectionInfo().getMacAddress();
            if (!Util.isNullOrEmpty(mac)) {
                return mac.getBytes();
            }
        }

        return null;
    }

    private void requireNonNull(byte[] pS, String message) {
        if (pS == null) {
            throw new NullPointerException(message);
        }
    }

    public enum Fbz {
        PIN, PUK
    }

}
