/*
 * Unpacks four edge values and a checksum from a 10-byte block. Each value is stored as a signed
 * 16-bit short, and the getters widen it to int.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

public class PerspAdjustParams {
    short Left;
    short Top;
    short Right;
    short Bottom;
    short CheckSum;

    int CalcSum = 0;

    public PerspAdjustParams() {

    }

    public int getLeft() {
        return Left;
    }


    public int getTop() {
        return Top;
    }


    public int getRight() {
        return Right;
    }


    public int getBottom() {
        return Bottom;
    }


    public int getCheckSum() {
        return CheckSum;
    }


    public void unPacket(byte[] para) {
        if (para == null || para.length < 10)
            return;

        // The cast to short makes raw values from 0x8000 upward negative. For example, bytes 0x00
        // then 0x80 give -32768, and the int getters keep that sign.
        Left = (short) ((para[0] & 0x00ff) + ((para[1] << 8) & 0xff00));
        Top = (short) ((para[2] & 0x00ff) + ((para[3] << 8) & 0xff00));
        Right = (short) ((para[4] & 0x00ff) + ((para[5] << 8) & 0xff00));
        Bottom = (short) ((para[6] & 0x00ff) + ((para[7] << 8) & 0xff00));
        CheckSum = (short) ((para[8] & 0x00ff) + ((para[9] << 8) & 0xff00));
    }

    /**
     * Returns true whatever the data is, without reading CheckSum.
     */
    public boolean checkDataSum() {
        return true;
    }


}
