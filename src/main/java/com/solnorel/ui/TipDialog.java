package com.solnorel.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class TipDialog extends JDialog {
	JPanel contentPanel = new JPanel();
	BorderLayout contentLayout = new BorderLayout();
	String title = Messages.getString("Tip_of_the_day");
	boolean modal = true;

	public TipDialog() {
		this((Frame) null);
	}

	public TipDialog(Frame owner) {
		super(owner);
		setTitle(title);
		setModal(modal);
		try {
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			init();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void init() throws Exception {
		contentPanel.setLayout(contentLayout);
		getContentPane().add(contentPanel);
	}
}
