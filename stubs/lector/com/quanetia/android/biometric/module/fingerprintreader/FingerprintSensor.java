package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the reader SDK: a USB fingerprint reader. It opens only when the app's USB host has
 * the reader attached and the app holds its permission. {@link #placeFinger} stands for a finger
 * touching the glass: every capturing sensor hands its listener the grey image, then the template
 * computed from it.
 */
public class FingerprintSensor {

    static final int WIDTH = 256, HEIGHT = 352, BLOCK = 16;
    /** One byte a block: the ridge orientation of that block, 0..255 for 0..180 degrees. */
    static final int TEMPLATE_SIZE = (WIDTH / BLOCK) * (HEIGHT / BLOCK);

    private static final List<FingerprintSensor> SENSORS = new CopyOnWriteArrayList<>();

    private final Context context;
    private final int vid, pid;
    private FingerprintCaptureListener listener;
    private boolean opened, capturing;

    FingerprintSensor(Context context, int vid, int pid) {
        this.context = context;
        this.vid = vid;
        this.pid = pid;
        SENSORS.add(this);
    }

    private UsbManager usb() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private UsbDevice attached() throws FingerprintException {
        for (UsbDevice d : usb().getDeviceList().values())
            if (d.getVendorId() == vid && d.getProductId() == pid) return d;
        throw new FingerprintException("Reader " + vid + ":" + pid + " is not attached");
    }

    public void open(int index) throws FingerprintException {
        if (!usb().hasPermission(attached()))
            throw new FingerprintException("No permission for reader " + vid + ":" + pid);
        opened = true;
    }

    /** Asks an attached reader to restart; the app opens it again later. */
    public void openAndReboot(int index) throws FingerprintException {
        attached();
        opened = false;
    }

    public void close(int index) throws FingerprintException {
        opened = false;
    }

    public void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener) {
        this.listener = listener;
    }

    public void startCapture(int index) throws FingerprintException {
        if (!opened) throw new FingerprintException("Reader is not open");
        capturing = true;
    }

    public void stopCapture(int index) throws FingerprintException {
        capturing = false;
    }

    public int getImageWidth() {
        return WIDTH;
    }

    public int getImageHeight() {
        return HEIGHT;
    }

    void release() {
        capturing = false;
        opened = false;
        SENSORS.remove(this);
    }

    /**
     * Finger number {@code finger} touches the glass. Each finger has its own ridge pattern around
     * its own core; each touch lands a little shifted, with some noise.
     */
    public static void placeFinger(int finger) {
        Random shape = new Random(finger * 7919L + 17), touch = new Random();
        double cx = WIDTH * (0.3 + 0.4 * shape.nextDouble()), cy = HEIGHT * (0.3 + 0.4 * shape.nextDouble());
        double angle = Math.PI * shape.nextDouble(), slope = 0.4 + 0.8 * shape.nextDouble();
        double period = 7 + 3 * shape.nextDouble();
        int dx = touch.nextInt(7) - 3, dy = touch.nextInt(7) - 3;
        byte[] image = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                double u = x + dx - cx, v = y + dy - cy;
                double ridge = Math.hypot(u, v) + slope * (u * Math.cos(angle) + v * Math.sin(angle));
                double grey = 128 + 90 * Math.sin(2 * Math.PI * ridge / period) + 20 * touch.nextGaussian();
                image[y * WIDTH + x] = (byte) Math.max(0, Math.min(255, grey));
            }
        byte[] template = extract(image);
        for (FingerprintSensor s : SENSORS) {
            if (!s.capturing || s.listener == null) continue;
            s.listener.captureOK(image);
            s.listener.extractOK(template);
        }
    }

    /** The orientation of each block, from the gradients' structure tensor. */
    private static byte[] extract(byte[] image) {
        byte[] template = new byte[TEMPLATE_SIZE];
        int columns = WIDTH / BLOCK;
        for (int b = 0; b < TEMPLATE_SIZE; b++) {
            double xx = 0, yy = 0, xy = 0;
            for (int y = (b / columns) * BLOCK; y < (b / columns + 1) * BLOCK; y++)
                for (int x = (b % columns) * BLOCK; x < (b % columns + 1) * BLOCK; x++) {
                    double gx = grey(image, x + 1, y) - grey(image, x - 1, y);
                    double gy = grey(image, x, y + 1) - grey(image, x, y - 1);
                    xx += gx * gx;
                    yy += gy * gy;
                    xy += gx * gy;
                }
            double doubled = Math.atan2(2 * xy, xx - yy);
            template[b] = (byte) Math.round(doubled / (2 * Math.PI) * 256);
        }
        return template;
    }

    private static int grey(byte[] image, int x, int y) {
        x = Math.max(0, Math.min(WIDTH - 1, x));
        y = Math.max(0, Math.min(HEIGHT - 1, y));
        return image[y * WIDTH + x] & 0xff;
    }
}
