/*
 * Checks that an Area61Pck comes back unchanged after being turned into a sysex message and
 * parsed, checks its text form, and checks that parsing refuses another maker's sysex.
 */
package area61;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.SysexMessage;

import org.junit.Test;

public class Area61PckTest {

    @Test
    public void sysexRoundTrip() throws InvalidMidiDataException {
        // 0xF0 and 0x81 have bit 7 set, which a MIDI sysex data byte cannot carry, so these bytes
        // must still come back intact after the trip through sysex.
        byte[] args = { 0x12, (byte)0xF0, 0x00, (byte)0x81 };
        Area61Pck pck = new Area61Pck(new Area61Pck(Area61.SYXCMD_WRITEFLASH_REQ, args).toSysex());
        assertEquals(Area61.SYXCMD_WRITEFLASH_REQ, pck.cmd);
        assertArrayEquals(args, pck.args);
        assertEquals("(#=1)00", new Area61Pck(Area61.SYXCMD_PING_REQ).toString());
    }

    @Test(expected = InvalidMidiDataException.class)
    public void otherMakersSysexIsRefused() throws InvalidMidiDataException {
        // The ID bytes 00 20 37 differ in the last byte from the 00 20 36 that the program's own
        // pings carry, as UITest shows.
        byte[] msg = { (byte)0xF0, 0x00, 0x20, 0x37, 0x70, 0x01, 0x00, (byte)0xF7 };
        new Area61Pck(new SysexMessage(msg, msg.length));
    }
}
