/*
 * Names dialog styles; DataSecActivity passes WithIcon to GUIHelper.showDialog for errors.
 */
package de.meldalio.otpsmarttoken;

public enum DialogType {
    Simple,

    WithIcon,

    OkCancel
}
