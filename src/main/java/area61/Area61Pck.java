/*
 * Converts between Area61 SysEx messages and a command number plus raw argument bytes. On receipt
 * it checks the fixed header, and in both directions it converts arguments to and from 7-bit SysEx
 * data through MivoTia.
 */
package area61;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.SysexMessage;

import mivotia.MivoTia;

import util.Hex;

public class Area61Pck {

    public int cmd;
    /**
     * Null when built with the command-only constructor; toSysex and toString treat null as empty.
     */
    public byte[] args;

    // Area61 sysex packet format:
    // F0 00 20 36 70 01 <cmd> <args as 7-bit sysex data...> F7
    public final static int AREA61MAXNMBARGS = 0x60;
    private static byte[] syxhdr = new byte[] { (byte)0xF0, 0x00, 0x20, 0x36, 0x70, 0x01 };

    /**
     * n_args counts the encoded bytes between the command byte and the trailing F7. A message
     * shorter than header, command and end byte, or one with a different header, throws
     * InvalidMidiDataException.
     */
    public Area61Pck(SysexMessage msg) throws InvalidMidiDataException {
        byte[] msgbytes = msg.getMessage();
        int n_args = msgbytes.length - syxhdr.length - 2;
        if (n_args < 0) throw new InvalidMidiDataException();
        int i, headersz = syxhdr.length;
        for (i = 0; i < headersz; i++) if (msgbytes[i] != syxhdr[i]) throw new InvalidMidiDataException();
        cmd = (msgbytes[headersz]&0xff);
        if (n_args > 0) args = MivoTia.sysexdat2rawdat(msgbytes, headersz+1, n_args);
        else args = new byte[0];
    }
    
    private void construct(int cmd, byte[] arg) {
        this.args = arg; this.cmd = cmd;
    }
    
    public Area61Pck(int cmd, byte[] arg) {
        construct(cmd, arg);
    }
    public Area61Pck(int cmd) {
        construct(cmd,null);
    }

    /**
     * cmd is masked to 7 bits so that it stays a legal SysEx data byte. Returns null if
     * javax.sound.midi rejects the assembled bytes.
     */
    public SysexMessage toSysex() {
        byte[] argsyx; if (args == null) argsyx = new byte[0]; else argsyx = MivoTia.rawdat2sysexdat(args, 0, args.length);
        byte[] syxdat = new byte[syxhdr.length+1+argsyx.length+1]; int i, j = 0;
        for (i = 0; i < syxhdr.length; i++) syxdat[j++] = syxhdr[i];
        syxdat[j++] = (byte)(cmd&0x7f);
        for (i = 0; i < argsyx.length; i++) syxdat[j++] = argsyx[i];
        syxdat[j++] = (byte)0xf7;
        SysexMessage res = new SysexMessage();
        try {
            res.setMessage(syxdat, syxdat.length);
        } catch (InvalidMidiDataException e) {
            res = null;
        }
        return res;
    }

    @Override
    public String toString() {
        String res = "(";
        byte[] args = (this.args == null) ? new byte[0] : this.args; // as in toSysex
        // The count includes the command byte, so a ping with no arguments shows #=1.
        res += "#="+(args.length+1)+")";
        res += Hex.byte2hex((byte)cmd);
        for (int i = 0; i < args.length; i++) {
            res += " ";
            res += Hex.byte2hex(args[i]);
        }
        return res;
    }

}
