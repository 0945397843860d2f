/*
 * Window showing what Extras.view found in an APK. The collected text sits in a read-only area,
 * with the storage folder in a field below, and each has a right-click Copy menu. A fixed note
 * explains how to complete some links with device and game values.
 */
package com.fenrovan.glzip;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class WinView  extends JFrame {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Read-only; holds the data.txt text plus the appended GAME_ID line.
	 */
	private JTextArea textArea = new JTextArea();
	private JPopupMenu popupArea = new JPopupMenu();
	private JPopupMenu popupField = new JPopupMenu();
	/**
	 * Editable, so the folder can be selected or adjusted before copying. It stays blank when no
	 * folder was found.
	 */
	private JTextField textFolder = new JTextField();
	
	public WinView(String name, String links, String sdFolder) {
		super();
		
		this.setTitle("GLZip 2.1 - Infos for "+name);
		this.setSize(650, 300);
		// Unlike the main window, closing this one disposes only itself and leaves the program
		// running.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setLocationRelativeTo(null);
		
		// Add icon to program
		try {
			InputStream input = getClass().getResourceAsStream("images/ganzoo.gif");
			this.setIconImage(ImageIO.read(input));
			input.close();
		}
		catch(IOException e) {
	        e.printStackTrace();
	    }
		
		textArea.setEditable(false);
		textArea.setText(links);
		
		JMenuItem menuItemArea = new JMenuItem("Copy");
		menuItemArea.addActionListener(CopyActionArea);
        JMenuItem menuItemField = new JMenuItem("Copy");
        menuItemField.addActionListener(CopyActionField);
		popupArea.add(menuItemArea);
		popupField.add(menuItemField);
		
		JLabel labelFolder = new JLabel("Gameloft folder for data:");
		textFolder.setText(sdFolder);
		
		// Add copy to clipboard
		MouseListener popupListenerArea = new PopupListenerArea();
        // Each component gets its own listener, so its menu copies from that component.
        textArea.addMouseListener(popupListenerArea);
		MouseListener popupListenerField = new PopupListenerField();
        textFolder.addMouseListener(popupListenerField);
        
        // The note's placeholders include GAME_ID, which matches the line the caller appends to
        // the text area.
        JLabel labelNota = new JLabel("<html>If the link start with "+'"'+"http://dl.gameloft.com/partners/androidmarket/d.cdn.php"+'"'+" add this after :<br>"+'"'+"?model={ro.product.model}&device={ro.product.device}&product={GAME_ID}&version={GAME_VERSION}"+'"'+"</html>");
		
		GridBagLayout layout = new GridBagLayout();
		this.getContentPane().setLayout(layout);
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 10, 10);
		c.fill = GridBagConstraints.BOTH;
		this.getContentPane().add(textArea, c);
		
		c.weightx = 0;
		c.weighty = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.insets = new Insets(0, 10, 10, 10);
		c.fill = GridBagConstraints.HORIZONTAL;
	    this.getContentPane().add(labelFolder, c);
	    
	    c.gridx = 1;
	    this.getContentPane().add(textFolder, c);
		
	    c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 2;
		this.getContentPane().add(labelNota, c);
		
		this.setVisible(true);
	}
	
	ActionListener CopyActionArea = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// copy puts only the current selection on the clipboard, so with nothing selected
			// nothing is copied.
			textArea.copy();
		}
	};
	
	ActionListener  CopyActionField = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			textFolder.copy();
		}
	};
	
	class PopupListenerArea extends MouseAdapter {
        /**
         * The popup trigger is checked on both press and release because platforms differ on which
         * event carries it.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupArea.show(e.getComponent(),
                           e.getX(), e.getY());
            }
        }
    }
	class PopupListenerField extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupField.show(e.getComponent(),
                           e.getX(), e.getY());
            }
        }
    }
}
