// Stand-in for the Area61 board, a device that is not rebuilt here: Java Sound lists it as two
// MIDI ports named "Area61 stand-in", one the program sends to and one it hears from.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class Area61StandInProvider extends MidiDeviceProvider {

    // Both ports and their Info objects are made once: Info equality is identity, and Java Sound
    // may make several providers.
    final static Port OUT = new Port(-1, 0);
    final static Port IN = new Port(0, -1);

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { OUT.info, IN.info };
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info == OUT.info) return OUT;
        if (info == IN.info) return IN;
        throw new IllegalArgumentException("not an Area61 stand-in port");
    }

    static class Port implements MidiDevice {
        private final MidiDevice.Info info = new MidiDevice.Info("Area61 stand-in", "none", "stand-in for the Area61 board", "1") {};
        private final int maxReceivers, maxTransmitters;
        private final List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();
        private boolean open = false;

        Port(int maxReceivers, int maxTransmitters) {
            this.maxReceivers = maxReceivers; this.maxTransmitters = maxTransmitters;
        }

        void transmit(MidiMessage msg) {
            for (Transmitter t : transmitters) if (t.getReceiver() != null) t.getReceiver().send(msg, -1);
        }

        public MidiDevice.Info getDeviceInfo() { return info; }
        public void open() { open = true; }
        public void close() { open = false; transmitters.clear(); }
        public boolean isOpen() { return open; }
        public long getMicrosecondPosition() { return -1; }
        public int getMaxReceivers() { return maxReceivers; }
        public int getMaxTransmitters() { return maxTransmitters; }

        public Receiver getReceiver() throws MidiUnavailableException {
            if (maxReceivers == 0) throw new MidiUnavailableException("no receiver");
            return new Receiver() {
                // close() does nothing here, so send keeps working after it, whereas a Java Sound
                // Receiver throws IllegalStateException once closed.
                public void send(MidiMessage msg, long ts) { Area61Board.receive(msg); }
                public void close() {}
            };
        }

        /**
         * This is always an empty list, even after getReceiver(), unlike Java Sound, where it
         * lists the device's open receivers.
         */
        public List<Receiver> getReceivers() { return new ArrayList<Receiver>(); }

        public Transmitter getTransmitter() throws MidiUnavailableException {
            if (maxTransmitters == 0) throw new MidiUnavailableException("no transmitter");
            Transmitter t = new Transmitter() {
                private Receiver receiver;
                public void setReceiver(Receiver receiver) { this.receiver = receiver; }
                public Receiver getReceiver() { return receiver; }
                public void close() { transmitters.remove(this); }
            };
            transmitters.add(t);
            return t;
        }

        public List<Transmitter> getTransmitters() { return new ArrayList<Transmitter>(transmitters); }
    }
}
