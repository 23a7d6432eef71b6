package mivotia;

import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

public class MivoTia {

	protected MidiDevice receiver_dev = null; // the device associated with the Receiver
	protected Receiver receiver;
	
	protected MidiDevice transmitter_dev = null; // device associated with the Transmitter
	protected Transmitter transmitter;
	
	public static final int NRPN_LSB = 0x62;
	public static final int NRPN_MSB = 0x63;
	public static final int DATENTRY_LSB = 0x26;
	public static final int DATENTRY_MSB = 0x06;
	
	protected int lastnrpn_lsb = -1;
	protected int lastnrpn_msb = -1;
	
	protected Vector<MivoTiaClient> clients = new Vector<MivoTiaClient>();

	/**
	 * Lists devices with receivers (tx=true) or transmitters (tx=false). With a non-null name, the
	 * current device of that direction is closed first, and the first device whose name matches
	 * exactly is opened; if none matches, that direction stays unset.
	 */
	protected Vector<String> wlkDevs(boolean tx, String set){
		Vector<String> res = new Vector<String>();
		MidiDevice.Info[] info = MidiSystem.getMidiDeviceInfo();
		
		if(set != null){
			if(tx){
				// The old device must be closed before opening a new one, or it stays open; a null
				// set only lists and leaves the current choice alone.
				if (receiver_dev != null) { receiver_dev.close(); receiver_dev = null; receiver = null; }
			}else{
				if (transmitter_dev != null) { transmitter_dev.close(); transmitter_dev = null; transmitter = null;}
			}
		}
		
		for(int i = 0; i < info.length; i++){
			try{
				MidiDevice dev = MidiSystem.getMidiDevice(info[i]);
				String name = dev.getDeviceInfo().getName();
				if(tx){
					// A value of -1 means unlimited, so only 0 excludes a device.
					if(dev.getMaxReceivers() != 0){
						res.add(name);
						// Names are not unique; only the first device with the name is opened.
						if(set != null && receiver_dev == null && set.compareTo(name) == 0){
							dev.open();
							receiver_dev = dev;
							receiver = dev.getReceiver();
						}
					}
				}else{
					if(dev.getMaxTransmitters() != 0){
						res.add(name);
						if(set != null && transmitter_dev == null && set.compareTo(name) == 0){
							dev.open();
							transmitter_dev = dev;
							transmitter = dev.getTransmitter();
							// Incoming messages are passed to every registered client, on the
							// thread that delivers them.
							transmitter.setReceiver(new Receiver() {
								public void send(MidiMessage msg, long ts) {
									for(int i = 0; i < clients.size(); i++){
										MivoTiaClient cl = clients.get(i);
										cl.onRxMsg(msg);
									}
								}
								public void close() {
									clients.removeAllElements();
								}
							});
						}
					}
				}
			}catch(MidiUnavailableException e){}
		}
		return res;
	}

	public Vector<String> getTxVector() {return(wlkDevs(true, null)); }
	public Vector<String> getRxVector() {return(wlkDevs(false, null));}
	public void setTxByName(String name){wlkDevs(true, name);}
	public void setRxByName(String name){wlkDevs(false, name);}
	
	// send a MIDI message to the hardware
	public synchronized void send(MidiMessage msg){
		if(receiver != null){
			// A timestamp of -1 means send now. Clients see the message only after it was handed
			// to the receiver, and nothing is sent when no output is set.
			receiver.send(msg, -1);
			for(int i = 0; i < clients.size(); i++){
				MivoTiaClient cl = clients.get(i);
				cl.onTxMsg(msg);
			}
		};
	}

	// return the name of the transmitter (readonly)
	public String getRxName(){ 
		String res = "-";
		if(transmitter_dev != null){ res = transmitter_dev.getDeviceInfo().getName(); }
		return res;
	}
	// return the name of the receiver (readonly)
	public String getTxName(){ 
		String res = "-";
		if(receiver_dev != null){ res = receiver_dev.getDeviceInfo().getName(); }
		return res;
	}

	// send a NRPN parameter value (NRPN select is only sent when it changed)
	public void setNRPN(int nrpn_msb, int nrpn_lsb, int v_msb, int v_lsb){
		// A single message object is reused; each send passes it on before it is overwritten.
		ShortMessage msg = new ShortMessage();
		
		try{
			// The last selected NRPN is cached, so a repeated parameter sends only the data entry.
			// The cache is not reset when the output device changes.
			if(nrpn_msb != lastnrpn_msb){msg.setMessage(ShortMessage.CONTROL_CHANGE, NRPN_MSB, nrpn_msb); send(msg); lastnrpn_msb = nrpn_msb;}
			if(nrpn_lsb != lastnrpn_lsb){msg.setMessage(ShortMessage.CONTROL_CHANGE, NRPN_LSB, nrpn_lsb); send(msg); lastnrpn_lsb = nrpn_lsb;}
			msg.setMessage(ShortMessage.CONTROL_CHANGE, DATENTRY_MSB, v_msb); send(msg);
			// A value LSB of 0 is never sent, so the device keeps whatever LSB it had.
			if(v_lsb != 0){msg.setMessage(ShortMessage.CONTROL_CHANGE, DATENTRY_LSB, v_lsb); send(msg);}
		}catch(InvalidMidiDataException e){
			System.err.println("tried to compose illegal MIDI message!");
		}
	}
	
	public void addClient(MivoTiaClient client) {clients.add(client);}
	public void delClient(MivoTiaClient client) {clients.remove(client);}
	
	// remove all clients
	public void close() {
		clients.removeAllElements();
	}

	// convert 8-bit data to 7-bit sysex data.
	// each group of up to 7 input bytes is preceded by one byte holding their
	// top bits (bit 0 = first byte of the group).
	// output is an array of size sz+(sz-1)/7+1.
	public static byte[] rawdat2sysexdat(byte[] inpdat, int offset, int sz){
		// nr. of entries (7 bit each)
		int n = sz + (sz - 1) / 7  + 1;
		byte[] outdat = new byte[n];
		// generate 7bit stream
		int des = 0;
		
		for (int i = 0; i < sz; i++){
			if((i % 7) == 0){
				byte msb = 0;
				for(int j = 0; j < 7; j++){
					// After seven shifts, the bit set for byte j ends up at bit j; bytes past sz
					// shift in zeros.
					msb >>= 1;
					if((i + j) < sz){
						if((inpdat[i + j + offset] & 0x80) != 0){msb |= 0x40;}
					}
				}
				outdat[des++] = msb;
			}
			outdat[des++] = (byte)(inpdat[i + offset] & 0x7f);
		}
		
		return(outdat);
	}
	
	/**
	 * This reverses rawdat2sysexdat. Every 8th byte starting at 0 is a top-bit header for the next
	 * 7 bytes. Example: sz=10 gives 7+1=8 bytes.
	 */
	public static byte[] sysexdat2rawdat(byte[] inpdat, int offset, int sz){
		// nr. of entries (8 bit each)
		int n = (sz/8*7);
		if(sz%8 > 0){n += sz%8-1;}
		byte[] outdat = new byte[n];
		// generate 8bit stream
		int j = 0; byte msb = 0;
		for (int i = 0; i < sz; i++){
			byte d = inpdat[i + offset];
			if((i % 8) == 0){
				msb = d;
			}else{
				// Bit 0 of the header belongs to the current byte, and the shift moves the next
				// byte's bit into place.
				if((msb & 0x01) != 0){d |= 0x80;}
				msb >>= 1;
				outdat[j++] = d;
			}
		}
		
		return(outdat);
	}

}
