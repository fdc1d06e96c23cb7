/*
 * Decodes a 12-byte sensor block into an exposure value and four colour gains, each an unsigned
 * 16-bit little-endian number, followed by a 16-bit checksum. unPacket must run before
 * checkDataSum, which compares the stored fields with that checksum.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

//快门参数
public class ExposureParams {
    private int SensorExposure;
    private int SensorRedGain;
    private int SensorGreenGain1;
    private int SensorGreenGain2;
    private int SensorBlueGain;

    private int CheckSum;

    public int getSensorExposure() {
        return SensorExposure;
    }

    public int getSensorRedGain() {
        return SensorRedGain;
    }

    public int getSensorGreenGain1() {
        return SensorGreenGain1;
    }

    public int getSensorGreenGain2() {
        return SensorGreenGain2;
    }

    public int getSensorBlueGain() {
        return SensorBlueGain;
    }

    public void unPacket(byte[] para)
    {
        // A null array or one shorter than 12 bytes is skipped without error, and the previous
        // field values stay.
        if(para == null || para.length<12)
            return;

        SensorExposure = ((para[0] & 0x00ff) + ((para[1]<<8) & 0xff00));
        SensorRedGain = ((para[2] & 0x00ff) + ((para[3]<<8) & 0xff00));
        SensorGreenGain1 = ((para[4] & 0x00ff) + ((para[5]<<8) & 0xff00));
        SensorGreenGain2 = ((para[6] & 0x00ff) + ((para[7]<<8) & 0xff00));
        SensorBlueGain = ((para[8] & 0x00ff) + ((para[9]<<8) & 0xff00));
        CheckSum = ((para[10] & 0x00ff) + ((para[11]<<8) & 0xff00));
    }

    public boolean checkDataSum()
    {
        // The five values plus 1 form the expected sum. For example, if all five are zero,
        // CheckSum must be 1 for the block to pass.
        int CalcSum = SensorExposure + 1 + SensorRedGain + SensorGreenGain1 + SensorGreenGain2 + SensorBlueGain;

        // The sum is cut to 16 bits to match CheckSum's width.
        CalcSum = (CalcSum & 0x0000ffff);

        if(CalcSum != CheckSum)
            return false;
        else
            return true;
    }
}
