package com.quanetia.android.biometric.module.fingerprintreader;

/**
 * Stand-in for the reader SDK's matcher. Templates are the sensor's block orientations; only their
 * first {@link FingerprintSensor#TEMPLATE_SIZE} bytes count.
 */
public class ZKFingerService {

    /** Orientations closer than this (of 128 for 90 degrees) count as alike. */
    private static final int CLOSE = 8;
    /** The share of alike blocks, in percent, from which two templates are one finger. */
    private static final int SAME_FINGER = 60;

    /** The share of alike blocks, 1..100, for templates of one finger; 0 otherwise. */
    public static int verify(byte[] a, byte[] b) {
        int n = FingerprintSensor.TEMPLATE_SIZE;
        if (a.length < n || b.length < n) return 0;
        int alike = 0;
        for (int i = 0; i < n; i++) {
            int d = (a[i] - b[i]) & 0xff;
            if (Math.min(d, 256 - d) < CLOSE) alike++;
        }
        int score = alike * 100 / n;
        return score >= SAME_FINGER ? score : 0;
    }

    /**
     * Writes the mean orientation of three templates of one finger into {@code out} and returns its
     * length; 0 when they don't match each other.
     */
    public static int merge(byte[] a, byte[] b, byte[] c, byte[] out) {
        int n = FingerprintSensor.TEMPLATE_SIZE;
        if (verify(a, b) == 0 || verify(b, c) == 0 || verify(a, c) == 0 || out.length < n) return 0;
        for (int i = 0; i < n; i++) {
            double x = 0, y = 0;
            for (byte[] t : new byte[][] { a, b, c }) {
                double angle = t[i] * 2 * Math.PI / 256;
                x += Math.cos(angle);
                y += Math.sin(angle);
            }
            out[i] = (byte) Math.round(Math.atan2(y, x) / (2 * Math.PI) * 256);
        }
        return n;
    }
}
