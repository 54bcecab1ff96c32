/*
 * Builds the restore section: a date drop-down of backup versions, a show-deleted checkbox and a
 * restore button around a RestoreBrowserPanel file tree. reloadDates reads record ids from the
 * storage session and orders them by timestamp, newest first. It keeps versionTimes and timeKeyMap
 * in step with the combo, so a chosen combo index maps back to a record id. Picking a date selects
 * that record in the session and resets the tree. The small listener classes route Swing events
 * into the on... methods, and getPanel wraps everything in a MessagePanel built once.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.solnorel.application.longcube.Messages;
import com.solnorel.util.Clock;

/***********************************************************************************************************************
 * Class Name:  RestorePanel.java
 * Description: This is the restore panel which provides the following options for the users
 * 				1) Provides the list of backup versions
 * 				2) Provides the list of files residing in the backup
 * 				3) Lets the user select the backup version to look at
 * 				4) Provide the option for the user to restore files
 **********************************************************************************************************************/
public class RestorePanel extends JPanel implements Refreshable, Collapsible {
	MessagePanel sectionPanel = null;
	BorderLayout borderLayout = new BorderLayout();

	JButton restoreButton = new JButton();
	RestoreBrowserPanel fileTree = new RestoreBrowserPanel();

	JPanel optionsPanel = new JPanel();
	BorderLayout optionsLayout = new BorderLayout();
	FlowLayout optionsFlowLayout = new FlowLayout();
	JLabel dateLabel = new JLabel();
	JComboBox dateCombo = new JComboBox();
	JCheckBox showDeletedCheckBox = new JCheckBox();
	ItemListener dateChangeListener = new DateChangeListener(this);
	ArrayList versionTimes = new ArrayList(); // sorted array of Long time of
	// each version
	HashMap timeKeyMap = new HashMap(); // map Long time to Long version key

	/**
	 * Combo entry wrapping one version's timestamp; toString supplies the text the drop-down shows
	 * through Clock.formatDate.
	 */
	class DateItem {
		long timestamp = -1;

		public DateItem(long ts) {
			timestamp = ts;
		}

		public String toString() {
			return Clock.formatDate(timestamp);
		}
	}

	/**
	 * Any exception from initComponents is printed and the constructor returns normally, leaving
	 * the panel with whatever was set up before the failure.
	 */
	public RestorePanel(ControlCenterFrame cf) {
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		setLayout(borderLayout);
		setOpaque(false);
		borderLayout.setHgap(10);
		borderLayout.setVgap(10);

		restoreButton.setIcon(new ImageIcon(RestorePanel.class
				.getResource("img/restore.png")));
		restoreButton.setText(LocalizedStrings.localize("Restore_"));
		restoreButton.addActionListener(new RestoreClickListener(this));

		optionsPanel.setOpaque(false);
		optionsPanel.setLayout(optionsFlowLayout);
		optionsFlowLayout.setAlignment(FlowLayout.LEFT);

		dateLabel.setFont(new Font(Messages
				.getMessage("default_font_name"), Font.BOLD, 11));
		dateLabel.setText(LocalizedStrings.localize("Date_colon_"));
		dateCombo.setOpaque(false);
		dateCombo.setMinimumSize(new Dimension(100, 21));
		dateCombo.addItemListener(dateChangeListener);

		showDeletedCheckBox.setFont(new java.awt.Font(Messages
				.getMessage("default_font_name"), Font.PLAIN, 11));
		showDeletedCheckBox.setOpaque(false);
		showDeletedCheckBox.setFocusable(false);
		showDeletedCheckBox.setRequestFocusEnabled(false);
		showDeletedCheckBox.setText(LocalizedStrings
				.localize("Show_deleted_files"));
		// The saved preference is applied before ShowDeletedListener is attached, so setting the
		// initial state does not run onShowDeletedChanged and write the preference back.
		showDeletedCheckBox.setSelected(LocalBackupMain
				.getBooleanValue("restore.include_deleted_files"));
		showDeletedCheckBox.addItemListener(new ShowDeletedListener(this));

		add(fileTree, BorderLayout.CENTER);
		optionsPanel.add(dateLabel);
		optionsPanel.add(dateCombo);
		optionsPanel.add(showDeletedCheckBox);
		reloadDates();

		// The session gets this panel as a listener, along with its deleted-file setting, only
		// after the date list has been loaded.
		LocalBackupMain.getStorage().getSession().addListener(this);
		LocalBackupMain.getStorage().getSession().setDeletedVisible(
				showDeletedCheckBox.isSelected());
	}

	/**
	 * Rebuilds the date list from the session's active record ids and tries to keep the previously
	 * selected timestamp selected.
	 */
	private void reloadDates() {
		BackupCallback b4call = LocalBackupMain.getStorage().getSession();
		long[] dtimes = b4call.getActiveRecordIds();

		// The old selection is read before the lists are cleared; versionTimes shares the combo's
		// indexes, so this is the timestamp currently shown.
		int curid = dateCombo.getSelectedIndex();
		long cur = -1;
		if (curid >= 0)
			cur = ((Long) versionTimes.get(curid)).longValue();

		int idx = -1;
		dateCombo.removeAllItems();
		dateCombo.setSelectedIndex(-1);
		timeKeyMap.clear();
		versionTimes.clear();

		// With no record ids, the combo and both lists stay empty and the date listener stays
		// attached.
		if (dtimes == null)
			return;

		Arrays.sort(dtimes);
		// no selection events while the list is rebuilt
		dateCombo.removeItemListener(dateChangeListener);
		// ls keeps each raw timestamp, while timeKeyMap gets a unique key: a timestamp already
		// present is raised by one until free, so two records at 500 become keys 500 and 501.
		long[] ls = new long[dtimes.length];
		for (int i = dtimes.length - 1; i >= 0; i--) {
			long l = b4call.getTimestamp(dtimes[i]);
			ls[i] = l;
			while (timeKeyMap.containsKey(new Long(l)))
				l++;
			timeKeyMap.put(new Long(l), new Long(dtimes[i]));
		}
		Arrays.sort(ls);
		// Walking the ascending ls backward lists versions newest first; idx records the ascending
		// position of the old timestamp.
		for (int i = ls.length - 1; i >= 0; i--) {
			versionTimes.add(new Long(ls[i]));
			dateCombo.addItem(new DateItem(ls[i]));
			if (cur == ls[i])
				idx = i;
		}
		dateCombo.addItemListener(dateChangeListener);
		// Converts the ascending position to a combo position. For example, ls = [100, 200, 300]
		// with 200 previously selected gives idx 1 and index 3 - 1 - 1 = 1; with no match the
		// newest entry is chosen.
		if (idx >= 0)
			dateCombo.setSelectedIndex(versionTimes.size() - 1 - idx);
		else if (dateCombo.getItemCount() > 0)
			dateCombo.setSelectedIndex(0);
	}

	/**
	 * Reloads dates and asks the tree to refresh; refreshFiles differs only by calling resetView
	 * on the tree instead.
	 */
	private void refreshAll() {
		reloadDates();
		fileTree.refresh();
	}

	private void refreshFiles() {
		reloadDates();
		fileTree.resetView();
	}

	public RestoreBrowserPanel getFileTree() {
		return fileTree;
	}

	@Override
	public void collapse() {
		refreshFiles();
	}

	@Override
	public void expand() {
	}

	/**
	 * Re-registers this panel with the current session and reapplies the deleted-file setting
	 * before reloading everything, whereas refresh2 only reloads.
	 */
	@Override
	public void refresh() {
		BackupCallback b4call = LocalBackupMain.getStorage().getSession();
		b4call.addListener(this);
		b4call.setDeletedVisible(showDeletedCheckBox.isSelected());
		refreshAll();
	}

	@Override
	public JPanel getPanel() {
		// Built on the first call only; later calls return the same MessagePanel holding this
		// panel, the restore button and the options header.
		if (sectionPanel == null) {
			sectionPanel = new MessagePanel();
			sectionPanel
					.setMessage(LocalizedStrings.localize("Restore_Files"));
			sectionPanel.addButton(restoreButton);
			sectionPanel.addContent(this);
			sectionPanel.setHeaderPanel(optionsPanel);
		}
		return sectionPanel;
	}

	@Override
	public void refresh2() {
		refreshAll();
	}

	/**
	 * Passes three gates before opening the modal RestoreDialog: at least one file must be ticked,
	 * an older version needs confirmation, and LocalBackupMain.canRestore must allow it.
	 */
	public void onRestoreClicked(ActionEvent e) {
		boolean selected = false;
		LocalBackupDatabase.FileRecord[] rt = (LocalBackupMain.getStorage().getSession())
				.getFiles(false, false);
		if (rt != null) {
			for (int i = 0; i < rt.length; i++) {
				// A nonzero tree-model status for any file path counts as a selection; the loop
				// stops at the first one.
				if (fileTree.getTreeModel().getStatus(rt[i].getPath()) != 0) {
					selected = true;
					break;
				}
			}
		}
		if (!selected) {
			JOptionPane
					.showMessageDialog(
							this,
							LocalizedStrings
									.localize("No_files_are_selected_to_restore_Please_tick_checkbox_next_to_file_name_to_select_files_"),
							LocalizedStrings.localize("no_files_selected"),
							JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Index 0 is the newest version because reloadDates lists dates newest first; any other
		// index, including no selection, asks for confirmation.
		if (dateCombo.getSelectedIndex() != 0) {
			if (JOptionPane
					.showConfirmDialog(
							this,
							LocalizedStrings
									.localize("_left_arrow_html_right_arrow_The_files_to_be_restored_are_not_of_the_latest_version_left_arrow_br_right_arrow_To_get_the_latest_version_comma_please_select_the_most_recent_date_left_arrow_br_right_arrow_on_the_date_dropdown_list_on_the_title_bar_left_arrow_br_right_arrow_left_arrow_br_right_arrow_Do_you_want_to_restore_files_of_the_selected_version_question_left_arrow_html_right_arrow_"),
							LocalizedStrings.localize("Version_Not_Latest"),
							JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
				return;
		}

		if (!LocalBackupMain.canRestore())
			return;
		RestoreDialog rd = new RestoreDialog(
				LocalBackupMain.getMainWindow(), this);
		Dimension popsize = rd.getPreferredSize();
		Dimension mainsize = LocalBackupMain.getMainWindow().getSize();
		Point mainpoint = LocalBackupMain.getMainWindow().getLocation();
		// Centres the dialog on the main window from its preferred size, clamped at zero. For
		// example, an 800x600 window at (100, 50) and a 400x300 dialog give (300, 200).
		int x = (mainsize.width - popsize.width) / 2 + mainpoint.x;
		int y = (mainsize.height - popsize.height) / 2 + mainpoint.y;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		rd.setLocation(x, y);
		rd.setModal(true);
		rd.pack();
		rd.setVisible(true);
	}

	public void onDateChanged(ItemEvent e) {
		// Only the SELECTED half of a combo change acts, so each date pick selects one record.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			int idx = dateCombo.getSelectedIndex();
			if (idx < 0 || idx >= dateCombo.getItemCount())
				return;
			// versionTimes shares the combo's order, so the timestamp at idx is looked up in
			// timeKeyMap to get the record id the session selects.
			Long dt = (Long) versionTimes.get(idx);
			LocalBackupMain.getStorage().getSession()
					.selectRecord(((Long) timeKeyMap.get(dt)).longValue());
			fileTree.resetView();
		}
	}

	public void onSecondaryAction(ActionEvent e) {

	}

	/**
	 * Saves the checkbox state as a preference, pushes it to the session, then resets the tree so
	 * the file list reflects it.
	 */
	public void onShowDeletedChanged(ItemEvent e) {
		LocalBackupMain
				.setBooleanValue(
						"restore.include_deleted_files",
						showDeletedCheckBox
								.isSelected());
		LocalBackupMain.getStorage().getSession().setDeletedVisible(
				showDeletedCheckBox.isSelected());
		fileTree.resetView();
	}
}
