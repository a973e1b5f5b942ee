/*
 * Maps each setting to the string key under which it is stored in the preferences; getValue
 * returns that string.
 */
package de.meldalio.util;

/**
 * Enumerates keys for saving settings in the associated storage place.
 *
 */
public enum PrefKey {
    Otp("otp"),
    TokenNo("tokenNo"),
    Code("code"),
    OtpAutoCopy("otpAutoCopy"),
    OtpCopyDialog("otpCopyDialog"),
    OtpDialog("otpDialog"),
    Activated("activated"),
    CodeUsage("codeUsage"),
    FingerprintUsage("fingerprintUsage"),
    DlgActive("dlgActive"),
    DlgTitle("dlgTitle"),
    DlgMessage("dlgMessage"),
    DlgIconId("dlgIconId"),
    DlgType("dlgType"),
    DlgWithHandler("dlgWithHandler"),
    DlgOtpActive("dlgOtpActive"),
    DlgFingerprintDismissed("dlgFingerprintDismissed"),
    AppStatus("appStatus"),
    AppVersion("appVersion"),
    /**
     * Its stored key string differs in form from the others, which follow the constant name in
     * camel case.
     */
    AppId("1br798Bdm5"),
    OSVersion("osVersion")
    ;

    private final String value;

    private PrefKey(String key) {
        value = key;
    }

    /**
     * This string, not the constant's name(), identifies the setting in storage.
     */
    public String getValue() {
        return value;
    }
}
