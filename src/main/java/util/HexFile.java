/*
 * Loads Intel hex text from a stream into a caller-supplied byte array, storing each data byte at
 * its record's address and tracking the lowest and highest addresses written. Both constructors
 * only keep the stream, and read parses it one character at a time. A column counter decides which
 * record field the current hex pair fills. The upper 16 address bits come from extended linear
 * address records and carry over to later data records. Reading closes the stream when it reaches
 * an EOF record or the end of input.
 */
package util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read Intel Hexfiles
 *
 */
public class HexFile {
    String loc;

    /**
     * read resets these to 0 and 0x0fffffff, and they keep those values if no data byte lands in
     * the buffer.
     */
    private int highest_adr;
    private int lowest_adr;

    private InputStream is = null;

    private void construct(InputStream is) throws IOException {
        this.is = is;
    }

    public HexFile(InputStream is) throws IOException {
        construct(is);
    }

    public HexFile(String loc) throws IOException {
        this.loc = loc;
        highest_adr = 0x00000000;
        lowest_adr = 0x0fffffff;

        FileInputStream is = new FileInputStream(loc);
        construct(is);
    }

    public int getHighestAdr() { return highest_adr; }
    public int getLowestAdr() { return lowest_adr; }

    public void read(byte[] buf) throws IOException {
        // -1 means characters are skipped until the next ':'. After that, col counts hex digits,
        // so odd columns hold a high nibble and even columns complete a byte.
        int col = -1; // column in a line
        byte[] readBuf = new byte[1];
        int byteCount = 0;
        int adr = 0;
        int type = 0xff;
        int value = 0;

        if (is == null) {
            throw new IOException("no inputstream");
        }
        highest_adr = 0x00000000;
        lowest_adr = 0x0fffffff;
        for(;;) {
            if (is.read(readBuf) < 0) {
                // end of stream without an EOF record
                is.close();
                return;
            }
            char c = (char) readBuf[0];
            if (col < 0) {
                if (c == ':') {
                    col = 0;
                }
            } else {
                col += 1;
                if ((col & 1) != 0) {
                    value = Hex.hex2nibble(c);
                    value <<= 4;
                } else {
                    value |= Hex.hex2nibble(c);
                    // Even columns map to fields: 2 is the byte count, 4 and 6 are the low 16
                    // address bits, 8 is the record type, and 10 onward is the payload.
                    switch (col) {
                    case 2:
                        byteCount = value;
                        break;
                    case 4:
                        adr &= ~0x0000ff00;
                        adr |= value << 8;
                        break;
                    case 6:
                        adr &= ~0x000000ff;
                        adr |= value;
                        break;
                    case 8:
                        // record type
                        type = value;
                        switch(type) {
                        case 0x00:          // Data record
                        case 0x04:          // Extended Linear Address record
                            break;
                        case 0x01:          // EOF record
                            is.close();
                            return;
                        default:            // unimplemented record type
                            type = 0xff;
                            col = -1;       // ignore line
                        }
                        break;
                    default:
                        switch (type) {
                        case 0x00:
                            // Payload bytes sit at columns 10 through 2*byteCount+8. With
                            // byteCount 2, data lands at columns 10 and 12, and the checksum at
                            // column 14 fails 14 < 13, ending the record.
                            if (col < 2 * byteCount + 9) {
                                // A byte addressed past the buffer end is dropped and adr stays
                                // put, but parsing of the record continues.
                                if (adr < buf.length) {
                                    buf[adr] = (byte) value;
                                    if (adr > highest_adr)
                                        highest_adr = adr;
                                    if (adr < lowest_adr)
                                        lowest_adr = adr;
                                    adr++;
                                }
                            } else {
                                col = -1;
                            }
                            break;
                        case 0x04:
                            // Column 10 sets address bits 24–31 and column 12 sets bits 16–23. The
                            // low 16 bits are overwritten by the next data record's address field.
                            switch (col) {
                            case 10:
                                adr &= ~0xff000000;
                                adr |= value << 24;
                                break;
                            case 12:
                                adr &= ~0x00ff0000;
                                adr |= value << 16;
                                col = -1;       // ignore checksum
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
