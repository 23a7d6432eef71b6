/*
 * Drives an Area61 device over MIDI SysEx through one state machine, doFsm, both for a version
 * ping and for flash updates. Public requests, packets decoded in onRxMsg and Swing timer expiries
 * all enter doFsm as events. A handler can chain a follow-up self-event, which runs within the
 * same call. An update pings first: a device reporting normal firmware is sent the embedded system
 * loader image, and one reporting the loader is sent the user's firmware file. Images go out in
 * 64-byte blocks from the highest block down, each one acknowledged before the next, while status
 * text and progress are pushed to registered listeners.
 */
package area61;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.SysexMessage;
import javax.swing.Timer;

import mivotia.MivoTia;
import mivotia.MivoTiaClient;

import util.Hex;
import util.HexFile;

public class Area61 implements MivoTiaClient {

    // ------------------- event listener interface mgmt ------------------- //
    private Vector<Area61Listener> listeners;
    private String statustxt;
    private void logSts(String str) {
        statustxt = str;
        for (int i = 0; i < listeners.size(); i++) {
           listeners.get(i).onArea61StatusTxt(str);            
        }       
    }
    private int progress;
    private void setProgress(int progress) {
        this.progress = progress;
        for (int i = 0; i < listeners.size(); i++) {
           listeners.get(i).onArea61Progress(this.progress);          
        }
    }
    /**
     * The last status text and progress are kept in fields so that a listener added mid-transfer
     * is brought up to date at once.
     */
    public void addListener(Area61Listener listener) {
        listeners.add(listener);
        listener.onArea61StatusTxt(statustxt);
        listener.onArea61Progress(progress);
    }
    public void removeListener(Area61Listener listener) {
        listeners.remove(listener);
    }
   
    /**
     * Registers with the MIDI layer so that onRxMsg and onTxMsg get called, and creates a one-shot
     * timer whose firing becomes EV_TIMEOUT. Its 10 ms delay is replaced by startTimeOut before
     * every start.
     */
    public Area61(MivoTia midi) {
        listeners = new Vector<Area61Listener>();
        statustxt = ""; progress = 0;
        mivotia = midi; midi.addClient(this);
        ActionListener timerhnd = new ActionListener() {
            public void actionPerformed(ActionEvent evt) { doFsm(EV_TIMEOUT,null); } 
        };
        timer = new Timer(10,timerhnd); timer.setRepeats(false);
    }
    public void reqPing() { doFsm(EV_START_PING,null); }
    public void reqUpdateFW(String fwname) { doFsm(EV_START_UPDATEFW,fwname); }
    public void reqAbort() { doFsm(EV_REQ_ABORT,null); }

    /**
     * Listeners see every incoming message, Area61 or not. A SysEx whose header does not match
     * makes the Area61Pck constructor throw, and that message is dropped without reaching the
     * state machine.
     */
    public void onRxMsg(MidiMessage msg) {
        for (int i = 0; i < listeners.size(); i++) listeners.get(i).onArea61RxMidiMsg(msg);
        if (msg instanceof SysexMessage) {
            try {
                SysexMessage se = (SysexMessage)msg;
                Area61Pck pck = new Area61Pck(se);
                doFsm(EV_RXPCK, pck);
            } catch (InvalidMidiDataException e) {}
        }
    }
    public void onTxMsg(MidiMessage msg) {
        for (int i = 0; i < listeners.size(); i++) listeners.get(i).onArea61TxMidiMsg(msg);            
    }

    
    public MivoTia getMivoTia() {
        return mivotia;
    }

    private MivoTia mivotia;

    // SysEx cmds & constants
    public final static int SYXCMD_PING_REQ            = 0x00;
    public final static int SYXCMD_PING_RSP            = 0x01;
    public final static int SYXCMD_WRITEFLASH_REQ      = 0x02;
    public final static int SYXCMD_WRITEFLASH_RSP      = 0x03;
    public final static int SYXCMD_READFLASH_REQ       = 0x05;
    public final static int SYXCMD_READFLASH_RSP       = 0x06;
    public final static int SYXCMD_WRITEFLASH_RSP_OK   = 0x00;
    public final static int SYXCMD_WRITEFLASH_RSP_SYNTAX = 0x01;
    public final static int SYXCMD_WRITEFLASH_RSP_ADRERR = 0x02;
    public final static int SYXCMD_WRITEFLASH_RSP_CRCERR = 0x03;

    // FSM
    private final static int STS_IDLE = 0;
    private final static int STS_EXP_PING_RSP1 = 1;
    private final static int STS_EXP_PING_RSP2 = 2;
    private int fsm = STS_IDLE;
    private final static int EV_NULL = 0;
    private final static int EV_START_PING = 1;
    private final static int EV_TIMEOUT = 2;
    private final static int EV_RXPCK = 3;
    private final static int EV_START_UPDATEFW = 4;
    /**
     * Despite sitting among the EV_ values, this is a state, compared only against fsm.
     */
    private final static int STS_EXP_BLKACK = 5;
    private final static int EV_REQ_ABORT = 6;
    /**
     * Self-events, numbered from 100, are raised only inside doFsm to chain the next step of a
     * sequence.
     */
    private final static int EV_SELFEV_GOIDLE = 100;
    private final static int EV_SELFEV_START_FW = 101;
    private final static int EV_SELFEV_START_SYSLDR = 102;
    private final static int BLOCKSIZE = 64;

    // trans ctrl
    private final static int DEFTIMEOUTINMS = 2000;
    private javax.swing.Timer timer;
    /**
     * Stopping first discards any pending expiry from an earlier step; a zero delay leaves the
     * timer stopped.
     */
    private void startTimeOut(int ms) { 
        timer.stop();
        if (ms != 0) {
            timer.setInitialDelay(ms);
            timer.start();
        }
    }
    private void stopTimeOut() { timer.stop(); }

    // programming ctrl
    private String fwfilename;
    private int adr, begadr, endadr;
    private final static int FLASHSIZE = 65536;
    private byte[] fwbuf = new byte[FLASHSIZE]; // we simply request a buffer as big as the total flash size
    /**
     * Bitwise reflected CRC-16 step with polynomial 0xA001. Each round tests only bit 0 of
     * dataByte, so the sign extension that comes from shifting a negative byte never reaches the
     * bits used.
     */
    private int crc16(int crc16, byte dataByte) {
        int n;
        for (n=0; n<8; n++) {
            if (((crc16^dataByte) & 0x01) == 0x01) { crc16>>=1; crc16^=0xa001; }
            else                                   { crc16>>=1;                }
            dataByte>>=1;
        }
        return crc16;
    }
    /**
     * Seeded with 0xFFFF and with no final XOR, which together with 0xA001 matches the
     * CRC-16/MODBUS parameters.
     */
    private int crc16blk(byte[] dat, int offset, int sz) {
        int result = 0xFFFF;
        for (int i = 0; i < sz; i++)
            result = crc16(result,dat[offset+i]);
        return result&0xFFFF;
    }
    /**
     * Sends the block that starts at adr, cut short at endadr; for example, adr 0x1000 with endadr
     * 0x1001 carries 1 byte. The args hold CRC low, CRC high, address low, address high, then the
     * data. The CRC covers the address and data bytes but not itself. Also arms the acknowledge
     * timeout.
     */
    private void startTxCurBlk() {
        int n = BLOCKSIZE; if ((adr+n) > endadr) n = endadr-adr;
        byte[] args = new byte[4+n];
        Area61Pck pck = new Area61Pck(SYXCMD_WRITEFLASH_REQ, args);
        for (int i = 0; i < n; i++) pck.args[4+i] = fwbuf[adr+i];
        pck.args[2] = (byte)(adr&0xff); pck.args[3] = (byte)(adr/256);
        int crc = crc16blk(pck.args, 2, 2+n);
        pck.args[0] = (byte)(crc&0xff); pck.args[1] = (byte)(crc/256);
        mivotia.send(pck.toSysex());
        fsm = STS_EXP_BLKACK; startTimeOut(DEFTIMEOUTINMS);
    }
    /**
     * Scans the loaded range for the cookie and reads the ASCII digits after it as hex nibbles. A
     * dot in the third position means two major digits, so "12.34" gives 0x1234; otherwise "1.05"
     * gives 0x105. Returns 0 when no cookie is found or the range is no longer than the cookie.
     */
    private int findVsCookie() {
        byte[] cookie = { 0x23,0x23,0x41,0x52,0x45,0x41,0x36,0x31,0x23,0x23,0x56,0x53 }; // "##AREA61##VS" on the flash
        int i, j, vs = 0;
        if (endadr-begadr+1 > cookie.length)
            for (i = begadr; i < endadr-cookie.length; i++) {
                boolean match = true;
                for (j = 0; j < cookie.length; j++) match &= fwbuf[i+j] == cookie[j];
                if (match) {
                    if (fwbuf[i+j+2] == '.') vs = ((fwbuf[i+j+0]-'0')<<12)+((fwbuf[i+j+1]-'0')<<8)+((fwbuf[i+j+3]-'0')<<4)+(fwbuf[i+j+4]-'0');
                    else                     vs = ((fwbuf[i+j+0]-'0')<<8) +((fwbuf[i+j+2]-'0')<<4)+(fwbuf[i+j+3]-'0');
                    break;
                }
            }
        return vs;
    }
    
    /**
     * Handles one external event, then each self-event it raises, looping until a handler leaves
     * selfev at EV_NULL. Being synchronized serialises calls from the MIDI receive path, the Swing
     * timer and the request methods, which can arrive on different threads.
     */
    private synchronized void doFsm(int event, Object arg) {
        do {
            Area61Pck pck;
            Area61Pck cpck;
            int selfev = EV_NULL;
            switch (event) {
                case EV_START_PING:
                    // Start requests are ignored unless the machine is idle, so a second request
                    // during a transfer has no effect.
                    if (fsm == STS_IDLE) {
                        fsm = STS_EXP_PING_RSP1; startTimeOut(1000); 
                        logSts("pinging device"); setProgress(0);
                        cpck = new Area61Pck(SYXCMD_PING_REQ); mivotia.send(cpck.toSysex()); 
                    }
                    break;
                case EV_START_UPDATEFW:
                    if (fsm == STS_IDLE) {
                        fsm = STS_EXP_PING_RSP2; startTimeOut(DEFTIMEOUTINMS); 
                        logSts("checking software version"); fwfilename = (String)arg; setProgress(0);
                        cpck = new Area61Pck(SYXCMD_PING_REQ); mivotia.send(cpck.toSysex()); 
                    }
                    break;
                // Accepted in any state; the chained EV_SELFEV_GOIDLE stops the timer and resets
                // fsm.
                case EV_REQ_ABORT:
                    selfev = EV_SELFEV_GOIDLE; logSts("aborted..");
                    break;
                // The timer has already fired, so only the state needs resetting.
                case EV_TIMEOUT:
                    logSts("ERROR: timeout");
                    fsm = STS_IDLE;
                    break;
                case EV_RXPCK:
                    pck = (Area61Pck)arg;
                    switch (fsm) {
                    case STS_EXP_PING_RSP2:
                    case STS_EXP_PING_RSP1:
                        // Defaults to going idle, so a plain ping ends here; only an update ping
                        // overrides this with a load step.
                        selfev = EV_SELFEV_GOIDLE;
                        if (pck.cmd == SYXCMD_PING_RSP) {
                            // Bit 7 of the first byte flags the system loader; its low 7 bits and
                            // the second byte form the major and minor version.
                            int swvs_high = pck.args[0]&0xff, swvs_low = pck.args[1];
                            if ((swvs_high&0x80) != 0) {
                                logSts("connected to SYSLDR "+Hex.byte2hex((byte)(swvs_high&=0x7f))+"."+Hex.byte2hex((byte)swvs_low));
                                if (fsm == STS_EXP_PING_RSP2) selfev = EV_SELFEV_START_FW;
                            } else {
                                logSts("connected to swvs "  +Hex.byte2hex((byte)swvs_high       )+"."+Hex.byte2hex((byte)swvs_low));
                                if (fsm == STS_EXP_PING_RSP2) selfev = EV_SELFEV_START_SYSLDR;
                            }
                        }
                        break;
                    case STS_EXP_BLKACK:
                        if (pck.cmd == SYXCMD_WRITEFLASH_RSP) {
                            if (pck.args[0] == SYXCMD_WRITEFLASH_RSP_OK) {
                                // Blocks are written downward, so after each acknowledged block
                                // adr steps to the next lower one. adr always equals begadr plus a
                                // whole number of blocks, so it lands exactly on begadr.
                                adr -= BLOCKSIZE;
                                // Example: begadr 0, endadr 0x1000 gives progress
                                // 100-(0x0F80*100/4097)=4 after the first ACK.
                                setProgress(100-((adr-begadr)*100/(endadr-begadr+1)));
                                if (adr >= begadr) {
                                    startTxCurBlk();
                                    // The block just sent is the lowest one. The code pauses 3 s
                                    // and goes idle. It then chains a ping when the image began at
                                    // address 0, or otherwise chains loading the firmware file.
                                    if (adr == begadr) {
                                        stopTimeOut();
                                        try { Thread.sleep(3000); } catch (InterruptedException e) {}
                                        fsm = STS_IDLE; selfev = EV_START_PING; // additional ping
                                        logSts("programming done"); if (adr != 0) selfev = EV_SELFEV_START_FW;
                                    }
                                }
                            } else {
                                // args[0] carries one of the SYXCMD_WRITEFLASH_RSP_ error codes.
                                logSts("transfer error:"+pck.args[0]);
                                selfev = EV_SELFEV_GOIDLE;
                            }
                        }
                        break;
                    }
                    break;
                case EV_SELFEV_GOIDLE:
                    fsm = STS_IDLE; stopTimeOut();
                    break;
                case EV_SELFEV_START_FW:
                case EV_SELFEV_START_SYSLDR:
                    try {
                        HexFile hf;
                        if (event == EV_SELFEV_START_SYSLDR) {
                            logSts("loading sysldr HEX file");
                            // The resource is looked up relative to this class's package.
                            InputStream is = getClass().getResourceAsStream("sysldr.hex"); // embedded jar resource
                            hf = new HexFile(is);
                        } else {
                            logSts("loading firmware HEX file"); 
                            hf = new HexFile(fwfilename);
                        }
                        hf.read(fwbuf);
                        begadr = hf.getLowestAdr();
                        // endadr is exclusive, one past the last loaded byte.
                        endadr = hf.getHighestAdr()+1;
                        int vs = findVsCookie();
                        if (vs == 0) {
                            logSts("ERROR: this is no valid Area61 firmware file");
                            selfev = EV_SELFEV_GOIDLE;
                        } else {
                            // Bit 15 of the cookie version marks a loader image. It is cleared
                            // before the minimum check, so loader and firmware images share the
                            // 0x105 limit; 0x104, for example, is rejected.
                            if ((vs&0x8000) == 0) logSts("firmware HEX file vs = "+Hex.byte2hex((byte)(vs>>8))+"."+Hex.byte2hex((byte)(vs&0xff)));
                            else {
                                vs &= 0x7fff; logSts("SYSLDR vs = "+Hex.byte2hex((byte)(vs>>8))+"."+Hex.byte2hex((byte)(vs&0xff)));
                            }
                            if (vs < 0x105) {
                                logSts("ERROR: requested firmware version is not MIDI updateable!");
                                selfev = EV_SELFEV_GOIDLE;
                            } else {
                                int bufsz = (endadr-begadr);
                                logSts("firmware ["+"$"+Hex.word2hex(begadr)+".."+"$"+Hex.word2hex(endadr)+"] successfully read");
                                // Starting block is begadr plus a whole number of blocks, the one
                                // that holds the last byte. Example: begadr 0, endadr 0x1001 gives
                                // bufsz 4097, so adr=4096 and the first block carries 1 byte.
                                adr = (bufsz-1)/BLOCKSIZE; adr = adr*BLOCKSIZE; adr += begadr;
                                logSts("programming...");
                                startTxCurBlk();                        
                            }
                        }
                    } catch (IOException e) { 
                        logSts("error reading file"+e.getMessage());
                        selfev = EV_SELFEV_GOIDLE;
                    }
                    break;
            }
            event = selfev;
        } while (event != EV_NULL);
    }

}
