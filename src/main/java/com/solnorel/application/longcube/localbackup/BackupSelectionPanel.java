/*
 * Swing panel for choosing which files to back up, with a file tree in the center and buttons to
 * back up now, confirm, undo the selection and open the rule editor. Small listener classes route
 * each button to a handler method here. The panel also registers with LocalBackupMain, whose
 * change events refresh the tree and the undo button. getPanel lazily wraps the panel in a
 * MessagePanel that carries the buttons.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class BackupSelectionPanel extends JPanel implements BackupChangeListener, Collapsible
{
	MessagePanel pagePanel = null;
	BorderLayout layout = new BorderLayout();
	JButton backUpNowButton = new JButton();
	JButton okButton = new JButton();
	JButton undoButton = new JButton();
	JButton ruleEditorButton = new JButton();
	BackupPanel fileTree = new BackupPanel();
	/**
	 * Draws only a one-pixel bottom line under the file tree.
	 */
	Border border = BorderFactory.createMatteBorder(0, 0, 1, 0, com.solnorel.ui.UiColors.borderColor);
	JPanel buttonPanel = new JPanel();
	FlowLayout buttonLayout = new FlowLayout(FlowLayout.LEFT, 5, 0);
	com.solnorel.ui.ActionCheckBox windowsFilesCheckBox = new com.solnorel.ui.ActionCheckBox();
	
	/**
	 * Build failures are printed rather than thrown, and the panel registers with LocalBackupMain
	 * either way.
	 */
	public BackupSelectionPanel(ControlCenterFrame parent)
	{
		try
		{
			this.buildUi();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		LocalBackupMain.addListener(this);
	}
	private void buildUi() throws Exception
	{
		this.setLayout(this.layout);
		this.setOpaque(false);
		this.layout.setHgap(10);
		this.layout.setVgap(10);
		
		backUpNowButton.setText(LocalizedStrings.localize("back_up_now"));
		backUpNowButton.addActionListener(new BackUpNowListener(this));
		okButton.setText(LocalizedStrings.localize("ok"));
		okButton.addActionListener(new OkButtonListener(this));
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(buttonLayout);
		windowsFilesCheckBox.setText(LocalizedStrings.localize("show_windows_user_files"));
		windowsFilesCheckBox.setToolTipText(LocalizedStrings.localize("select_deselect_my_documents_desktop_and_internet_explorer_favorites"));
		windowsFilesCheckBox.setHandler(new com.solnorel.ui.Action(){
			@Override
			public void actionPerformed()
			{
				// The tree and file list are refreshed once LocalBackupMain.showModalDialog
				// returns.
				LocalBackupMain.showModalDialog(BackupSelectionPanel.this);
				fileTree.refreshFolderTree();
				fileTree.refreshFileList();
			}
		});
		undoButton.setText(LocalizedStrings.localize("undo_selection"));
		undoButton.setToolTipText(LocalizedStrings.localize("undo_changes_in_backup_file_selection"));
		undoButton.addActionListener(new UndoButtonListener(this));
		
		ruleEditorButton.setText(LocalizedStrings.localize("advanced_backup_rule_editor"));
		ruleEditorButton.addActionListener(new ReservedListener(this));
		buttonPanel.add(ruleEditorButton);
		fileTree.setBorder(border);
		this.add(this.fileTree, BorderLayout.CENTER);
		// The user-files shortcut only applies on Windows
		if(System.getProperty("os.name").startsWith("Windows"))
		{
			buttonPanel.add(windowsFilesCheckBox);
		}
		
	}
	
	public void setRootDirectory(String directoryPath)
	{
		this.fileTree.setDirectory(new File(directoryPath));
	}
	
	/**
	 * Undo is enabled only while LocalBackupMain reports unsaved selection changes.
	 */
	private void updateUndoButton()
	{
		boolean isChanged = LocalBackupMain.isBackupListChanged();
		this.undoButton.setEnabled(isChanged);
	}
	
	@Override
	public void collapse()
	{
		this.updateUndoButton();
	}
	
	@Override
	public void expand()
	{
	}
	
	@Override
	public void refresh()
	{
	}
	
	@Override
	public JPanel getPanel()
	{
		// Built on the first call and reused afterwards, with this panel as its content.
		if(this.pagePanel == null)
		{
			this.pagePanel = new MessagePanel();
			this.pagePanel.setMessage(LocalizedStrings.localize("click_checkbox_to_select_files_to_back_up"));
			this.pagePanel.addButton(this.backUpNowButton);
			this.pagePanel.addButton(this.undoButton);
			this.pagePanel.addButton(this.okButton);
			this.pagePanel.addWestPanel(this.buttonPanel);
			this.pagePanel.addContent(this);
		}
		return this.pagePanel;
	}
	
	@Override
	public void onBackupChanged(BackupEvent event)
	{
		int eventCode = event.getType();
		// Types 3 and 1 refresh the tree and file list on the Swing event thread. The undo button
		// is updated for every event, on the calling thread.
		if(eventCode == 3 || eventCode == 1)
		{
			javax.swing.SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run()
				{
					fileTree.refreshFolderTree();
					fileTree.refreshFileList();
				}
			});
		}
		this.updateUndoButton();
	}
	
	public void onOkClicked(ActionEvent event)
	{
		ControlCenterFrame.getInstance().showBackupPanel();
		// When the selection changed, any running list calculation is awaited before a new one
		// starts, and the file status caches are cleared.
		if(LocalBackupMain.isBackupListChanged())
		{
			LocalBackupMain.waitForBackupListCalculation();

			LocalBackupMain.startBackupListCalculation();
			LocalBackupMain.clearFileStatusCaches();
		}
	}
	public void onBackUpNowClicked(ActionEvent event)
	{
		ControlCenterFrame.getInstance().showBackupPanel();
		if(LocalBackupMain.isBackupListChanged())
		{
			LocalBackupMain.waitForBackupListCalculation();

			LocalBackupMain.startBackupListCalculation();
			LocalBackupMain.clearFileStatusCaches();
		}
		// Same steps as OK, followed by a backup check.
		LocalBackupMain.runBackupCheck(true);
	}
	public void onReservedAction(ActionEvent event)
	{
		ControlCenterFrame.getInstance().openRuleEditor();
	}
	public void onUndoClicked(ActionEvent event)
	{
		// After confirmation, the file status cache and exclusion rules are reset under a wait
		// cursor and undo is disabled. Choosing No changes nothing.
		if(javax.swing.JOptionPane.showConfirmDialog(this, LocalizedStrings.localize("do_you_want_to_undo_backup_file_selection"),
				LocalizedStrings.localize("undo_backup_file_selection"), javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE) == javax.swing.JOptionPane.YES_OPTION)
		{
			com.solnorel.ui.WaitCursor.showWaitCursor();
			LocalBackupMain.resetFileStatusCache();
			LocalBackupMain.resetExclusionRules();
			this.undoButton.setEnabled(false);
			com.solnorel.ui.WaitCursor.hideWaitCursor();
		}
	}
	public void reset()
	{
		
	}
}
