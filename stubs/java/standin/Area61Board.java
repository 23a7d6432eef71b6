// Stand-in for the Area61 board, a device that is not rebuilt here: it answers ping and flash
// writes the way the program expects, with nothing of the real firmware behind it.
package standin;

import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.SysexMessage;

import area61.Area61;
import area61.Area61Pck;

/**
 * One board for the whole JVM: 64 KB of blank flash, running its application. Messages are
 * answered from a daemon thread of its own, never inside the sender's call.
 */
class Area61Board {

    private final static int SYSLDRADR = 0xF000;
    private final static byte[] flash = new byte[65536];
    private static boolean runsSysldr = false;
    private final static LinkedBlockingQueue<MidiMessage> queue = new LinkedBlockingQueue<MidiMessage>();

    static {
        java.util.Arrays.fill(flash, (byte)0xFF);
        Thread thread = new Thread() {
            public void run() {
                for (;;) {
                    try { handle(queue.take()); } catch (InterruptedException e) { return; }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    static void receive(MidiMessage msg) { queue.add(msg); }

    private static void handle(MidiMessage msg) {
        if (!(msg instanceof SysexMessage)) return;
        Area61Pck pck;
        try { pck = new Area61Pck((SysexMessage)msg); } catch (InvalidMidiDataException e) { return; }
        if (pck.cmd == Area61.SYXCMD_PING_REQ) {
            answer(new Area61Pck(Area61.SYXCMD_PING_RSP, version()));
        } else if (pck.cmd == Area61.SYXCMD_WRITEFLASH_REQ) {
            byte[] a = pck.args;
            int status = Area61.SYXCMD_WRITEFLASH_RSP_OK;
            if (a.length < 4) status = Area61.SYXCMD_WRITEFLASH_RSP_SYNTAX;
            else {
                int adr = (a[2]&0xff) | (a[3]&0xff)<<8, n = a.length-4;
                if (crc16(a) != ((a[0]&0xff) | (a[1]&0xff)<<8)) status = Area61.SYXCMD_WRITEFLASH_RSP_CRCERR;
                else if (adr+n > flash.length) status = Area61.SYXCMD_WRITEFLASH_RSP_ADRERR;
                else {
                    System.arraycopy(a, 4, flash, adr, n);
                    // A block at the start of an image restarts the board in it, unanswered.
                    if (n > 0 && (adr == 0 || adr == SYSLDRADR)) { runsSysldr = adr == SYSLDRADR; return; }
                }
            }
            answer(new Area61Pck(Area61.SYXCMD_WRITEFLASH_RSP, new byte[] { (byte)status }));
        }
    }

    private static void answer(Area61Pck pck) {
        Area61StandInProvider.IN.transmit(pck.toSysex());
    }

    /**
     * Reflected 0xA001 CRC-16 from 0xFFFF over the address bytes and the data of a block.
     */
    private static int crc16(byte[] args) {
        int crc = 0xFFFF;
        for (int i = 2; i < args.length; i++) {
            crc ^= args[i]&0xff;
            for (int n = 0; n < 8; n++) crc = (crc&1) != 0 ? (crc>>1)^0xA001 : crc>>1;
        }
        return crc;
    }

    /**
     * The "##AREA61##VS" marker's NN.NN digits as two bytes of nibbles, from the part of flash
     * that runs; 0, 0 where there is none.
     */
    private static byte[] version() {
        byte[] cookie = "##AREA61##VS".getBytes();
        int beg = runsSysldr ? SYSLDRADR : 0, end = runsSysldr ? flash.length : SYSLDRADR;
        for (int i = beg; i + cookie.length + 5 <= end; i++) {
            int j = 0;
            while (j < cookie.length && flash[i+j] == cookie[j]) j++;
            if (j == cookie.length) {
                int d = i + j;
                return new byte[] { (byte)((flash[d]-'0')<<4 | (flash[d+1]-'0')), (byte)((flash[d+3]-'0')<<4 | (flash[d+4]-'0')) };
            }
        }
        return new byte[] { 0, 0 };
    }
}
