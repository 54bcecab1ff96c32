/*
 * Shows a modal dialog with a message label and an indeterminate progress bar while files are
 * compared. The window's own close control does nothing. The owner frame or dialog is kept for
 * centring; showCentered places and shows the dialog, and hideDialog disposes it.
 */
package com.solnorel.application.longcube.diff;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;

public class ProgressDialog extends JDialog{
	JPanel      contentPanel    = new JPanel();
	BorderLayout contentLayout   = new BorderLayout();
	Border      contentBorder   = BorderFactory.createEmptyBorder(10,10,10,10);
	JLabel      messageLabel    = new JLabel();
	JProgressBar progressBar 	= new JProgressBar();
	/**
	 * Read only by showCentered, to centre over the owner.
	 */
	Component   owner=null;
	public ProgressDialog(Frame owner) {
		super(owner,Messages.getMessage("Diff_Progress"), true);
		this.owner=owner;
		try {
		  setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		  buildUi();
		  pack();
		}catch(Exception e) {
		  e.printStackTrace();
		}
	}
	public ProgressDialog(Dialog owner) {
		super(owner,Messages.getMessage("Diff_Progress"), true);
		this.owner=owner;
		try {
		  setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		  buildUi();
		  pack();
		}catch(Exception e) {
		  e.printStackTrace();
		}
	}
	private void buildUi()throws Exception{
	    contentPanel.setLayout(contentLayout);
	    contentPanel.setBorder(contentBorder);
	    contentLayout.setHgap(10);
	    contentLayout.setVgap(10);
	    messageLabel.setPreferredSize(new Dimension(200, 15));
	    messageLabel.setText(Messages.getMessage("Comparing_files_"));
	    // Replaces the DISPOSE_ON_CLOSE set by the constructor, so only hideDialog closes the
	    // window.
	    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	    setModal(true);
	    setResizable(false);
	    setTitle(Messages.getMessage("Diff_Progress"));
	    getContentPane().add(contentPanel);
	    contentPanel.add(messageLabel, BorderLayout.NORTH);
	    contentPanel.add(progressBar, BorderLayout.CENTER);
	    progressBar.setIndeterminate(true);
	}
	/**
	 * Centres on the owner, clamping negative coordinates to 0. Example: a 600x400 owner at
	 * (100,50) and a 220x60 dialog give (290,220). Because the dialog is modal, setVisible(true)
	 * does not return until it is disposed.
	 */
	public void showCentered(){
		Dimension diagSize  = getPreferredSize();
		Dimension parentSize= owner.getSize();
		Point     parentLoc = owner.getLocation();

		int x = (parentSize.width-diagSize.width)/2+parentLoc.x;
		int y = (parentSize.height-diagSize.height)/2+parentLoc.y;
		if(x<0) x=0;
		if(y<0) y=0;

		setLocation(x,y);
		pack();
		setVisible(true);
	}
	public void hideDialog(){
		dispose();
	}
}
