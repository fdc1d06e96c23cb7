/*
 * Unpacks six signed 32-bit little-endian integers from the first 24 bytes of an array and exposes
 * them through getters. There is no length or checksum validation. The fields are package-private,
 * so code in the same package can also read or set them directly.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

public class FakeAntiData {

    int d1;
    int d2;
    int d3;
    int c1;
    int r1;
    int status;

    public int getD1() {
        return d1;
    }

    public int getD2() {
        return d2;
    }

    public int getD3() {
        return d3;
    }

    public int getC1() {
        return c1;
    }

    public int getR1() {
        return r1;
    }

    public int getStatus() {
        return status;
    }

    public void UnPacket(byte[] para) {
        // Byte 0 is the least significant and byte 3 the most significant. Because the top byte
        // lands in bit 24 upward, a set high bit makes the int negative; for example, four 0xFF
        // bytes give -1. A null array throws NullPointerException, and an array shorter than 24
        // bytes throws ArrayIndexOutOfBoundsException.
        d1 = ((para[0] & 0x000000ff) + (para[1] << 8 & 0x0000ff00) + (para[2] << 16 & 0x00ff0000) + (para[3] << 24 & 0xff000000));
        d2 = ((para[4] & 0x000000ff) + (para[5] << 8 & 0x0000ff00) + (para[6] << 16 & 0x00ff0000) + (para[7] << 24 & 0xff000000));
        d3 = ((para[8] & 0x000000ff) + (para[9] << 8 & 0x0000ff00) + (para[10] << 16 & 0x00ff0000) + (para[11] << 24 & 0xff000000));
        c1 = ((para[12] & 0x000000ff) + (para[13] << 8 & 0x0000ff00) + (para[14] << 16 & 0x00ff0000) + (para[15] << 24 & 0xff000000));
        r1 = ((para[16] & 0x000000ff) + (para[17] << 8 & 0x0000ff00) + (para[18] << 16 & 0x00ff0000) + (para[19] << 24 & 0xff000000));
        status = ((para[20] & 0x000000ff) + (para[21] << 8 & 0x0000ff00) + (para[22] << 16 & 0x00ff0000) + (para[23] << 24 & 0xff000000));
    }

}
