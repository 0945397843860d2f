/*
 * Main window with an Unpack button, a View infos button and a progress bar. Unpack asks for a
 * source file and classifies it with Extras.checkFile. When the file has no table of its own, it
 * also asks for an APK and a texture format, then starts a GLUnpack thread. The thread reports
 * through pblist, whose listener pblis drives the bar and re-enables Unpack on success or error.
 * View infos picks an APK and hands it to Extras.view.
 */
package com.fenrovan.glzip;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class WinMain extends JFrame {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Disabled while a run is in progress. The cancel paths, and the listener's full and error
	 * callbacks, turn it back on.
	 */
	private JButton buttonUnpack = new JButton("Unpack");
	private JProgressBar progressBar = new JProgressBar(0, 100);
	/**
	 * One chooser is reused: it starts in the working directory and keeps the last folder between
	 * dialogs.
	 */
	private JFileChooser fc = new JFileChooser(".");
	/**
	 * Shared with every GLUnpack started from this window.
	 */
	final Listener pblist = new Listener();
	
	public WinMain() {
		super();
		
		this.setTitle("GLZip 2.1");
		this.setSize(400, 140);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setLocationRelativeTo(null);
		this.setResizable(false);
		
		// Add icon to program
		try {
			InputStream input = getClass().getResourceAsStream("images/ganzoo.gif");
			this.setIconImage(ImageIO.read(input));
		}
		catch(IOException e) {
	        e.printStackTrace();
	    }
		
		GridBagLayout layout = new GridBagLayout();
		this.getContentPane().setLayout(layout);
		
		JButton buttonViewLink = new JButton("View infos");
		
		buttonUnpack.addActionListener(UnpackAction);
		buttonViewLink.addActionListener(ViewAction);
		progressBar.setStringPainted(true);
		
		GridBagConstraints c = new GridBagConstraints();
		
		//First Row
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(20, 20, 10, 20);
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		this.getContentPane().add(buttonUnpack, c);
		
		c.gridx = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		this.getContentPane().add(buttonViewLink, c);
	    
	    // Second Row (progress bar)
	    c.weightx = 1;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 20, 20, 20);
		c.anchor = GridBagConstraints.CENTER;
		this.getContentPane().add(progressBar, c);
		
		
		
		
	    // Registers the bar updater before any run can start.
	    pblist.addProgressBarListener(pblis);

	    this.setVisible(true);
	}
	
	// Show a dialog to choose the file
	private  File openFile(boolean apk) {
		File file = null;

		if (apk) {
			fc.addChoosableFileFilter(new FileFilterApk());
			fc.setDialogTitle("Select Apk File");
		}
		else {
			fc.addChoosableFileFilter(new FileFilterGLZip());
			fc.setDialogTitle("Select GameLoft File");
		}
		
	    // The filter added for this dialog is removed after it closes. Index 1 is that filter,
	    // since the chooser's accept-all filter sits at index 0.
	    int result = fc.showOpenDialog(WinMain.this);

	    fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[1]);
	    if (result == JFileChooser.APPROVE_OPTION)
	    	file = fc.getSelectedFile();

	    return file;
	}
	
	// Get from user the texture format
	private String getFormatTex(File fileGL) {
		// Preselects a format from the file name, so game_pvrtc.glzip preselects PVRTC. Returns
		// null if the user dismisses the dialog.
		String def = "";
		
		if (fileGL.getName().toLowerCase().contains("atc"))
			def = "ATC";
		else if (fileGL.getName().toLowerCase().contains("pvrtc"))
			def = "PVRTC";

		Object[] possibilities = {"ATC", "PVRTC", "DXT"};
		return (String)JOptionPane.showInputDialog(
		                    WinMain.this.getParent(),
		                    "Select texture format:",
		                    "Select texture format",
		                    JOptionPane.PLAIN_MESSAGE,
		                    null,
		                    possibilities,
		                    def);
	}
	
	// Unpack GLZIP or APK
	ActionListener UnpackAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			buttonUnpack.setEnabled(false);
			File fileGl = openFile(false);
			if (fileGl == null) {
				buttonUnpack.setEnabled(true);
			    return;
		    }
			
			File fileApk = null;
			// 1 means the archives have no table, so it must come from the APK. 2 means the table
			// is inside the file, so neither an APK nor a format is asked for. 0 means the file is
			// rejected.
			int type = Extras.checkFile(fileGl);
			String formatTex = null;
			// if APK is select, get the format texture expected
			if (type == 1) {
				JOptionPane.showMessageDialog(
			                    WinMain.this.getParent(),
			                    "Select the game apk file",
			                    "Information",
			                    JOptionPane.INFORMATION_MESSAGE);

				fileApk = openFile(true);
				if (fileApk == null) {
					buttonUnpack.setEnabled(true);
				    return;
			    }
				formatTex = getFormatTex(fileGl);
			}
			else if (type == 0) {
				JOptionPane.showMessageDialog(
			                    WinMain.this.getParent(),
			                    "File not supported\nMaybe a old version ...",
			                    "Error",
			                    JOptionPane.ERROR_MESSAGE);
				buttonUnpack.setEnabled(true);
				return;
			}
			// Runs off the event thread so the window stays responsive, and Unpack stays disabled
			// until the listener reports.
			GLUnpack unpack = new GLUnpack(pblist, fileGl, fileApk, formatTex);
			unpack.start();
		}
	};
	
	// Show url download for Gameloft
	ActionListener ViewAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// A cancelled chooser gives null, which view passes back as null, so nothing is shown.
			String mess = Extras.view(openFile(true));
			if (mess != null) {
				JOptionPane.showMessageDialog(
			                    WinMain.this.getParent(),
			                    mess,
			                    "Error",
			                    JOptionPane.ERROR_MESSAGE);
			}
		}
	};
	
	
	// progress bar listener
	MainListener pblis = new MainListener() {
        public void setMaxValue(int value) {
            progressBar.setMaximum(value);
        }
	    
        public void up() {
        	// Steps stop one short of the maximum, leaving the last step to full. With a maximum
        	// of 3, three calls show 1, 2, 2.
        	int newValue = progressBar.getValue()+1;
        	if (newValue < progressBar.getMaximum())
        		progressBar.setValue(newValue); 
        	progressBar.repaint();
        }
        
        public void full() {
        	// Fills the bar, waits for the dialog to be closed, then resets for the next run.
        	progressBar.setValue(progressBar.getMaximum());
        	progressBar.repaint();
        	JOptionPane.showMessageDialog(
                    WinMain.this.getParent(),
                    "Success",
                    "Information",
                    JOptionPane.INFORMATION_MESSAGE);
        	progressBar.setValue(0);
        	progressBar.repaint();
        	buttonUnpack.setEnabled(true);
        }
        
        public void error(String message) {
        	JOptionPane.showMessageDialog(
        			WinMain.this.getParent(),
        			message,
        			"Error",
        			JOptionPane.ERROR_MESSAGE);
        	// Resets the bar to 0 and re-enables Unpack once the message is closed.
        	progressBar.setValue(0);
        	progressBar.repaint();
        	buttonUnpack.setEnabled(true);
        }
    };
}
