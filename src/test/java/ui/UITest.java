package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.sound.midi.ShortMessage;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import area61.Area61;
import mivotia.MivoTia;

public class UITest {

	/**
	 * Collects every component of the given type below c, depth first, into found, and returns
	 * found.
	 */
	private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container)child, type, found);
		}
		return found;
	}

	@Test
	public void startShowsTheStandInPorts() throws Exception {
		// Removing the saved input means the port stored afterwards can only come from this start,
		// which the last check reads back.
		Preferences.userNodeForPackage(UI.class).remove("midiinp");
		UI.main(new String[0]);
		JFrame frame = null;
		// The window may become visible only after main returns, so this polls up to 100 times at
		// 100 ms for a visible JFrame.
		for (int i = 0; i < 100 && frame == null; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) if (f instanceof JFrame && f.isVisible()) frame = (JFrame)f;
		}
		List<JComboBox> combos = find(frame.getContentPane(), JComboBox.class, new ArrayList<JComboBox>());
		assertEquals(2, combos.size());
		for (JComboBox combo : combos) assertEquals("Area61 stand-in", combo.getItemAt(0));
		// Status events from before the window exists leave no line in the log.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		assertEquals(0, find(frame.getContentPane(), JList.class, new ArrayList<JList>()).get(0).getModel().getSize());
		// The chosen input is kept where a user without extra rights can write it.
		assertEquals("Area61 stand-in", Preferences.userNodeForPackage(UI.class).get("midiinp", ""));
	}

	@Test
	public void monitorShowsThePing() throws Exception {
		MivoTia midi = new MivoTia();
		midi.setTxByName("Area61 stand-in");
		midi.setRxByName("Area61 stand-in");
		Area61 area = new Area61(midi);
		MidiMon mon = new MidiMon(area);
		area.reqPing();
		JTextArea text = find(mon.getContentPane(), JTextArea.class, new ArrayList<JTextArea>()).get(0);
		// The answer arrives from another thread, so this polls for up to 5 s for an RX line.
		for (int i = 0; i < 50 && !text.getText().contains("RX:"); i++) Thread.sleep(100);
		assertTrue(text.getText(), text.getText().contains("TX:sysex {f0 00 20 36 70 01 00 f7}\n"));
		assertTrue(text.getText(), text.getText().contains("RX:sysex {f0 00 20 36 70 01 01 "));

		assertEquals("note on (60,100)", mon.msg2str(new ShortMessage(ShortMessage.NOTE_ON, 60, 100)));
		assertEquals("NRPN_MSB = 5", mon.msg2str(new ShortMessage(ShortMessage.CONTROL_CHANGE, MivoTia.NRPN_MSB, 5)));
		// data1 holds the low 7 bits and data2 the high 7, so 0x40 << 7 | 0x01 = 0x2001 (8193),
		// which shows that the value is printed in hex.
		assertEquals("pitchbend = 2001", mon.msg2str(new ShortMessage(ShortMessage.PITCH_BEND, 0x01, 0x40)));
		mon.dispose();
	}
}
