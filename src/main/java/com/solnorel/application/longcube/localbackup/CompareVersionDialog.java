/*
 * Offers a modal dialog in which the user picks a second version to compare with the current one.
 * Versions are held as zero-based indexes but shown one-based. The current version appears as a
 * label, and every other version fills the combo box. The static showDialog methods build the
 * dialog, center it over the parent and block until Compare or Cancel disposes it. They then
 * return the chosen zero-based index, or -1 when nothing was picked.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 *<p>Title: CompareVersionDialog</p>
 *<p>Description: Dialog which lets the user select another version of a file to compare the current version to.</p>
 */

public class CompareVersionDialog extends JDialog {

	JPanel mainPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout();
	JPanel centerPanel = new JPanel();
	JPanel southPanel = new JPanel();
	BorderLayout southLayout = new BorderLayout();
	GridLayout centerGridLayout = new GridLayout();
	JPanel buttonPanel = new JPanel();
	GridLayout buttonLayout = new GridLayout();
	Border emptyBorder = BorderFactory.createEmptyBorder(10,10,10,10);
	JButton compareButton = new JButton();
	JButton cancelButton = new JButton();
	JPanel currentVersionPanel = new JPanel();
	JPanel withVersionPanel = new JPanel();
	FlowLayout currentFlow = new FlowLayout();
	FlowLayout withFlow = new FlowLayout();
	JLabel currentVersionLabel = new JLabel();
	JLabel compareVersionLabel = new JLabel();
	JLabel withVersionLabel = new JLabel();
	/**
	 * Holds Integer items with one-based version numbers; onCompare converts the selection back to
	 * a zero-based index.
	 */
	JComboBox versionCombo = new JComboBox();

	/** Version number of the version being compared to */
	int currentIndex = -1;

	/** Count of versions available */
	int versionCount = 0;

	/** User selected version in the combo box */
	int selectedIndex = -1;

	/**
	 * The true argument makes the dialog modal. Both counts are stored before initComponents,
	 * which reads them to label the current version and fill the combo box.
	 */
	public CompareVersionDialog(Frame owner, int versionCount, int currentIndex) {
		super(owner, LocalizedStrings.localize("compare_versions"), true);
		this.currentIndex = currentIndex;
		this.versionCount = versionCount;
		// Exceptions while building are printed and swallowed, leaving a possibly partial dialog.
		try {
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			initComponents();
			this.pack();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Same as the Frame constructor, but lets the compare dialog open over another dialog.
	 */
	public CompareVersionDialog(Dialog owner, int versionCount, int currentIndex) {
		super(owner, LocalizedStrings.localize("compare_versions"), true);
		this.currentIndex = currentIndex;
		this.versionCount = versionCount;
		try {
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			initComponents();
			this.pack();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		mainPanel.setLayout(mainLayout);
		southPanel.setLayout(southLayout);
		mainLayout.setHgap(10);
		mainLayout.setVgap(10);
		centerPanel.setLayout(centerGridLayout);
		centerGridLayout.setColumns(1);
		centerGridLayout.setHgap(5);
		// One column and two rows stack the current-version line above the chosen-version line.
		centerGridLayout.setRows(2);
		centerGridLayout.setVgap(5);
		buttonPanel.setLayout(buttonLayout);
		mainPanel.setBorder(emptyBorder);
		compareButton.setText(LocalizedStrings.localize("compare"));
		compareButton.addActionListener(new CompareListener(this));
		cancelButton.setText(LocalizedStrings.localize("cancel"));
		cancelButton.addActionListener(new CancelListener2(this));
		buttonLayout.setHgap(5);
		buttonLayout.setVgap(0);
		currentVersionPanel.setLayout(currentFlow);
		withVersionPanel.setLayout(withFlow);
		currentVersionLabel.setPreferredSize(new Dimension(150,15));
		// Shown one-based, so a currentIndex of 0 displays as 1.
		currentVersionLabel.setText(Integer.toString(currentIndex + 1));
		// Both row captions get the same 100-pixel width so the current version label and the
		// combo box start at the same horizontal position.
		compareVersionLabel.setPreferredSize(new Dimension(100,15));
		compareVersionLabel.setText(LocalizedStrings.localize("compare_version_"));
		withVersionLabel.setPreferredSize(new Dimension(100, 15));
		withVersionLabel.setText(LocalizedStrings.localize("with_version_"));
		withFlow.setAlignment(FlowLayout.LEFT);
		currentFlow.setAlignment(FlowLayout.LEFT);
		versionCombo.setPreferredSize(new Dimension(50, 19));
		this.setResizable(false);

		this.getContentPane().add(mainPanel);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(currentVersionPanel);
		currentVersionPanel.add(compareVersionLabel);
		currentVersionPanel.add(currentVersionLabel);
		centerPanel.add(withVersionPanel);
		withVersionPanel.add(withVersionLabel);
		withVersionPanel.add(versionCombo);
		mainPanel.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(compareButton);
		buttonPanel.add(cancelButton);

		// Populate the version combo box

		populateVersions();
	}

	/**
	 * Populate the version combo box with the list of versions that are available for
	 * comparison.
	 */

	private void populateVersions() {

		// Example: a versionCount of 4 and a currentIndex of 1 add items 1, 3 and 4, so the
		// current version is not offered. A currentIndex of -1 lists every version.
		for (int i = 0; i < versionCount; i++)
			if (i != currentIndex)
				versionCombo.addItem(new Integer(i + 1));
	}

	public void onCompare(ActionEvent e) {
		// Turns the chosen one-based item back into a zero-based index, so item 3 becomes 2. It
		// then disposes the dialog, which lets showDialog return.
		selectedIndex = ((Integer)versionCombo.getSelectedItem()).intValue() - 1;
		this.dispose();
	}

	public void onCancel(ActionEvent e) {
		// Disposes without touching selectedIndex, so the caller receives -1, as it also does when
		// the window is closed.
		this.dispose();
	}

	/**
	 * Stays -1 unless Compare was pressed.
	 */
	public int getSelectedVersion() {
		return(selectedIndex);
	}

	public static int showDialog(Frame parent, int versionCount, int currentIndex) {

		// Create the dialog

		CompareVersionDialog dialog = new CompareVersionDialog(parent, versionCount, currentIndex);

		// Center the dialog and show it

		Dimension dialogSize = dialog.getPreferredSize();
		Dimension frameSize = parent.getSize();
		Point loc = parent.getLocation();
		// Centers on the parent: for an 800 by 600 parent at (100, 50) and a 300 by 120 dialog,
		// the location is (350, 290).
		dialog.setLocation((frameSize.width - dialogSize.width) / 2 + loc.x, (frameSize.height - dialogSize.height) / 2 + loc.y);
		dialog.pack();
		// Blocks here because the dialog is modal, returning only after onCompare, onCancel or the
		// window close disposes it.
		dialog.setVisible(true);

		// Return the selected version

		return(dialog.getSelectedVersion());
	}

	/**
	 * Same as the Frame variant, but centered over a dialog parent.
	 */
	public static int showDialog(Dialog parent, int versionCount, int currentIndex) {

		// Create the dialog

		CompareVersionDialog dialog = new CompareVersionDialog(parent, versionCount, currentIndex);

		// Center the dialog and show it

		Dimension dialogSize = dialog.getPreferredSize();
		Dimension frameSize = parent.getSize();
		Point loc = parent.getLocation();
		dialog.setLocation((frameSize.width - dialogSize.width) / 2 + loc.x, (frameSize.height - dialogSize.height) / 2 + loc.y);
		dialog.pack();
		dialog.setVisible(true);

		// Return the selected version

		return(dialog.getSelectedVersion());
	}

}
