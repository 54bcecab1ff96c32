/*
 * Shows a text message over a background image, with a button beneath it that opens the latest
 * backup report. The message starts empty and is filled through setMessage. The button can be
 * hidden with setButtonVisible, and its handler shows a wait cursor while
 * LocalBackupMain.showLatestBackupReport runs.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import com.solnorel.ui.Action;
import com.solnorel.ui.ActionButton;
import com.solnorel.ui.DescriptionLabel;
import com.solnorel.ui.FadeImagePanel;
import com.solnorel.ui.WaitCursor;

/**
 * 报告界面
 */
public class ReportPanel extends FadeImagePanel {

	
	BorderLayout mainLayout = new BorderLayout();
	
	/**
	 * borderFactory:创建空边框，并且指定边框的上、左、下、右的大小
	 */
	Border border = BorderFactory.createEmptyBorder(15, 70, 20, 15);
	DescriptionLabel messageLabel = new DescriptionLabel();
	JPanel buttonPanel = new JPanel();
	FlowLayout buttonLayout = new FlowLayout();
	ActionButton viewReportButton = new ActionButton();
	
	public ReportPanel(Image in_image) {
		super(in_image);	
		try {
			init();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() throws Exception {
		this.setLayout(mainLayout);
		this.setBorder(border);
		messageLabel.setOpaque(false);
		//留空域
		messageLabel.setText("");
		buttonPanel.setLayout(buttonLayout);
		//左对齐
		buttonLayout.setAlignment(FlowLayout.LEFT);
		// Left alignment with zero gaps keeps the button flush with the left edge of the message
		// above it, inside the 70-pixel left border.
		buttonLayout.setHgap(0);
		buttonLayout.setVgap(0);
		viewReportButton.setText(LocalizedStrings.localize("View_backup_report"));
		viewReportButton.setHandler(new Action() {

			@Override
			public void actionPerformed() {
				// The report call runs synchronously between these two calls, so the wait cursor
				// stays up for as long as it takes.
				WaitCursor.showWaitCursor();
				LocalBackupMain.showLatestBackupReport();		
				WaitCursor.hideWaitCursor();
			}
			
		});
		buttonPanel.setOpaque(false);
		mainLayout.setHgap(5);
		mainLayout.setVgap(5);
		// The message takes the CENTER region and grows with the panel, while the button row in
		// SOUTH keeps its preferred height.
		this.add(messageLabel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(viewReportButton);		
	}	
	
	public void setMessage(String in_message) {
		messageLabel.setText(in_message);
	}
	
	public void setButtonVisible(boolean in_visible) {
		viewReportButton.setVisible(in_visible);
	}	

}
