package area61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiMessage;

import org.junit.Test;

import mivotia.MivoTia;

/**
 * The jobs against the board stand-in, which keeps its flash for the whole JVM: each test leaves
 * the board running its application.
 */
public class Area61Test {

    /**
     * The listener and the test run on different threads, and a copy-on-write list lets seen()
     * iterate while texts are being added.
     */
    private final List<String> status = new CopyOnWriteArrayList<String>();
    /**
     * This holds the highest progress value reported. It is volatile because the listener writes
     * it on another thread than the one the test reads it on.
     */
    private volatile int maxProgress;

    private Area61 area61(String port) {
        MivoTia midi = new MivoTia();
        // With a null port no MIDI ports are set, so requests go nowhere and only the program's
        // own timeout can end a job, as ping() expects.
        if (port != null) { midi.setTxByName(port); midi.setRxByName(port); }
        Area61 area = new Area61(midi);
        area.addListener(new Area61Listener() {
            public void onArea61RxMidiMsg(MidiMessage msg) {}
            public void onArea61TxMidiMsg(MidiMessage msg) {}
            public void onArea61StatusTxt(String str) {
                // notifyAll runs under the same monitor that await() waits on, so a waiting test
                // wakes as soon as a text arrives instead of at the end of its 100 ms poll.
                synchronized (status) { status.add(str); status.notifyAll(); }
            }
            public void onArea61Progress(int progress) { maxProgress = Math.max(maxProgress, progress); }
        });
        return area;
    }

    private boolean seen(String start) {
        for (String s : status) if (s.startsWith(start)) return true;
        return false;
    }

    /** Waits for a status text that begins with start. */
    private void await(String start) throws InterruptedException {
        // The deadline bounds the whole wait, and wait(100) rechecks both the texts and the clock
        // even when no notify comes.
        long end = System.currentTimeMillis() + 20000;
        synchronized (status) {
            while (!seen(start) && System.currentTimeMillis() < end) status.wait(100);
        }
        // The check is repeated after the loop so that a timeout fails with the collected texts in
        // its message.
        assertTrue("no '" + start + "' in " + status, seen(start));
    }

    /**
     * A HEX file of 32 KB less one byte from address 0 that begins with text: enough blocks that
     * an abort comes while they go out, the top one 63 bytes long.
     */
    static String firmware(String text) throws IOException {
        byte[] data = new byte[0x7FFF];
        // The text comes first so the program can find its marker there; every later byte is the
        // low byte of its index.
        for (int i = 0; i < data.length; i++) data[i] = i < text.length() ? (byte)text.charAt(i) : (byte)i;
        StringBuilder sb = new StringBuilder();
        for (int adr = 0; adr < data.length; adr += 16) {
            // This is the Intel HEX checksum: the two's complement of the low byte of the sum of
            // the count, address and data bytes. Adding adr whole does no harm, since only the low
            // 8 bits survive. The last record starts at 0x7FF0 with n = 0x7FFF - 0x7FF0 = 15.
            int n = Math.min(16, data.length - adr), sum = n + (adr >> 8) + adr;
            sb.append(String.format(":%02X%04X00", n, adr));
            for (int i = 0; i < n; i++) { sb.append(String.format("%02X", data[adr + i])); sum += data[adr + i]; }
            sb.append(String.format("%02X\n", -sum & 0xff));
        }
        File f = File.createTempFile("firmware", ".hex");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) { w.write(sb + ":00000001FF\n"); }
        return f.getPath();
    }

    @Test
    public void ping() throws InterruptedException {
        area61("Area61 stand-in").reqPing();
        await("connected to swvs ");
        status.clear();
        area61(null).reqPing();
        await("ERROR: timeout");
    }

    @Test
    public void updateFromApplication() throws Exception {
        area61("Area61 stand-in").reqUpdateFW(firmware("##AREA61##VS01.07"));
        await("loading sysldr HEX file");
        status.clear();
        // The board's flash lasts for the whole JVM, so an earlier test may already have left it
        // reporting 01.07. Clearing the list makes this wait need a report that comes after the
        // sysldr load.
        await("connected to swvs 01.07");
        assertEquals(100, maxProgress);
    }

    @Test
    public void updateFromSystemLoader() throws Exception {
        Area61 area = area61("Area61 stand-in");
        String fw = firmware("##AREA61##VS01.07");
        area.reqUpdateFW(fw);
        await("loading firmware HEX file");
        // An abort while firmware blocks go out leaves the board in the system loader written
        // before them, which the ping below must report.
        area.reqAbort();
        Thread.sleep(500); // the answer to the last block sent
        area.reqPing();
        await("connected to SYSLDR 01.05");
        status.clear();
        area.reqUpdateFW(fw);
        await("connected to swvs 01.07");
        // A board already running the system loader gets no new one, so the second update goes
        // straight to the firmware.
        assertFalse(status.contains("loading sysldr HEX file"));
    }

    @Test
    public void errors() throws Exception {
        // With no port, the test plays the board itself by feeding answers into onRxMsg.
        Area61 area = area61(null);
        String[][] cases = {
            { firmware("no marker here"), "ERROR: this is no valid Area61 firmware file" },
            { firmware("##AREA61##VS01.04"), "ERROR: requested firmware version is not MIDI updateable!" },
            { "/nonexistent/fw.hex", "error reading file/nonexistent/fw.hex" },
            { firmware("##AREA61##VS01.07"), "transfer error:3" },
        };
        // Texts pile up across cases, so each check only needs its own text to appear. Every case
        // gets the same ping answer and a write answer with status 3, and only the last, valid
        // file gets far enough to report that status as a transfer error.
        for (String[] c : cases) {
            area.reqUpdateFW(c[0]);
            area.onRxMsg(new Area61Pck(Area61.SYXCMD_PING_RSP, new byte[] { (byte)0x81, 0x05 }).toSysex());
            area.onRxMsg(new Area61Pck(Area61.SYXCMD_WRITEFLASH_RSP, new byte[] { 3 }).toSysex());
            assertTrue(status.toString(), seen(c[1]));
        }
    }
}
