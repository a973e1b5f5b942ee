package de.meldalio.util;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Token data as the app before 1.2 stored it, made with the app's own keys and cipher in the
 * layout Update12 reads: 40-byte blocks, DESede/ECB, indicator 1D 96 at bytes 0-1.
 */
public final class OldData {

    /** Writes data1-4 for the device id, PIN, PUK and counters; returns the first OTP they give. */
    public static String write(Context ctx, byte[] deviceId, String pin, String puk, int pinFbz, int pukFbz) throws Exception {
        OTPKeys keys = Util.getOtpKeys();
        OTPCipher cipher = Util.getCipher();
        byte[] baseKey = random(24), initValue = random(8), otpKey = random(24);
        byte[] d1 = block(), d2 = block(), d3 = block(), d4 = block();
        d1[3] = (byte) pinFbz;
        d1[5] = (byte) pukFbz;
        for (byte[] d : new byte[][] {d2, d3}) {
            d[2] = 0x03;
            d[3] = 24;
            System.arraycopy(baseKey, 0, d, 4, 24);
        }
        System.arraycopy(initValue, 0, d4, 4, 8);
        System.arraycopy(otpKey, 0, d4, 12, 24);
        Algorithm ecb = Algorithm.DESedeWithECB;
        Util.saveFile(ctx, DataType.Data1, cipher.encrypt(Util.getDataKey(keys.getFbzKey3DES(), deviceId), d1, ecb));
        Util.saveFile(ctx, DataType.Data2, cipher.encrypt(Util.getDataKey(keys.getAppKey3DES(), Util.asBytesForPass(pin)), d2, ecb));
        Util.saveFile(ctx, DataType.Data3, cipher.encrypt(Util.getDataKey(keys.getAppKey3DES(), Util.asBytesForPass(puk)), d3, ecb));
        Util.saveFile(ctx, DataType.Data4, cipher.encrypt(Util.getDataKey(baseKey, deviceId), d4, ecb));
        StringBuilder otp = new StringBuilder();
        for (byte b : cipher.encryptOTP(otpKey, initValue, ecb)) {
            otp.append((b & 0xff) % 10);
        }
        return otp.toString();
    }

    private static byte[] block() {
        byte[] d = random(40);
        d[0] = 0x1d;
        d[1] = (byte) 0x96;
        return d;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }
}
