/*
 * Builds the main window of the firmware tool and forwards its buttons to an Area61: firmware
 * update, ping and abort requests, plus a button that opens a MidiMon. The two combo boxes list
 * MIDI input and output devices from the MivoTia held by that Area61 and open the chosen device by
 * name. The firmware path and both device names are kept in user preferences and restored when the
 * widgets are first built. Area61 callbacks drive the progress bar and the status list. setArea61
 * must run before getJFrame, because building the combos already queries the Area61.
 */
package ui;

import area61.Area61;
import area61.Area61Listener;
import mivotia.MivoTia;

import java.awt.Rectangle;
import java.io.File;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.sound.midi.MidiMessage;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

///////////////////////////////////////////
// main window of the Area61 XF tool

public class UI implements Area61Listener {
	
	/**
	 * Set by setArea61; every button handler and both combo builders use it.
	 */
	private Area61 area61;
	
	/**
	 * Keys in the user preferences node of this package; renaming one loses the saved value.
	 */
	private static final String PREF_FWFILENAME_KEY = "fwfilename";
	private static final String PREF_MIDIOUT_KEY    = "midiout";
	private static final String PREF_MIDIINP_KEY    = "midiinp";
	
	// GUI components
	private JFrame jFrame = null;
	private JPanel jContentPane = null;
	private JLabel jLabel = null;
	private JTextField fwfilename = null;
	private JButton btnbrowse = null;
	private JProgressBar progress = null;
	private JButton btnupdatefw = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JComboBox midiincombo = null;
	private JComboBox midioutcombo = null;
	private JButton btnping = null;
	private JButton btnmonitor = null;
	private JList stslog = null;
	private JScrollPane jScrollPane = null;
	private JButton abortbtn = null;

	/**
	 * Registers this window for progress and status events; main calls it before building the
	 * frame.
	 */
	public void setArea61(Area61 area){
		area61 = area;
		area.addListener(this);
	}
	
	private JTextField getFwfilename() {
		if (fwfilename == null) {
			fwfilename = new JTextField();
			fwfilename.setBounds(new Rectangle(120, 15, 301, 31));
			// Restores the last chosen path, or leaves the field empty on first use.
			fwfilename.setText(getPref(PREF_FWFILENAME_KEY, ""));
		}
		return fwfilename;
	}

	private JButton getBtnbrowse() {
		if (btnbrowse == null) {
			btnbrowse = new JButton();
			btnbrowse.setBounds(new Rectangle(435, 15, 106, 31));
			btnbrowse.setText("browse");
			btnbrowse.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					onBrowse();
				}
			});
		}
		return btnbrowse;
	}

	private JProgressBar getProgress() {
		if (progress == null) {
			progress = new JProgressBar();
			progress.setBounds(new Rectangle(15, 150, 526, 23));
		}
		return progress;
	}

	private JButton getBtnupdatefw() {
		if (btnupdatefw == null) {
			btnupdatefw = new JButton();
			btnupdatefw.setBounds(new Rectangle(225, 495, 106, 31));
			btnupdatefw.setText("update fw");
			btnupdatefw.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Clears the status list first so it shows only the lines of this request; the
					// field text is passed on as typed, with no check here.
					clrStsLog();
					area61.reqUpdateFW(fwfilename.getText());
				}
			});
		}
		return btnupdatefw;
	}

	private JComboBox getMidiincombo() {
		if (midiincombo == null) {
			midiincombo = new JComboBox();
			midiincombo.setBounds(new Rectangle(120, 60, 301, 31));
			// The listener is attached before the list is filled, so selection changes made while
			// filling also reach it; the name compare keeps it from reopening the input that is
			// already open. A real change closes the old input, opens the first device with that
			// name and saves the name.
			midiincombo.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String selected = (String)midiincombo.getSelectedItem();
					if(selected.compareTo(area61.getMivoTia().getRxName()) != 0){
						area61.getMivoTia().setRxByName(selected);
						putPref(PREF_MIDIINP_KEY, selected);
					}
				}
			});
			// Reopens the saved input before listing, so curname below reflects it and its entry
			// is preselected; a saved name that matches no device leaves no input open.
			area61.getMivoTia().setRxByName(getPref(PREF_MIDIINP_KEY, ""));
			Vector<String> namelist = area61.getMivoTia().getRxVector();
			midiincombo.removeAllItems();
			String curname = area61.getMivoTia().getRxName();
			for(int i = 0; i < namelist.size(); i++){
				String name = namelist.get(i);
				midiincombo.addItem(name);
				if(name.compareTo(curname) == 0){
					midiincombo.setSelectedIndex(i);
				}
			}
		}
		return midiincombo;
	}

	private JComboBox getMidioutcombo() {
		if (midioutcombo == null) {
			midioutcombo = new JComboBox();
			midioutcombo.setBounds(new Rectangle(120, 105, 301, 31));
			// Mirrors the input combo, but for output devices and PREF_MIDIOUT_KEY; MivoTia.send
			// passes messages on only once an output is open.
			midioutcombo.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String selected = (String)midioutcombo.getSelectedItem();
					if(selected.compareTo(area61.getMivoTia().getTxName()) != 0){
						area61.getMivoTia().setTxByName(selected);
						putPref(PREF_MIDIOUT_KEY, selected);
					}
				}
			});
			area61.getMivoTia().setTxByName(getPref(PREF_MIDIOUT_KEY, ""));
			Vector<String> namelist = area61.getMivoTia().getTxVector();
			midioutcombo.removeAllItems();
			String curname = area61.getMivoTia().getTxName();
			for(int i = 0; i < namelist.size(); i++){
				String name = namelist.get(i);
				midioutcombo.addItem(name);
				if(name.compareTo(curname) == 0){
					midioutcombo.setSelectedIndex(i);
				}
			}
		}
		return midioutcombo;
	}

	public JFrame getJFrame() {
		if (jFrame == null) {
			jFrame = new JFrame();
			// Closing the main window ends the program, including any open monitors.
			jFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
			jFrame.setSize(566, 563);
			jFrame.setContentPane(getJContentPane());
			jFrame.setTitle(" Area61 XFile vs 2.1");
		}
		return jFrame;
	}

	/**
	 * Uses no layout manager: each component is placed by its setBounds rectangle, so moving or
	 * resizing one means editing those coordinates, which also have to fit the frame size set in
	 * getJFrame. Adding the combos here is what opens the saved devices.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jLabel2 = new JLabel();
			jLabel2.setBounds(new Rectangle(15, 105, 91, 31));
			jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
			jLabel2.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
			jLabel2.setText("MIDI output:");
			jLabel1 = new JLabel();
			jLabel1.setBounds(new Rectangle(15, 60, 91, 31));
			jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
			jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
			jLabel1.setText("MIDI input:");
			jLabel = new JLabel();
			jLabel.setBounds(new Rectangle(15, 15, 91, 31));
			jLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
			jLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
			jLabel.setText("firmware file:");
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			jContentPane.add(jLabel, null);
			jContentPane.add(getFwfilename(), null);
			jContentPane.add(getBtnbrowse(), null);
			jContentPane.add(getProgress(), null);
			jContentPane.add(getBtnupdatefw(), null);
			jContentPane.add(jLabel1, null);
			jContentPane.add(jLabel2, null);
			jContentPane.add(getMidiincombo(), null);
			jContentPane.add(getMidioutcombo(), null);
			jContentPane.add(getBtnping(), null);
			jContentPane.add(getBtnmonitor(), null);
			jContentPane.add(getJScrollPane(), null);
			jContentPane.add(getAbortbtn(), null);
		}
		return jContentPane;
	}
	
	// read out persistent settings
	private String getPref(String key, String def){
		// User preferences, as system preferences need extra rights to write; the default is
		// returned when the key is absent.
		Preferences p = Preferences.userNodeForPackage(UI.class);
		return(p.get(key, def));
	}

	// write peristent settings
	private void putPref(String key, String val){
		Preferences p = Preferences.userNodeForPackage(UI.class);
		p.put(key, val);
	}

	// react on "browse" button pressed: open file browser dialog
	private void onBrowse(){
		// The filter shows directories so the user can navigate, and files whose text after the
		// last dot is "hex" in any case.
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Choose firmware file");
		fc.setFileFilter(new FileFilter() {
			
			// Returns null when there is no dot, or the dot is first or last: "fw.HEX" gives "hex"
			// and is accepted, while ".hex" and "fw." are rejected.
			private String getExtension(File f) {
				String ext = null;
				String s = f.getName();
				int i = s.lastIndexOf('.');
				
				if (i > 0 &&  i < s.length() - 1) {
					ext = s.substring(i+1).toLowerCase();
				}
				return ext;
			}
			
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) return true;
				String extension = getExtension(f);
				if(extension == null) return false;
				return extension.equals("hex");
			}
			
			@Override
			public String getDescription() {
				return "firmware files (*.hex)";
			}
		});
		// Starts the dialog at the path in the field; on approval the absolute path goes into the
		// field and into the preferences.
		fc.setSelectedFile(new File(fwfilename.getText()));
		int returnVal = fc.showOpenDialog(jContentPane);
		if(returnVal == JFileChooser.APPROVE_OPTION){
			fwfilename.setText(fc.getSelectedFile().getAbsolutePath());
			putPref(PREF_FWFILENAME_KEY, fwfilename.getText());
		}
	}
	
	// event for progress value change
	public void onArea61Progress(final int value) {
		// Events that arrive before the bar is built are dropped; value is final so the Runnable
		// can capture it.
		if(progress != null){
			// Events come from the MIDI input thread too, so the bar is set on the Swing thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progress.setValue(value);
				}
			});
		}
	}

	// event for status string change
	public void onArea61StatusTxt(final String text) {
		// As with progress, the entry is appended on the Swing thread, and the list scrolls to the
		// new last entry.
		if(stslog != null){
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DefaultListModel listmodel = (DefaultListModel)stslog.getModel();
					listmodel.addElement(text);
					stslog.ensureIndexIsVisible(listmodel.getSize()-1);
				}
			});
		}
	}

	// event for receiving MIDI message
	public void onArea61RxMidiMsg(MidiMessage msg) {
	}

	// event for sending MIDI message
	public void onArea61TxMidiMsg(MidiMessage msg) {
	}

	private JButton getBtnping() {
		if (btnping == null) {
			btnping = new JButton();
			btnping.setBounds(new Rectangle(105, 495, 91, 31));
			btnping.setText("ping");
			btnping.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					clrStsLog();
					area61.reqPing();
				}
			});
		}
		return btnping;
	}

	private JButton getBtnmonitor() {
		if (btnmonitor == null) {
			btnmonitor = new JButton();
			btnmonitor.setBounds(new Rectangle(435, 90, 106, 31));
			btnmonitor.setText("monitor");
			btnmonitor.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Each press opens another independent monitor, and each registers its own
					// listener.
					new MidiMon(area61);
				}
			});
		}
		return btnmonitor;
	}

	private JList getStslog() {
		if (stslog == null) {
			// The status handlers and clrStsLog cast the model to DefaultListModel, so it must
			// stay this type.
			stslog = new JList(new DefaultListModel());
		}
		return stslog;
	}

	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setBounds(new Rectangle(15, 195, 526, 286));
			jScrollPane.setViewportView(getStslog());
		}
		return jScrollPane;
	}
	
	// clear list of status messages
	private void clrStsLog(){
		// Called on the Swing thread from the button handlers; before the list exists there is
		// nothing to clear.
		if(stslog != null){
			DefaultListModel listmodel = (DefaultListModel)stslog.getModel();
			listmodel.removeAllElements();
		}
	}

	private JButton getAbortbtn() {
		if (abortbtn == null) {
			abortbtn = new JButton();
			abortbtn.setBounds(new Rectangle(360, 495, 106, 31));
			abortbtn.setText("abort");
			abortbtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Sent without clearing the log, so the lines of the request being aborted
					// stay visible.
					area61.reqAbort();
				}
			});
		}
		return abortbtn;
	}

	public static void main(String[] args) {
		// The whole window is built on the Swing thread; the Area61 and its MivoTia are attached
		// before getJFrame so the combos can query devices.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				UI ui = new UI();
				ui.setArea61(new Area61(new MivoTia()));
				ui.getJFrame().setVisible(true);
			}
		});
	}
}
