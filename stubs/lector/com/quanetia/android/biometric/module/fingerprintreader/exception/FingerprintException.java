package com.quanetia.android.biometric.module.fingerprintreader.exception;

/** Stand-in for the reader SDK: a reader call that failed. */
public class FingerprintException extends Exception {
    public FingerprintException(String message) {
        super(message);
    }
}
