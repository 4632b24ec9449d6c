/*
 * Stand-in for multidots' FingerPrintAuth FingerPrintAuthHelper (com.multidots.fingerprintauth),
 * which no registry serves. A device stand-in over the platform FingerprintManager (the manifest
 * needs USE_FINGERPRINT). checkFingerPrintAvailability reports the first of: below Marshmallow, no
 * hardware, no finger enrolled, or the "free" flavour (onFreeVersion); otherwise it reports
 * nothing and answers true. startAuth checks the same, then listens for a finger until stopAuth.
 */
package com.multidots.fingerprintauth;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerPrintAuthHelper {

    /** A finger was read but is not an enrolled one. */
    private static final int CANNOT_RECOGNIZE_ERROR = 456;
    /** The sensor stopped authenticating (lockout, hardware error, timeout). */
    private static final int NON_RECOVERABLE_ERROR = 566;
    /** A hint to try again, with the system's message. */
    private static final int RECOVERABLE_ERROR = 843;

    private final Context context;
    private final FingerPrintAuthCallback callback;
    private final String flavour;
    private CancellationSignal cancellationSignal;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback, String flavour) {
        this.context = context;
        this.callback = callback;
        this.flavour = flavour;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback, String flavour) {
        return new FingerPrintAuthHelper(context, callback, flavour);
    }

    public boolean checkFingerPrintAvailability(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onBelowMarshmallow();
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            callback.onNoFingerPrintHardwareFound();
            return false;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.onNoFingerPrintRegistered();
            return false;
        }
        if ("free".equals(flavour)) {
            callback.onFreeVersion();
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startAuth() {
        stopAuth();
        if (!checkFingerPrintAvailability(context)) {
            return;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onAuthSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthFailed(CANNOT_RECOGNIZE_ERROR, null);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthFailed(RECOVERABLE_ERROR, String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // stopAuth cancels on purpose; that is no failure to report.
                if (signal.isCanceled()) {
                    return;
                }
                callback.onAuthFailed(NON_RECOVERABLE_ERROR, String.valueOf(errString));
            }
        }, null);
    }

    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
