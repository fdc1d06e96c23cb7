package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

/** Stand-in for the reader SDK: what a capturing sensor hands on for every finger placed. */
public interface FingerprintCaptureListener {
    void captureOK(byte[] image);

    void captureError(FingerprintException e);

    void extractOK(byte[] template);

    void extractError(int code);
}
