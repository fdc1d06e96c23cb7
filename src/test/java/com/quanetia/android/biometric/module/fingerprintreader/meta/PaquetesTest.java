/*
 * Builds packets word by word with paquete and checks each decoder three ways: the decoded fields,
 * the checksum test on a good and a bad sum, and what a buffer one byte too short or null does.
 * Three decoders are expected to ignore such input and keep the previous packet, while
 * FakeAntiData is expected to throw.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The reader's parameter packets: little-endian decoding, checksums and short input. */
public class PaquetesTest {

    /** Little-endian 16-bit values, one after the other. */
    private static byte[] paquete(int... valores) {
        // Two bytes per value, low byte first, so 0x1234 becomes 34 12. The byte casts keep only
        // the low 8 bits of each part, so 0xFFFF becomes FF FF.
        byte[] p = new byte[valores.length * 2];
        for (int i = 0; i < valores.length; i++) { p[2 * i] = (byte) valores[i]; p[2 * i + 1] = (byte) (valores[i] >> 8); }
        return p;
    }

    @Test
    public void distortionDecodesUnsignedAndMasksItsSumTo16Bits() {
        DistortionParams d = new DistortionParams();
        // 0x1234 + 12 ones + 0xFFFF + 1 = 0x11240, which the mask cuts to 0x1240.
        d.unPacket(paquete(0x1234, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0xFFFF, 0x1240));
        assertEquals(0x1234, d.getOrgLeft());
        assertEquals(0xFFFF, d.getDstHeight());
        assertTrue(d.checkDataSum());
        d.unPacket(paquete(0x1234, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0xFFFF, 0x1241));
        assertFalse(d.checkDataSum());
        // 29 bytes is one short of the 15 words (30 bytes) above. Together with the null call, the
        // asserts below expect both to be ignored, leaving the last packet's fields and its
        // checksum 0x1241.
        d.unPacket(new byte[29]);
        d.unPacket(null);
        assertEquals(0x1234, d.getOrgLeft());
        assertEquals(0x1241, d.getCheckSum());
    }

    @Test
    public void exposureMasksItsSumTo16Bits() {
        ExposureParams e = new ExposureParams();
        // The five fields sum to 0x0102 + 2 + 3 + 4 + 5 = 0x0102 + 14, one less than the sixth
        // word.
        e.unPacket(paquete(0x0102, 2, 3, 4, 5, 0x0102 + 15));
        assertEquals(0x0102, e.getSensorExposure());
        assertEquals(5, e.getSensorBlueGain());
        assertTrue(e.checkDataSum());
        // 0xFFFF + 4 + 1 = 0x10004, which the mask cuts to 4.
        e.unPacket(paquete(0xFFFF, 1, 1, 1, 1, 4));
        assertTrue(e.checkDataSum());
        e.unPacket(paquete(0xFFFF, 1, 1, 1, 1, 5));
        assertFalse(e.checkDataSum());
        e.unPacket(new byte[11]);
        assertEquals(0xFFFF, e.getSensorExposure());
    }

    @Test
    public void perspectiveValuesAreSigned() {
        PerspAdjustParams p = new PerspAdjustParams();
        // Read as signed 16-bit values, 0xFFFE is -2 and 0x8000 is -32768, while 0x7FFF stays
        // 32767.
        p.unPacket(paquete(0xFFFE, 0x7FFF, 0x8000, 3, 0));
        assertEquals(-2, p.getLeft());
        assertEquals(32767, p.getTop());
        assertEquals(-32768, p.getRight());
        assertEquals(3, p.getBottom());
        // 9 bytes is one short of the five words, so the first field is expected to keep -2.
        p.unPacket(new byte[9]);
        assertEquals(-2, p.getLeft());
    }

    @Test
    public void fakeAntiReadsSignedIntsAndThrowsOnShortInput() {
        FakeAntiData f = new FakeAntiData();
        // Each int takes two words, low word first. 0x5678 then 0x1234 gives 0x12345678, and 0
        // then 0x8000 gives 0x80000000, which is Integer.MIN_VALUE. The status is the sixth pair,
        // 7.
        f.UnPacket(paquete(0xFFFF, 0xFFFF, 0x5678, 0x1234, 0, 0x8000, 0, 0, 0, 0, 7, 0));
        assertEquals(-1, f.getD1());
        assertEquals(0x12345678, f.getD2());
        assertEquals(Integer.MIN_VALUE, f.getD3());
        assertEquals(7, f.getStatus());
        // 23 bytes is one short of the 24 used above. Here the decoder is expected to throw rather
        // than ignore the packet.
        try { f.UnPacket(new byte[23]); throw new AssertionError("no exception"); } catch (ArrayIndexOutOfBoundsException expected) { }
        try { f.UnPacket(null); throw new AssertionError("no exception"); } catch (NullPointerException expected) { }
    }
}
