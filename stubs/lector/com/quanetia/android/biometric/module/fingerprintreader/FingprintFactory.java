package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

/** Stand-in for the reader SDK: makes and releases sensors. */
public class FingprintFactory {

    /** The params map holds "param.key.vid" and "param.key.pid" of the USB reader. */
    public static FingerprintSensor createFingerprintSensor(Context context, TransportType transport, Map<String, Object> params) {
        return new FingerprintSensor(context, (Integer) params.get("param.key.vid"), (Integer) params.get("param.key.pid"));
    }

    public static void destroy(FingerprintSensor sensor) {
        sensor.release();
    }
}
