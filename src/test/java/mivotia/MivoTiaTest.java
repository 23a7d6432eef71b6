/*
 * Checks that MivoTia's raw-to-sysex data conversion comes back unchanged, and that setNRPN sends
 * the parameter-select controllers only when they change.
 */
package mivotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

public class MivoTiaTest {

	@Test
	public void sysexCodecRoundTrip() {
		for (int sz : new int[] { 1, 7, 8 }) {
			byte[] raw = new byte[sz];
			// Every byte has bit 7 set, so none of them can pass into sysex data unchanged.
			for (int i = 0; i < sz; i++) raw[i] = (byte)(0x80 | (i * 37));
			byte[] syx = MivoTia.rawdat2sysexdat(raw, 0, sz);
			for (byte b : syx) assertTrue((b & 0x80) == 0);
			assertArrayEquals(raw, MivoTia.sysexdat2rawdat(syx, 0, syx.length));
		}
	}

	@Test
	public void nrpnSelectIsSentOnlyWhenItChanges() {
		MivoTia midi = new MivoTia();
		midi.setTxByName("Area61 stand-in");
		final List<Integer> sent = new ArrayList<Integer>();
		midi.addClient(new MivoTiaClient() {
			public void onTxMsg(MidiMessage msg) { sent.add(((ShortMessage)msg).getData1()); }
			public void onRxMsg(MidiMessage msg) {}
		});
		// The expected list requires the following. The first call sends both select bytes and a
		// data entry MSB but no data entry LSB, its last argument being 0. The second call repeats
		// 1, 2 and sends data entry only. The third call changes the second argument and resends
		// just NRPN_LSB.
		midi.setNRPN(1, 2, 3, 0);
		midi.setNRPN(1, 2, 4, 5);
		midi.setNRPN(1, 6, 7, 8);
		assertEquals(List.of(MivoTia.NRPN_MSB, MivoTia.NRPN_LSB, MivoTia.DATENTRY_MSB,
				MivoTia.DATENTRY_MSB, MivoTia.DATENTRY_LSB,
				MivoTia.NRPN_LSB, MivoTia.DATENTRY_MSB, MivoTia.DATENTRY_LSB), sent);
	}
}
