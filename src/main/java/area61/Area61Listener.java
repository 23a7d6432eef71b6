/*
 * Callbacks through which Area61 reports MIDI traffic, status text and percentage progress.
 */
package area61;

import javax.sound.midi.MidiMessage;

public interface Area61Listener {        
    void onArea61RxMidiMsg(MidiMessage msg);
    void onArea61TxMidiMsg(MidiMessage msg);
    void onArea61StatusTxt(String str);
    void onArea61Progress(int progress);     
}
