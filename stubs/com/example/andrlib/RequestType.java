// Stand-in for the maker's shared library com.example.andrlib (not available here):
// the request names that the phone app and the watch app use as JSON keys.
package com.example.andrlib;

/**
 * Request and answer types exchanged with the watch; {@link #getValue()} is the JSON key.
 */
public enum RequestType {
    SOURCE("source"),
    MSG("msg"),
    NO_DH_PK("no_dh_pk"),
    ERROR("error"),
    PING("ping"),
    DH_PK("dh_pk"),
    DATA("data"),
    NO_DATA("no_data"),
    PIN_FBZ("pin_fbz"),
    PUK_FBZ("puk_fbz"),
    PIN("pin"),
    PUK("puk"),
    OTP("otp"),
    PIN_WITH_OTP("pin_with_otp"),
    PUK_WITH_OTP("puk_with_otp"),
    CODE("code"),
    CODE_USAGE("code_usage"),
    DEACTIVATE_APP("deactivate_app");

    private final String value;

    RequestType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
