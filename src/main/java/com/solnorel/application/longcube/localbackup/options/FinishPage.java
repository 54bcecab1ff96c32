/*
 * Final page of the options wizard, which only shows a localized message telling the user to click
 * Finish; its overrides load nothing and never block finishing, because isInputValid and apply
 * both return true.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.LocalizedStrings;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FinishPage extends OptionsPage {
	private char[] scratch = null;
	
	//ui
	JPanel headerPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout();

	BorderLayout headerLayout = new BorderLayout();
	JPanel bodyPanel = new JPanel();
	BorderLayout bodyLayout = new BorderLayout();
	JLabel messageLabel = new JLabel();

	/**
	 * Layout errors are printed and swallowed, so the page is still created, possibly without its
	 * message.
	 */
	public FinishPage() {
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts the message label at the top of bodyPanel, bodyPanel in the centre of headerPanel, and
	 * headerPanel at the top of the page; all three are non-opaque so the wizard's background
	 * shows through.
	 */
	private void buildLayout() throws Exception {
		this.setLayout(mainLayout);
		this.setOpaque(false);
		headerPanel.setOpaque(false);
		bodyPanel.setOpaque(false);
		
		this.add(headerPanel, BorderLayout.NORTH);
		headerPanel.setLayout(headerLayout);
		headerLayout.setHgap(10);
		headerLayout.setVgap(10);
		
		bodyPanel.setLayout(bodyLayout);
		bodyLayout.setHgap(5);
		bodyLayout.setVgap(20);
		messageLabel.setText(LocalizedStrings.localize("Click_Finish_to_launch_LongCube_Backup_"));
		
		headerPanel.add(bodyPanel, BorderLayout.CENTER);
		
		bodyPanel.add(messageLabel, BorderLayout.NORTH);
	}
	
	@Override
	public String getTitle() {
		return LocalizedStrings.localize("LongCube_Backup_setup_is_complete");
	}

	@Override
	public void load() {
	}
	
	@Override
	public void onShow() {
	}

	@Override
	public boolean isInputValid() {
		return true;
	}

	@Override
	public boolean apply() {
		return true;
	}

}
