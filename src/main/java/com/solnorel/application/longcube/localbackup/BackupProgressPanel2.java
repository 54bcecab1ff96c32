/*
 * Shows how many files and bytes the backup list covers, with a link that opens the records panel
 * for choosing files. When idle, init fills both values from the stored backup.list settings.
 * While the list calculator it registers with reports progress, onProgress shows live totals and
 * an animated "calculating" line. onCompleted and onCancelled clear that status and reload the
 * stored totals. The calculating flag stops onShow from overwriting live figures with stored ones.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.solnorel.ui.Action;
import com.solnorel.ui.FadeImagePanel;
import com.solnorel.ui.LinkButton;
import com.solnorel.util.FileUtil;

public class BackupProgressPanel2 extends FadeImagePanel implements ScanListener {
	
	BorderLayout layout = new BorderLayout();
	Border border = BorderFactory.createEmptyBorder(30, 128, 30, 20);
	JPanel topPanel = new JPanel();
	JPanel centerPanel = new JPanel();
	JPanel bottomPanel = new JPanel();
	BorderLayout centerLayout = new BorderLayout();
	BorderLayout topLayout = new BorderLayout();
	FlowLayout bottomLayout = new FlowLayout();
	JPanel westPanel = new JPanel();
	GridLayout westLayout = new GridLayout();
	JPanel valuesPanel = new JPanel();
	GridLayout valuesLayout = new GridLayout();
	JLabel statusLabel = new JLabel();
	JLabel protectingLabel = new JLabel();
	JLabel totalSizeLabel = new JLabel();
	JLabel fileCountLabel = new JLabel();
	JLabel sizeLabel = new JLabel();
	LinkButton selectButton = new LinkButton();
	
	int animationStep = 0;
	boolean calculating = false;
	
	public BackupProgressPanel2(Image image) {
		super(image);
		try {
			initUi();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Registers with the calculator only after the labels exist, since progress callbacks
		// write to them.
		LocalBackupMain.getBackupListCalculator().addListener(this);
	}

	private void initUi() throws Exception {
		this.setLayout(layout);
		this.setBorder(border);
		topLayout.setVgap(3);
		topPanel.setOpaque(false);
		topPanel.setLayout(topLayout);
		topPanel.add(statusLabel, BorderLayout.NORTH);
		topPanel.add(centerPanel, BorderLayout.CENTER);
		centerPanel.setOpaque(false);
		centerPanel.setLayout(centerLayout);
		bottomPanel.setOpaque(false);
		bottomPanel.setLayout(bottomLayout);
		westPanel.setOpaque(false);
		westPanel.setLayout(westLayout);
		westLayout.setColumns(1);
		westLayout.setHgap(3);
		// This panel and valuesPanel both use two rows, so each caption lines up with its value:
		// "protecting" beside the file count, "total size" beside the byte size.
		westLayout.setRows(2);
		westLayout.setVgap(3);
		valuesPanel.setOpaque(false);
		valuesPanel.setLayout(valuesLayout);
		valuesLayout.setColumns(1);
		valuesLayout.setHgap(3);
		valuesLayout.setRows(2);
		valuesLayout.setVgap(3);
		statusLabel.setText("");
		protectingLabel.setText(LocalizedStrings.localize("protecting"));
		totalSizeLabel.setText(LocalizedStrings.localize("total_size"));
		fileCountLabel.setText("");
		centerLayout.setHgap(3);
		centerLayout.setVgap(3);
		sizeLabel.setText("");
		selectButton.setText(LocalizedStrings.localize("select_files_to_back_up"));
		selectButton.setHandler(new Action() {
			public void actionPerformed() {
				ControlCenterFrame.getInstance().showRecordsPanel();
			}
			
		});
		bottomLayout.setAlignment(FlowLayout.LEFT);
		bottomLayout.setHgap(0);
		bottomLayout.setVgap(0);
		add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.add(selectButton);
		add(topPanel, BorderLayout.NORTH);
		westPanel.add(protectingLabel);
		westPanel.add(totalSizeLabel);
		centerPanel.add(valuesPanel, BorderLayout.CENTER);
		valuesPanel.add(fileCountLabel);
		valuesPanel.add(sizeLabel);
		centerPanel.add(westPanel, BorderLayout.WEST);
		
		init();
	}

	/**
	 * A NumberFormatException from either lookup leaves that value at zero, so the panel then
	 * shows zero files and a zero size instead of failing.
	 */
	public void init() {
		long size = 0;
		try {
			size = LocalBackupMain.getLongValue("backup.list.file_size");
		}
		catch (NumberFormatException e) {
			
		}
		int count = 0;
		try {
			count = LocalBackupMain.getIntValue("backup.list.number_of_files");
		}
		catch (NumberFormatException e) {
			
		}
		
		String countText = null;
		// A count of exactly one takes the singular suffix and is printed raw. Every other count,
		// zero included, goes through formatNumber with the plural suffix.
		if (count == 1) {
			countText = count + LocalizedStrings.localize("_file");
		}
		else {
			countText = FileUtil.formatNumber(count) + LocalizedStrings.localize("_files");
		}
		String sizeText = FileUtil.formatSize(size);
		fileCountLabel.setText(countText);
		sizeLabel.setText(sizeText);
	}
	
	public void onProgress(final int count, final long bytes) {
		// Set on the calling thread before the visibility check, so onShow knows a calculation is
		// running even while the panel is hidden.
		calculating = true;
		// While the panel is hidden no label update is queued, so animationStep does not advance
		// either.
		if (this.isVisible()) {
			// Handing the work to invokeLater means the labels are only touched on the Swing event
			// thread, whichever thread reports progress.
			SwingUtilities.invokeLater(new Runnable() {
	
				public void run() {
					String animationText = null;
					
					// Cycles the dots through four states, one per update. On the sixth update
					// animationStep is 5, 5 % 4 is 1, so one dot is shown.
					switch (animationStep % 4) {
					case 0:
						animationText = "";
						break;
					case 1:
						animationText = ".";
						break;
					case 2:
						animationText = "..";
						break;
					case 3:
						animationText = "...";
						break;
					default:
						animationText = "...";
					}
					String countText = null;
					if (count == 1) {
						countText = count + LocalizedStrings.localize("_file");
					}
					else {
						countText = FileUtil.formatNumber(count) + LocalizedStrings.localize("_files");
					}
					fileCountLabel.setText(countText);
					sizeLabel.setText(FileUtil.formatSize(bytes));
					statusLabel.setText(LocalizedStrings.localize("calculating") + animationText);
					
					animationStep++;
				}
				
			});
		}
	}

	public void onCancelled() {
		calculating = false;
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// A single space instead of an empty string keeps the status line's text height,
				// so the layout does not jump.
				statusLabel.setText(" ");
				init();
			}
		});
	}


	public void onCompleted() {
		calculating = false;
		SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					statusLabel.setText(" ");
					init();
				}
			});
	}
	
	@Override
	protected void onShow() {
		// Skipped during a calculation so the stored totals do not replace the live progress
		// figures.
		if (!calculating) {
			init();
		}
	}
}
