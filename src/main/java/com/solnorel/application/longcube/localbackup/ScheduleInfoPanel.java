/*
 * Shows the backup schedule and the next backup time, both read from LocalBackupMain settings,
 * with a button that opens the advanced options. buildUi puts the captions in a left column and
 * the values in a right column, then calls init to fill in the values. init is public, so it can
 * be called again to rebuild the text after the settings change. When automatic scheduling is off,
 * both values and the button switch to "not set" wording.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import com.solnorel.ui.Action;
import com.solnorel.ui.ActionButton;
import com.solnorel.ui.FadeImagePanel;
import com.solnorel.util.Clock;

public class ScheduleInfoPanel extends FadeImagePanel {

	BorderLayout mainLayout = new BorderLayout();
	/**
	 * Insets are 15 pixels at the top, 70 at the left, 20 at the bottom and 0 at the right.
	 */
	Border emptyBorder = BorderFactory.createEmptyBorder(15, 70, 20, 0);
	JPanel centerPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	FlowLayout buttonLayout = new FlowLayout();
	ActionButton changeButton = new ActionButton();
	BorderLayout centerLayout = new BorderLayout();
	JPanel leftPanel = new JPanel();
	JPanel rightPanel = new JPanel();
	BorderLayout leftLayout = new BorderLayout();
	BorderLayout rightLayout = new BorderLayout();
	JLabel nextBackupLabel = new JLabel();
	JLabel scheduleLabel = new JLabel();
	JLabel nextBackupValue = new JLabel();
	JLabel scheduleValue = new JLabel();

	public ScheduleInfoPanel(Image bgImage) {
		super(bgImage);
		try {
			buildUi();			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	//构建各种图形信息
	private void buildUi() throws Exception {
		this.setLayout(mainLayout);
		this.setBorder(emptyBorder);
		centerPanel.setOpaque(false);
		centerPanel.setLayout(centerLayout);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.setOpaque(false);
		changeButton.setText(LocalizedStrings.localize("Change_schedule"));
		//当按下切换按钮时，打开高级选项面板
		changeButton.setHandler(new Action() {
			@Override
			public void actionPerformed() {
				ControlCenterFrame.getInstance().showAdvancedOptions();
			}
		});
		mainLayout.setHgap(5);
		mainLayout.setVgap(5);
		leftPanel.setOpaque(false);
		leftPanel.setLayout(leftLayout);
		centerLayout.setHgap(5);
		centerLayout.setVgap(5);
		leftLayout.setHgap(3);
		leftLayout.setVgap(3);
		rightPanel.setOpaque(false);
		rightPanel.setLayout(rightLayout);
		rightLayout.setHgap(3);
		rightLayout.setVgap(3);
		nextBackupLabel.setText(LocalizedStrings
				.localize("Next_backup_colon_"));
		scheduleLabel.setText(LocalizedStrings.localize("Schedule_colon_"));
		// Top alignment keeps each caption level with the first line of its value, which can run
		// to two lines of HTML.
		scheduleLabel.setVerticalAlignment(SwingConstants.TOP);
		nextBackupValue.setText(LocalizedStrings
				.localize("next_backup_time"));
		// These values are overwritten by init, which runs at the end of buildUi.
		scheduleValue.setText(LocalizedStrings.localize("schedule_value"));
		scheduleValue.setVerticalAlignment(SwingConstants.TOP);
		buttonLayout.setAlignment(FlowLayout.LEFT);
		buttonLayout.setHgap(0);
		buttonLayout.setVgap(0);
		this.add(centerPanel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(changeButton);
		// Captions sit in WEST, so that column takes only their preferred width, and the values
		// fill the CENTER space. Inside each column, NORTH and CENTER stack the next-backup row
		// above the schedule row.
		centerPanel.add(leftPanel, BorderLayout.WEST);
		centerPanel.add(rightPanel, BorderLayout.CENTER);
		rightPanel.add(nextBackupValue, BorderLayout.NORTH);
		rightPanel.add(scheduleValue, BorderLayout.CENTER);
		leftPanel.add(nextBackupLabel, BorderLayout.NORTH);
		leftPanel.add(scheduleLabel, BorderLayout.CENTER);
		this.init();
	}
	
	public void init() {
 		// This is read before the day check but used only when automatic scheduling is on. It
 		// decides between the automatic-time note and a fixed half-hour time.
 		boolean auto_start = LocalBackupMain					
				.getBooleanValue("schedule.auto_start_time");			
		String tmp_schedstring = "";	
		// When pastfirstcomma is true, the next enabled day starts a new entry, preceded by ", "
		// if text already exists. When it is false, the previous day was enabled, so the next
		// enabled day only extends a range. prevday holds the last day of that open range until a
		// disabled day closes it with "-" and that day's name.
		boolean pastfirstcomma = true;
		String prevday = null;
		//是否自动备份
		if (LocalBackupMain.getBooleanValue("schedule.autoschedule")) {
			//逐日拼接计划日期，连续的日期合并为区间
			if (LocalBackupMain.getBooleanValue("schedule.monday")) {
				tmp_schedstring += LocalizedStrings.localize("Monday");
				// Monday can only start the text. It has no else branch, so when Monday is off,
				// pastfirstcomma keeps its starting value of true.
				pastfirstcomma = false;
			}
			if (LocalBackupMain.getBooleanValue("schedule.tuesday")) {
				if(pastfirstcomma) {
					tmp_schedstring += (LocalizedStrings.localize("Tuesday"));
					pastfirstcomma=false;
				}
				else {
					// For example, with Monday and Tuesday on, the text stays "Monday" and Tuesday
					// waits in prevday until a later disabled day appends "-Tuesday".
					prevday = LocalizedStrings.localize("Tuesday");
				}
			}
			else {
				pastfirstcomma = true;
			}
			if (LocalBackupMain.getBooleanValue("schedule.wednesday")) {
				if(pastfirstcomma) {
					if(tmp_schedstring.length() > 0) {
						tmp_schedstring += ", ";
					}
					tmp_schedstring += (LocalizedStrings
							.localize("Wednesday"));
					pastfirstcomma=false;
				}
				else {
					prevday = LocalizedStrings.localize("Wednesday");
				}
			}
			else {			
				if(prevday != null) {
					// This closes the open range. With Monday to Wednesday on, Thursday off,
					// Friday on and the rest off, Thursday appends "-Wednesday" here and Friday
					// then adds ", Friday", giving "Monday-Wednesday, Friday".
					tmp_schedstring += "-"+ prevday;
					prevday = null;
				}
				pastfirstcomma = true;
			}
			if (LocalBackupMain.getBooleanValue("schedule.thursday")) {
				if(pastfirstcomma) {
					if(tmp_schedstring.length() > 0) {
						tmp_schedstring += ", ";
					}
					tmp_schedstring += (LocalizedStrings
							.localize("Thursday"));
					pastfirstcomma=false;
				}
				else {
					prevday = LocalizedStrings.localize("Thursday");
				}
			}
			else {				
				if(prevday != null) {
					tmp_schedstring += "-"+ prevday;
					prevday = null;
				}
				pastfirstcomma = true;
			}
			if (LocalBackupMain.getBooleanValue("schedule.friday")) {
				if(pastfirstcomma) {
					if(tmp_schedstring.length() > 0) {
						tmp_schedstring += ", ";
					}
					tmp_schedstring += (LocalizedStrings
							.localize("Friday"));
					pastfirstcomma=false;
				}
				else {
					prevday = LocalizedStrings.localize("Friday");
				}
			}
			else {				
				if(prevday != null) {
					tmp_schedstring += "-"+ prevday;
					prevday = null;
				}
				pastfirstcomma = true;
			}
			if (LocalBackupMain.getBooleanValue("schedule.saturday")) {
				if(pastfirstcomma) {
					if(tmp_schedstring.length() > 0) {
						tmp_schedstring += ", ";
					}
					tmp_schedstring += (LocalizedStrings
							.localize("Saturday"));
					pastfirstcomma=false;
				}
				else {
					prevday = LocalizedStrings.localize("Saturday");
				}
			}
			else {				
				if(prevday != null) {
					tmp_schedstring += "-"+ prevday;
					prevday = null;
				}
				pastfirstcomma = true;
			}
			if (LocalBackupMain.getBooleanValue("schedule.sunday")) {			
				if(pastfirstcomma) {
					if(tmp_schedstring.length() > 0) {
						tmp_schedstring += ", ";
					}
					tmp_schedstring += (LocalizedStrings
							.localize("Sunday"));
				}
				else {					
					// Sunday ends the week, so an open range is closed here with Sunday directly
					// instead of going through prevday. With Friday to Sunday on, the result is
					// "Friday-Sunday".
					tmp_schedstring += "-"+ LocalizedStrings.localize("Sunday");					
				}					
			}
			else {
				if(prevday != null) {
					tmp_schedstring += "-"+ prevday;
					prevday = null;
				}				
				pastfirstcomma = true;		
			}			
			int theTimeIndex = 0;
			try {
				theTimeIndex = LocalBackupMain
						.getIntValue("schedule.timeindex");
			} catch (NumberFormatException nfe) {
				// A stored index that is not a number falls back to 0, the first of the half-hour
				// labels.
				theTimeIndex = 0;
			}
			String tmp_nextbackup = Clock.formatTime(LocalBackupMain
					.getNextBackupTime());
			String theLabel;
			//判断设置是手动时间还是自动时间
			if(auto_start) {
				// In this case the day list is followed by a localized note instead of a fixed
				// time. The "<html>" prefix lets the label render the markup.
				theLabel = LocalizedStrings.localize("_left_arrow_br_right_arrow_Start_at_automatically_selected_time_left_arrow_html_right_arrow_");				
				this.scheduleValue.setText("<html>" + tmp_schedstring + theLabel);
			}
			else {
				// For example, days "Monday-Wednesday" with index 0 render as two lines: the days,
				// a <br> break, then halfHourTimeLabels[0].
				theLabel = tmp_schedstring + "<br>" + TimeLabels.halfHourTimeLabels[theTimeIndex] + "</html>";			
				this.scheduleValue.setText("<html>" + theLabel);
			}
		
			this.nextBackupValue
					.setText(tmp_nextbackup);			
			changeButton.setText(LocalizedStrings
					.localize("Change_schedule"));
		} 
		else {
			// With automatic scheduling off, the saved days and time are not read, and both values
			// show the same "not set" text.
			this.nextBackupValue.setText(LocalizedStrings
					.localize("Backup_schedule_not_set"));
			this.scheduleValue.setText(LocalizedStrings
					.localize("Backup_schedule_not_set"));
			// The same button either sets a new schedule or changes an existing one; only its text
			// differs, and its handler stays the same.
			changeButton.setText(LocalizedStrings.localize("Set_schedule"));
		}
	}
}
