/*
 * Shows a scrolling text log of MIDI traffic in a dialog. It registers itself as a listener on the
 * Area61 passed in, turns each sent or received message into one readable line with msg2str, and
 * appends that line through addLine. The widgets are built lazily by the getJ... methods, which
 * initialize calls once; initialize also shows the dialog at once. The registration made in the
 * constructor is undone in onClosing when the window closes. The options menu only clears the
 * text.
 */
package ui;

import area61.Area61;
import area61.Area61Listener;
import mivotia.MivoTia;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class MidiMon extends JDialog implements Area61Listener{

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JScrollPane jScrollPane = null;
	private JTextArea jTextArea = null;
	private JMenuBar jJMenuBar = null;
	private JMenu jMenu = null;
	private JMenuItem jMenuItem = null;

	private Area61 area61;

	public MidiMon(Area61 area) {
		super();
		area61 = area;
		area.addListener(this);
		initialize();
	}
	
	/**
	 * Undoes the constructor's registration; without it a disposed monitor keeps receiving events,
	 * and sent messages are still formatted for it, since only the receive path checks visibility.
	 */
	public void onClosing(){
		area61.removeListener(this);
	}

	private void initialize() {
		this.setSize(600, 272);
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		this.setJMenuBar(getJJMenuBar());
		this.setContentPane(getJContentPane());
		this.addWindowListener(new WindowAdapter() {
			// Refreshed on each activation so the title follows device changes made in the main
			// window; "-" appears for a side that has no open device.
			public void windowActivated(WindowEvent e) {
				setTitle("MIDI monitor - "+
						"tx:"+area61.getMivoTia().getRxName()+", "+
						"rx:"+area61.getMivoTia().getTxName());
			}
		});
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onClosing();
			}
		});
		this.setVisible(true);
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJScrollPane(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJTextArea());
		}
		return jScrollPane;
	}

	private JTextArea getJTextArea() {
		if (jTextArea == null) {
			jTextArea = new JTextArea();
			jTextArea.setEditable(false);
			jTextArea.setFont(new Font("monospaced", Font.PLAIN, 12));
		}
		return jTextArea;
	}

	/**
	 * Sysex messages show their first 25 bytes in hex, plus " ..." when longer. For short
	 * messages, a status of 0xF8 or more is realtime, 0xF0 to 0xF7 is system common, and otherwise
	 * the upper nibble picks the channel message and the channel is dropped. The empty string is
	 * returned when no case matches.
	 */
	protected String msg2str(MidiMessage msg){
		if(msg instanceof SysexMessage){
			SysexMessage syxmsg = (SysexMessage)msg;
			byte[] syxdat = syxmsg.getMessage();
			return("sysex {"+Util.bytearr2str(syxdat, 25)+"}");
		}else if(msg instanceof ShortMessage) {
			ShortMessage shortmsg = (ShortMessage)msg;
			int status  = shortmsg.getStatus();
			int data1   = shortmsg.getData1();
			int data2   = shortmsg.getData2();

			if(status >= 0xf8){
				return("system realtime");
			}else if(status >= 0xf0){
				return("system common");
			}else{
				switch(status & 0xf0){
				case ShortMessage.NOTE_OFF: return("note off ("+(data1&0xff)+","+(data2&0xff)+")");
				case ShortMessage.NOTE_ON: return("note on ("+(data1&0xff)+","+(data2&0xff)+")");
				case ShortMessage.POLY_PRESSURE: return("poly aftertouch");
				case ShortMessage.CONTROL_CHANGE:
					// The four controllers that MivoTia.setNRPN sends are named, so an NRPN write
					// reads as its select and data-entry steps.
					switch(data1){
					case MivoTia.NRPN_MSB: return("NRPN_MSB = "+(data2&0xff));
					case MivoTia.NRPN_LSB: return("NRPN_LSB = "+(data2&0xff));
					case MivoTia.DATENTRY_MSB: return("DATENTRY_MSB = "+(data2&0xff));
					case MivoTia.DATENTRY_LSB: return("DATENTRY_LSB = "+(data2&0xff));
					default:
						return("controller "+(data1&0xff)+" = "+(data2&0xff));
					}
				case ShortMessage.PROGRAM_CHANGE: return("program change");
				case ShortMessage.CHANNEL_PRESSURE: return("aftertouch ="+data1);
				case ShortMessage.PITCH_BEND:
					// Rebuilds the 14-bit value with data2 as the high 7 bits: data1=0 and
					// data2=64 give 8192, shown as 2000.
					int pbval = data2*128+data1;
					return("pitchbend = "+Integer.toHexString(pbval));
				}
			}
		}else{
			return("??");
		}
		return("");
	}
	
	protected void addLine(String line){
		// Final so the queued Runnable can capture it.
		final String text = line + "\n";
		// Lines come from the MIDI input thread too, so the text is changed on the Swing thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				jTextArea.append(text);
				// Moving the caret to the end makes the scroll pane follow the newest line.
				jTextArea.setCaretPosition(jTextArea.getDocument().getLength());
			}
		});
	}
	
	private JMenuBar getJJMenuBar() {
		if (jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getJMenu());
		}
		return jJMenuBar;
	}

	private JMenu getJMenu() {
		if (jMenu == null) {
			jMenu = new JMenu();
			jMenu.setText("Options");
			jMenu.add(getJMenuItem());
		}
		return jMenu;
	}

	private JMenuItem getJMenuItem() {
		if (jMenuItem == null) {
			jMenuItem = new JMenuItem();
			jMenuItem.setText("clear");
			jMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Only the shown text is cleared; the listener stays registered.
					jTextArea.setText("");
				}
			});
		}
		return jMenuItem;
	}

	public void onArea61Progress(int percent) {}

	public void onArea61StatusTxt(String text) {}

	public void onArea61RxMidiMsg(MidiMessage msg) {
		// Received lines are added only while the dialog is visible; sent lines are added
		// regardless.
		if(isVisible()){addLine("RX:"+msg2str(msg));}
	}

	public void onArea61TxMidiMsg(MidiMessage msg) {
		addLine("TX:"+msg2str(msg));
	}
}
