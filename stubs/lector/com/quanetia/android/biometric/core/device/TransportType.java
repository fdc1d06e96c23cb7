package com.quanetia.android.biometric.core.device;

/** Stand-in for the reader SDK: how the app reaches the reader. Only USB is used. */
public enum TransportType {
    USB
}
