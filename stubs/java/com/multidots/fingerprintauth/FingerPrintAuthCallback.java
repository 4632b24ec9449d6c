/*
 * Stand-in for multidots' FingerPrintAuth FingerPrintAuthCallback (com.multidots.fingerprintauth),
 * which no registry serves. What FingerPrintAuthHelper reports.
 */
package com.multidots.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerPrintAuthCallback {

    void onNoFingerPrintHardwareFound();

    void onNoFingerPrintRegistered();

    void onBelowMarshmallow();

    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    /**
     * errorCode is 456 for a finger that is not an enrolled one (no message), 566 when the sensor
     * stopped authenticating (e.g. too many attempts) or 843 for a hint to try again (such as
     * "finger moved too fast"); errorMessage is the system's text.
     */
    void onAuthFailed(int errorCode, String errorMessage);

    void onFreeVersion();
}
