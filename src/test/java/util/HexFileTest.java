/*
 * Feeds small Intel HEX texts to HexFile and checks where their data lands in the buffer and which
 * address range is reported.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class HexFileTest {

    private HexFile read(String text, byte[] buf) throws IOException {
        HexFile hf = new HexFile(new ByteArrayInputStream(text.getBytes()));
        hf.read(buf);
        return hf;
    }

    @Test
    public void dataRecordsLandAtTheirAddresses() throws IOException {
        byte[] buf = new byte[0x200];
        // The first record's checksum is 02+01+00+00+12+AB = 0xC0, and -0xC0 & 0xFF = 0x40. The
        // second record's three bytes end at 0x112, so the highest address is that of the last
        // byte, not the address one past it.
        HexFile hf = read(":0201000012AB40\n:03011000C0FFEE3F\n:00000001FF\n", buf);
        assertEquals(0x12, buf[0x100]);
        assertEquals((byte)0xAB, buf[0x101]);
        assertEquals((byte)0xEE, buf[0x112]);
        assertEquals(0x100, hf.getLowestAdr());
        assertEquals(0x112, hf.getHighestAdr());
    }

    @Test
    public void extendedLinearAddressMovesTheData() throws IOException {
        byte[] buf = new byte[0x10000];
        HexFile hf = read(":020000040800F2\n:0100000055AA\n:00000001FF\n", buf);
        // An extended address of 0x0800 puts the byte at 0x08000000, past this buffer. It does not
        // wrap to address 0 and leaves the highest address at 0.
        assertEquals(0, buf[0]);
        assertEquals(0, hf.getHighestAdr());
        // The first byte of the record is address bits 24..31, the second bits 16..23.
        buf = new byte[0x10010];
        hf = read(":020000040001F9\n:0100000055AA\n:00000001FF\n", buf);
        assertEquals(0x55, buf[0x10000]);
        assertEquals(0x10000, hf.getLowestAdr());
    }

    @Test
    public void unknownRecordTypeIsSkipped() throws IOException {
        byte[] buf = new byte[0x10];
        // Type 03 carries a start address, not data, and skipping it must still let the next data
        // record be read.
        HexFile hf = read(":0400000300000000F9\n:010002007786\n:00000001FF\n", buf);
        assertEquals(0x77, buf[2]);
        assertEquals(2, hf.getLowestAdr());
    }
}
