/*
 * Runs the first-time setup wizard in a fixed-size frame that shows one OptionsPage at a time
 * below a header and above Previous/Next buttons. Step constants index the pages array. Two paths
 * through them exist: normalSteps for start mode and restoreSteps for restore mode, chosen by the
 * mode page. stepIndex is the position in the active path, and currentStep is the page shown. On
 * the finish step, Next validates the relevant pages, applies them and schedules a backup. It then
 * either starts a RestoreLoaderThread or marks setup done and opens the control center. Closing
 * the window asks for confirmation and exits the process.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.ImagePanel;
import com.solnorel.ui.UiColors;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class SetupWizard extends JFrame {
    /**
     * Created by the first showSetup call and reused by later calls.
     */
    public static SetupWizard instance = null;

    /**
     * Each step constant is an index into pages, so the array order must match: mode, destination,
     * source, password, restore, finish.
     */
    private static final int WELCOME_STEP = 0;
    private static final int DESTINATION_STEP = 1;
    private static final int SOURCE_STEP = 2;
    private static final int VERIFY_STEP = 3;
    private static final int SCHEDULE_STEP = 4;
    private static final int FINISH_STEP = 5;

    ImageIcon logoIcon = new ImageIcon(LocalBackupMain.class.
				       getResource("img/backup_logo32.png"));

    ImageIcon bannerIcon = new ImageIcon(LocalBackupMain.class.
		getResource("img/backup_banner1.png"));
    ImageIcon topBackgroundIcon = new ImageIcon(ControlCenterFrame.class
					.getResource("img/top_panel_bg.png"));

    BorderLayout contentLayout = new BorderLayout();

    ImagePanel headerPanel = new ImagePanel();
    JPanel contentPanel = new JPanel();

    BorderLayout headerLayout = new BorderLayout();
    JLabel titleLabel = new JLabel();
    JPanel footerPanel = new JPanel();
    BorderLayout footerLayout = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    Border noBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
    GridLayout buttonLayout = new GridLayout();
    BorderLayout contentPanelLayout = new BorderLayout();
    Border stepBorder = BorderFactory.createEmptyBorder(0, 0, 10, 0);
    Border contentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    Border footerBorder = BorderFactory.createCompoundBorder(BorderFactory.
	    createMatteBorder(1, 0, 0, 0, UiColors.borderColor),
							     BorderFactory.
	    createEmptyBorder(10, 10, 10, 10));

    OptionsPage currentPage = null;

    BackupModePanel modePage = new BackupModePanel();
    BackupSourcePanel sourcePage = new BackupSourcePanel();
    DestinationPanel destinationPage = new DestinationPanel();
    EncryptionPasswordPanel verifyPage = new EncryptionPasswordPanel();
    FinishPage finishPage = new FinishPage();
    RestoreDrivePanel restorePage = new RestoreDrivePanel();

    OptionsPage[] pages = new OptionsPage[] {
        modePage, destinationPage, sourcePage, verifyPage, restorePage,
        finishPage
    };

    /**
     * The start path skips SCHEDULE_STEP (the restore page); the restore path goes welcome,
     * restore page, finish.
     */
    int[] normalSteps = new int[] {
                          WELCOME_STEP, DESTINATION_STEP,
                          SOURCE_STEP, VERIFY_STEP, FINISH_STEP};
    int[] restoreSteps = new int[] {
                          WELCOME_STEP, SCHEDULE_STEP, FINISH_STEP};

    /**
     * currentStep selects the page; stepIndex tracks the position within normalSteps or
     * restoreSteps, and navigation reads currentStep from it.
     */
    private int currentStep = WELCOME_STEP;
    private int stepIndex = 0;
    JButton previousButton = new JButton();
    JButton nextButton = new JButton();
    JPanel stepPanel = new JPanel();
    FlowLayout stepLayout = new FlowLayout();
    JLabel pageTitleLabel = new JLabel();
    int preferredWidth = 600;
    int preferredHeight = 500;

    public SetupWizard() {
	try {
	    // Enabling window events lets processWindowEvent receive the close request even with no
	    // listeners registered.
	    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	    buildUi();
	    pack();
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
    }

    private void buildUi() throws Exception {
	this.setIconImage(logoIcon.getImage());
	this.setResizable(false);

	this.setTitle(
		"LongCube Backup Setup");
	this.setPreferredSize(new Dimension(preferredWidth, preferredHeight));

	getContentPane().setLayout(contentLayout);
	headerPanel.setOpaque(true);
	headerPanel.setMinimumSize(new Dimension(10, 70));
	headerPanel.setPreferredSize(new Dimension(10, 70));

	headerPanel.setImage(topBackgroundIcon.getImage());
	headerPanel.setStyle(2);

	headerPanel.setLayout(headerLayout);
	//title font color
	titleLabel.setForeground(new Color(26, 26, 26));
	titleLabel.setIcon(bannerIcon);
	titleLabel.setText("");
	titleLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 20));

	footerPanel.setLayout(footerLayout);

	footerPanel.setBorder(footerBorder);
	buttonPanel.setLayout(buttonLayout);
	buttonPanel.setBorder(noBorder);
	buttonPanel.setOpaque(false);

	buttonLayout.setHgap(10);
	contentPanel.setLayout(contentPanelLayout);
	contentPanel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 12));
	contentPanel.setBorder(contentBorder);
	contentPanel.setBackground(Color.WHITE);
	previousButton.setText(LocalizedStrings.localize("_left_arrow_Previous"));
	previousButton.setOpaque(false);
	previousButton.addActionListener(new PrevListener(this));

	nextButton.setText(LocalizedStrings.localize("Next_right_arrow_"));
	nextButton.setOpaque(false);
	nextButton.addActionListener(new NextListener(this));

	stepPanel.setLayout(stepLayout);
	stepLayout.setAlignment(FlowLayout.LEFT);

	stepLayout.setHgap(0);
	stepLayout.setVgap(0);

	pageTitleLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 16));
	stepPanel.setBorder(stepBorder);
	stepPanel.setBackground(Color.WHITE);

	getContentPane().add(headerPanel, BorderLayout.NORTH);
	getContentPane().add(footerPanel, BorderLayout.SOUTH);
	getContentPane().add(contentPanel, BorderLayout.CENTER);
	headerPanel.add(titleLabel, BorderLayout.WEST);

	buttonPanel.add(previousButton, null);
	buttonPanel.add(nextButton, null);
	footerPanel.add(buttonPanel, BorderLayout.EAST);

	contentPanel.add(stepPanel, BorderLayout.NORTH);
	stepPanel.add(pageTitleLabel, null);

	// Every wizard opens on the welcome page.
	showPage(WELCOME_STEP);
    }

    /**
     * The first call builds and positions the frame; later calls only bring the existing frame to
     * the front.
     */
    public static void showSetup() {
	if(instance == null) {
	    instance = new SetupWizard();
	    AppContext.positionWindow((Window) instance);
	}

	AppContext.bringToFront(instance);
    }

    /**
     * Because the superclass handler is not invoked, the frame's default close operation never
     * runs; the window stays open unless the user confirms.
     */
    protected void processWindowEvent(WindowEvent e) {
	if(e.getID() == WindowEvent.WINDOW_CLOSING) {
	    confirmExit();
	}
    }

    private void confirmExit() {
	if(JOptionPane.showConfirmDialog(this,
		LocalizedStrings.localize("Do_you_really_want_to_exit_setup_"),
	    LocalizedStrings.localize("Exit_Setup"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) ==
	   JOptionPane.YES_OPTION) {
	    // Shutdown handling runs before the JVM is terminated with status 0.
	    LocalBackupMain.onShutdown();
	    System.exit(0);
	}
    }

    /**
     * Out-of-range indexes are ignored; otherwise this swaps the page in the centre, calls onShow,
     * records currentStep and refreshes the buttons, leaving stepIndex untouched.
     */
    private void showPage(int page) {
        if(page >= 0 && page < pages.length) {

            if(currentPage != null) {
                contentPanel.remove(currentPage);
            }

            currentPage = pages[page];
            pageTitleLabel.setText(currentPage.getTitle());
            contentPanel.add(currentPage, BorderLayout.CENTER);
            currentPage.onShow();
            currentStep = page;
            updateButtons();
            contentPanel.updateUI();
	}
    }

    /**
     * Previous is hidden on the welcome page, and Next is relabelled "finish" on the final page.
     */
    private void updateButtons() {
        if(currentStep == WELCOME_STEP) {
            previousButton.setVisible(false);
        }
        else {
            previousButton.setVisible(true);
	}

        if(currentStep == FINISH_STEP) {
            nextButton.setText(LocalizedStrings.localize("finish"));
        }
        else {
            nextButton.setText(LocalizedStrings.localize("Next_right_arrow_"));
	}
    }

    /**
     * Validates the page at currentStep, since step numbers are page indexes.
     */
    private boolean isCurrentPageValid() {
	return pages[currentStep].isInputValid();
    }

    /**
     * Moves one position back in the active path, never below 0; if the mode matches neither
     * constant, the current page is simply shown again.
     */
    public void goBack(ActionEvent e) {
     if(modePage.getMode() == BackupModePanel.MODE_START) {
	if(destinationPage.isRestoreNeeded()) {
	  // Reaching finish by the restore shortcut sets stepIndex to 4, so a plain decrement would
	  // land on the password page; this returns straight to destination at index 1.
	  if(currentStep == FINISH_STEP) {
	    currentStep = DESTINATION_STEP;
	    stepIndex = 1;
	    }else {
	  --stepIndex;
	  if(stepIndex < 0) {
	    stepIndex = 0;
	  }

	  // Example: at source, stepIndex 2 becomes 1 and currentStep becomes DESTINATION_STEP.
	  if(stepIndex >= 0 && stepIndex < normalSteps.length) {
	    currentStep = normalSteps[stepIndex];
	  }
	}

	}else {
	     --stepIndex;
	     if(stepIndex < 0) {
		 stepIndex = 0;
	       }

	     if(stepIndex >= 0 && stepIndex < normalSteps.length) {
	       currentStep = normalSteps[stepIndex];
	      }

	}
	showPage(currentStep);

	}else if(modePage.getMode() == BackupModePanel.MODE_RESTORE) {
	     --stepIndex;
	     if(stepIndex < 0) {
	       stepIndex = 0;
	     }

	     if(stepIndex >= 0 && stepIndex < restoreSteps.length) {
	       currentStep = restoreSteps[stepIndex];
	     }
	}
	showPage(currentStep);
    }

    /**
     * On finish this validates, applies and closes the wizard; on any other page it advances only
     * when the current page is valid.
     */
    public void goNext(ActionEvent e) {
	if(currentStep == FINISH_STEP) {
	    if(modePage.getMode() == BackupModePanel.MODE_START) {
		    boolean restore_selected = false;
		    // Read before validation and reused for both passes, so the destination page decides
		    // whether source and password are involved.
		    if(destinationPage != null)
			restore_selected = destinationPage.isRestoreNeeded();

		    // All pages are validated before any is applied, so one invalid page means nothing is
		    // saved; the failing page is shown instead.
		    if(destinationPage != null) {
		      if(!destinationPage.isInputValid()) {
			showPage(DESTINATION_STEP);
			return;
		      }
		    }

		// With a restore from the destination, the source and password pages are neither validated
		// nor applied.
		if(!restore_selected) {
		    if(sourcePage != null) {
		      if(!sourcePage.isInputValid()) {
			showPage(SOURCE_STEP);
			return;
			}
		    }

		    if(verifyPage != null) {
		      if(!verifyPage.isInputValid()) {
			showPage(VERIFY_STEP);
			return;
			}
		    }
		}

		// apply
		    if(destinationPage != null) {
		       // If applying fails, the wizard returns to that page instead of finishing.
		       if(!destinationPage.apply()) {
			showPage(DESTINATION_STEP);
			return;
		       }
		    }

		if(!restore_selected) {
		    if(sourcePage != null) {
		      if(!sourcePage.apply()) {
			showPage(SOURCE_STEP);
			return;
		      }
		    }

		    if(verifyPage != null) {
		      if(!verifyPage.apply()) {
			showPage(VERIFY_STEP);
			return;
		      }
		    }
		}

		StorageBackend[] loadStorageBackends = null;
		StorageBackend dst = LocalBackupMain.getStorage();

		// A restore loads backup information from the configured storage as the only backend, and
		// the flag records whether that load is expected.
		if(restore_selected) {
		    loadStorageBackends = new StorageBackend[1];
		    loadStorageBackends[0] = dst;
		    LocalBackupMain.setBooleanValue(
			    "restore.to_load_backup_info_from_destination_ok",
			    true);
		}
		else {
		    LocalBackupMain.setBooleanValue(
			    "restore.to_load_backup_info_from_destination_ok",
			    false);
		}

		// A backup is scheduled on both outcomes, before the wizard closes.
		LocalBackupMain.scheduleNextBackup();

		// A restore hands off to the loader thread; otherwise setup is marked initialised, the
		// control center is shown and the backup list calculation starts.
		if(loadStorageBackends != null) {
		    // hide and load restore info
		    dispose();
		    new RestoreLoaderThread(loadStorageBackends, true).start();
		}
		else {
		    LocalBackupMain.setBooleanValue("config_initialized", true);

		    dispose();

		    ControlCenterFrame.showAndFocusSafely();
		    // start reading backup set info
		    LocalBackupMain.startBackupListCalculation();


		    LocalBackupMain.setConfigEntry(
			    "db.page_cache_size", "100");
		 }
	    }else if(modePage.getMode() == BackupModePanel.MODE_RESTORE) {

			 // Restore mode checks only the restore page; a failure in validation or apply returns
			 // to SCHEDULE_STEP, the restore page.
			 if(restorePage != null) {
			   if(!restorePage.isInputValid()) {
			     showPage(SCHEDULE_STEP);
			     return;
			   }
			 }

			 if(restorePage != null) {
			   if(!restorePage.apply()) {
			     showPage(SCHEDULE_STEP);
			     return;
			   }
			 }

		StorageBackend[] loadStorageBackends = null;
		// Unlike start mode, the restore-from-destination flag is written only when a backup is
		// selected, and never set to false here.
		boolean extRestoreNeeded = false;
		StorageBackend destDev = LocalBackupMain.getStorage();

			if(restorePage != null)
			    extRestoreNeeded = restorePage.isBackupSelected();

			if(extRestoreNeeded) {
			  loadStorageBackends = new StorageBackend[1];
			  loadStorageBackends[0] = destDev;
			  LocalBackupMain.setBooleanValue(
				  "restore.to_load_backup_info_from_destination_ok",
				  true);
			      }

		LocalBackupMain.scheduleNextBackup();

		if(loadStorageBackends != null) {
		    // hide and load restore info
		    dispose();
		    new RestoreLoaderThread(loadStorageBackends, true).start();
		}
		else {
		    LocalBackupMain.setBooleanValue("config_initialized", true);

		    dispose();

		    ControlCenterFrame.showAndFocusSafely();
		    // start reading backup set info
		    LocalBackupMain.startBackupListCalculation();


		    LocalBackupMain.setConfigEntry(
			    "db.page_cache_size", "100");

		}
	    }

	}else if(isCurrentPageValid()) {
	  if(modePage.getMode() == BackupModePanel.MODE_START) {
	      if(destinationPage.isRestoreNeeded()) {
		  // When a restore is needed, Next on destination jumps straight to finish with stepIndex
		  // 4, skipping source and password.
		  if(currentStep == DESTINATION_STEP) {
		    currentStep = FINISH_STEP;
		    stepIndex = normalSteps.length-1;
		  }else {
		  ++stepIndex;
		  if(stepIndex >= 0 && stepIndex < normalSteps.length) {
		    currentStep = normalSteps[stepIndex];
		  }
		}

		}else {
		 ++stepIndex;
		 // The bound check leaves currentStep unchanged if stepIndex passes the last position.
		 if(stepIndex >= 0 && stepIndex < normalSteps.length) {
		   currentStep = normalSteps[stepIndex];
		 }
	      }
	    showPage(currentStep);

	}else if(modePage.getMode() == BackupModePanel.MODE_RESTORE) {
	     // Example: from the welcome page, stepIndex 0 becomes 1 (restore page), and the next step
	     // is 2 (finish).
	     ++stepIndex;
	     if(stepIndex >= 0 && stepIndex < restoreSteps.length) {
	       currentStep = restoreSteps[stepIndex];
	     }
	    showPage(currentStep);
	 }
        }
    }
}
