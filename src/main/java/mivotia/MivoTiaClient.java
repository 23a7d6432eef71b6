package mivotia;

import javax.sound.midi.MidiMessage;

/**
 * Transmit events follow sends through MivoTia.send; receive events arrive from the device thread.
 */
public interface MivoTiaClient {
	// to be implemented by objects that use the MivoTia interface

	public void onTxMsg(MidiMessage msg); // event for message transmission
	public void onRxMsg(MidiMessage msg); // receive event
}
