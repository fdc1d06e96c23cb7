/*
 * Decodes a 30-byte block into fifteen unsigned 16-bit little-endian values that describe a source
 * rectangle, four corner points and a target size, and checks them against the block's trailing
 * checksum. Call unPacket first, then checkDataSum, which reads the fields unPacket filled. If
 * unPacket rejects its input, the fields keep their earlier values (zero on a new object), so a
 * later check compares stale data. Only the target width and height can be changed after decoding.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

public class DistortionParams {

    private int OrgLeft ;
    private int OrgTop ;
    private int OrgWidth ;
    private int OrgHeight ;
    private int LeftTopX ;
    private int LeftTopY ;
    private int RightTopX ;
    private int RightTopY ;
    private int LeftBottomX ;
    private int LeftBottomY ;
    private int RightBottomX ;
    private int RightBottomY ;
    private int DstWidth ;
    private int DstHeight ;
    private int CheckSum ;

    public int getOrgLeft() {
        return OrgLeft;
    }

    public int getOrgTop() {
        return OrgTop;
    }

    public int getOrgWidth() {
        return OrgWidth;
    }

    public int getOrgHeight() {
        return OrgHeight;
    }

    public int getLeftTopX() {
        return LeftTopX;
    }

    public int getLeftTopY() {
        return LeftTopY;
    }

    public int getRightTopX() {
        return RightTopX;
    }

    public int getRightTopY() {
        return RightTopY;
    }

    public int getLeftBottomX() {
        return LeftBottomX;
    }

    public int getLeftBottomY() {
        return LeftBottomY;
    }

    public int getRightBottomX() {
        return RightBottomX;
    }

    public int getRightBottomY() {
        return RightBottomY;
    }

    public int getDstWidth() {
        return DstWidth;
    }

    /**
     * checkDataSum sums the current fields, so changing DstWidth or DstHeight after unPacket
     * changes the computed sum, while CheckSum keeps its decoded value.
     */
    public void setDstWidth(int DstWidth) {
        this.DstWidth = DstWidth;
    }

    public int getDstHeight() {
        return DstHeight;
    }

    public void setDstHeight(int DstHeight) {
        this.DstHeight = DstHeight;
    }

    public int getCheckSum() {
        return CheckSum;
    }

    public void unPacket(byte[] para)
    {
        // A null or short array is ignored silently: no exception and no field change. Bytes past
        // index 29 are not read.
        if(para == null || para.length<30)
            return;

        // Each field uses two bytes: the low byte comes first and is masked with 0xff to undo sign
        // extension, and the high byte is shifted into bits 8 to 15. For example, bytes 0x34 then
        // 0x12 give 0x1234, which is 4660. Every result lies in the range 0 to 65535.
        OrgLeft = ((para[0] & 0x00ff) + ((para[1]<<8) & 0xff00));
        OrgTop = ((para[2] & 0x00ff) + ((para[3]<<8) & 0xff00));
        OrgWidth = ((para[4] & 0x00ff) + ((para[5]<<8) & 0xff00));
        OrgHeight = ((para[6] & 0x00ff) + ((para[7]<<8) & 0xff00));
        LeftTopX = ((para[8] & 0x00ff) + ((para[9]<<8) & 0xff00));
        LeftTopY = ((para[10] & 0x00ff) + ((para[11]<<8) & 0xff00));
        RightTopX = ((para[12] & 0x00ff) + ((para[13]<<8) & 0xff00));
        RightTopY = ((para[14] & 0x00ff) + ((para[15]<<8) & 0xff00));
        LeftBottomX = ((para[16] & 0x00ff) + ((para[17]<<8) & 0xff00));
        LeftBottomY = ((para[18] & 0x00ff) + ((para[19]<<8) & 0xff00));
        RightBottomX = ((para[20] & 0x00ff) + ((para[21]<<8) & 0xff00));
        RightBottomY = ((para[22] & 0x00ff) + ((para[23]<<8) & 0xff00));
        DstWidth = ((para[24] & 0x00ff) + ((para[25]<<8) & 0xff00));
        DstHeight = ((para[26] & 0x00ff) + ((para[27]<<8) & 0xff00));
        CheckSum = ((para[28] & 0x00ff) + ((para[29]<<8) & 0xff00));
    }

    public boolean checkDataSum()
    {
        // Adds the fourteen decoded values and 1 more, so a block that is all zero except its
        // checksum needs CheckSum equal to 1.
        int CalcSum = OrgLeft + 1 + OrgTop + OrgWidth + OrgHeight
                + LeftTopX + LeftTopY + RightTopX + RightTopY
                + LeftBottomX + LeftBottomY + RightBottomX + RightBottomY
                + DstWidth + DstHeight;

        // Masking keeps only the low 16 bits, to match the two-byte CheckSum. For example, a total
        // of 70000 becomes 70000 minus 65536, which is 4464.
        CalcSum = (CalcSum & 0x0000ffff);

        if(CalcSum != CheckSum)
            return false;
        else
            return true;
    }
}
