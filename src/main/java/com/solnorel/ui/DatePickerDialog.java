package com.solnorel.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * This is a dialog for selecting a time in the form:
 * <pre>
 * 02/09/2006  17:46:04
 * </pre>
 */
public class DatePickerDialog extends JDialog {

   //Ui components:
   JPanel mainPanel = new JPanel();
   BorderLayout mainLayout = new BorderLayout();
   JPanel centerPanel = new JPanel();
   JPanel buttonPanel = new JPanel();
   BorderLayout buttonPanelLayout = new BorderLayout();
   GridLayout centerLayout = new GridLayout();
   JPanel buttonsPanel = new JPanel();
   GridLayout buttonsLayout = new GridLayout();
   JButton okButton = new JButton();   //OK
   JButton cancelButton = new JButton();   //Cancel
   Border buttonPanelBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
   Border centerBorder = BorderFactory.createEmptyBorder(10, 10, 0, 10);
   JPanel timePanel = new JPanel();
   JPanel datePanel = new JPanel();
   Border emptyDateBorder = BorderFactory.createEmptyBorder();
   Border dateTitledBorder = new TitledBorder(emptyDateBorder, Messages.getString("Date")); //Date
   Border emptyTimeBorder = BorderFactory.createEmptyBorder();
   Border timeTitledBorder = new TitledBorder(emptyTimeBorder, Messages.getString("Time")); //Time
   BorderLayout datePanelLayout = new BorderLayout();
   BorderLayout timePanelLayout = new BorderLayout();
   JPanel dateFieldsPanel = new JPanel();
   JPanel dateLabelsPanel = new JPanel();
   FlowLayout dateLabelsLayout = new FlowLayout();
   FlowLayout dateFieldsLayout = new FlowLayout();
   JLabel yearLabel = new JLabel();
   JLabel dayLabel = new JLabel();
   JLabel monthLabel = new JLabel();
   JTextField yearField = new JTextField();
   JLabel dateSlashLabel1 = new JLabel();
   JTextField dayField = new JTextField();
   JLabel dateSlashLabel2 = new JLabel();
   JTextField monthField = new JTextField();
   JLabel dateSpacerLabel1 = new JLabel();
   JLabel dateSpacerLabel2 = new JLabel();
   Border dateBorder = new TitledBorder(Messages.getString("Date")); //Date
   Border timeBorder = new TitledBorder(Messages.getString("Time")); //Time
   JPanel timeLabelsPanel = new JPanel();
   FlowLayout timeLabelsLayout = new FlowLayout();
   JLabel hourLabel = new JLabel();
   JLabel timeSpacerLabel1 = new JLabel();
   JLabel minuteLabel = new JLabel();
   JLabel timeSpacerLabel2 = new JLabel();
   JLabel secondLabel = new JLabel();
   JPanel timeFieldsPanel = new JPanel();
   FlowLayout timeFieldsLayout = new FlowLayout();
   JTextField hourField = new JTextField();
   JLabel timeColonLabel1 = new JLabel();
   JTextField minuteField = new JTextField();
   JLabel timeColonLabel2 = new JLabel();
   JTextField secondField = new JTextField();

   // The selected value for this dialog.
   Date selectedDate = null;

   /**
    * Constructs a Time dialog.
    * @param parent - parent frame.
    * @param title - the dialog title.
    * @param modal - whether the dialog is modal.
    */
   public DatePickerDialog(Frame parent, String title, boolean modal) {

      super(parent, title, modal);
      try {
         //Define the behavior when the window close button is clicked.
         setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

         //Construct the user interface elements.
         buildUi();
         this.pack();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }


   /**
    * Constructs a modal Time dialog with the default title, Date/Time,
    * and an {OK} and {Cancel} button.
    * @param parent - the parent frame.
    */
   public DatePickerDialog(Frame parent) {
      this(parent, Messages.getString("Date_Time"), true);
   }

   /**
    * Constructs a Time dialog.
    * @param parent - parent dialog
    * @param title - the dialog title.
    * @param modal - whether the dialog is modal.
    */
   public DatePickerDialog(JDialog parent, String title, boolean modal) {
      super(parent, title, modal);
      try {
         //Define the behavior when the window close button is clicked.
         setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

         //Construct the user interface elements.
         buildUi();
         this.pack();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Constructs a modal Time dialog with the default title, Date/Time,
    * with an {OK} and {Cancel} buttons.
    * @param parent - the parent dialog.
    */
   public DatePickerDialog(JDialog parent) {
      this(parent, Messages.getString("Date_Time"), true);
   }

   //---------------------------------------------------------------------------------------
   // PRIVATE METHODS
   //---------------------------------------------------------------------------------------

   /**
    * Creates and initializes the user inteface elements.
    */
   private void buildUi()
      throws Exception
   {
      mainPanel.setLayout(mainLayout);
      buttonPanel.setLayout(buttonPanelLayout);
      centerPanel.setLayout(centerLayout);
      buttonsPanel.setLayout(buttonsLayout);
      okButton.setText(Messages.getString("OK"));  //OK
      okButton.addActionListener(new OkListener2(this));
      cancelButton.setText(Messages.getString("Cancel"));  //Cancel
      cancelButton.addActionListener(new CancelListener2(this));
      buttonsLayout.setHgap(5);
      buttonsLayout.setVgap(5);
      buttonPanel.setBorder(buttonPanelBorder);
      centerPanel.setBorder(centerBorder);
      centerLayout.setColumns(1);
      centerLayout.setHgap(5);
      centerLayout.setRows(2);
      centerLayout.setVgap(5);
      datePanel.setBorder(dateBorder);
      datePanel.setLayout(datePanelLayout);
      timePanel.setBorder(timeBorder);
      timePanel.setLayout(timePanelLayout);
      dateLabelsPanel.setLayout(dateLabelsLayout);
      dateFieldsPanel.setLayout(dateFieldsLayout);
      dateLabelsLayout.setAlignment(FlowLayout.LEFT);
      dateLabelsLayout.setHgap(0);
      dateLabelsLayout.setVgap(0);
      dateFieldsLayout.setAlignment(FlowLayout.LEFT);
      dateFieldsLayout.setHgap(0);
      dateFieldsLayout.setVgap(0);
      yearLabel.setPreferredSize(new Dimension(50, 15));
      yearLabel.setHorizontalAlignment(SwingConstants.CENTER);
      yearLabel.setText("yyyy");
      dayLabel.setPreferredSize(new Dimension(50, 15));
      dayLabel.setHorizontalAlignment(SwingConstants.CENTER);
      dayLabel.setText("dd");
      monthLabel.setPreferredSize(new Dimension(50, 15));
      monthLabel.setHorizontalAlignment(SwingConstants.CENTER);
      monthLabel.setText("mm");
      yearField.setPreferredSize(new Dimension(50, 20));
      yearField.setHorizontalAlignment(SwingConstants.CENTER);
      dateSlashLabel1.setPreferredSize(new Dimension(10, 15));
      dateSlashLabel1.setHorizontalAlignment(SwingConstants.CENTER);
      dateSlashLabel1.setText("/");
      dayField.setPreferredSize(new Dimension(50, 20));
      dayField.setHorizontalAlignment(SwingConstants.CENTER);
      dateSlashLabel2.setPreferredSize(new Dimension(10, 15));
      dateSlashLabel2.setHorizontalAlignment(SwingConstants.CENTER);
      dateSlashLabel2.setText("/");
      monthField.setPreferredSize(new Dimension(50, 20));
      monthField.setHorizontalAlignment(SwingConstants.CENTER);
      dateSpacerLabel1.setPreferredSize(new Dimension(10, 1));
      dateSpacerLabel1.setText("");
      dateSpacerLabel2.setPreferredSize(new Dimension(10, 1));
      dateSpacerLabel2.setText("");
      this.setResizable(false);
      timeLabelsPanel.setLayout(timeLabelsLayout);
      timeLabelsLayout.setAlignment(FlowLayout.LEFT);
      timeLabelsLayout.setHgap(0);
      timeLabelsLayout.setVgap(0);
      hourLabel.setPreferredSize(new Dimension(50, 15));
      hourLabel.setHorizontalAlignment(SwingConstants.CENTER);
      hourLabel.setText("hh");
      timeSpacerLabel1.setPreferredSize(new Dimension(10, 1));
      timeSpacerLabel1.setHorizontalAlignment(SwingConstants.CENTER);
      timeSpacerLabel1.setText("");
      minuteLabel.setPreferredSize(new Dimension(50, 15));
      minuteLabel.setHorizontalAlignment(SwingConstants.CENTER);
      minuteLabel.setText("mm");
      timeSpacerLabel2.setPreferredSize(new Dimension(10, 1));
      timeSpacerLabel2.setText("");
      secondLabel.setPreferredSize(new Dimension(50, 15));
      secondLabel.setHorizontalAlignment(SwingConstants.CENTER);
      secondLabel.setText("ss");
      timeFieldsPanel.setLayout(timeFieldsLayout);
      timeFieldsLayout.setAlignment(FlowLayout.LEFT);
      timeFieldsLayout.setHgap(0);
      timeFieldsLayout.setVgap(0);
      hourField.setPreferredSize(new Dimension(50, 20));
      hourField.setText("00");
      hourField.setHorizontalAlignment(SwingConstants.CENTER);
      timeColonLabel1.setPreferredSize(new Dimension(10, 15));
      timeColonLabel1.setHorizontalAlignment(SwingConstants.CENTER);
      timeColonLabel1.setText(":");
      minuteField.setPreferredSize(new Dimension(50, 20));
      minuteField.setText("00");
      minuteField.setHorizontalAlignment(SwingConstants.CENTER);
      timeColonLabel2.setPreferredSize(new Dimension(10, 15));
      timeColonLabel2.setHorizontalAlignment(SwingConstants.CENTER);
      timeColonLabel2.setText(":");
      secondField.setPreferredSize(new Dimension(50, 20));
      secondField.setText("00");
      secondField.setHorizontalAlignment(SwingConstants.CENTER);
      this.getContentPane().add(mainPanel);
      mainPanel.add(centerPanel, BorderLayout.CENTER);
      centerPanel.add(datePanel);
      centerPanel.add(timePanel);
      timeLabelsPanel.add(hourLabel);
      timeLabelsPanel.add(timeSpacerLabel1);
      timeLabelsPanel.add(minuteLabel);
      timeLabelsPanel.add(timeSpacerLabel2);
      timeLabelsPanel.add(secondLabel);
      mainPanel.add(buttonPanel, BorderLayout.SOUTH);
      buttonPanel.add(buttonsPanel, BorderLayout.EAST);
      buttonsPanel.add(okButton);
      buttonsPanel.add(cancelButton);
      datePanel.add(dateFieldsPanel, BorderLayout.CENTER);
      dateFieldsPanel.add(monthField);
      dateFieldsPanel.add(dateSlashLabel2);
      dateFieldsPanel.add(dayField);
      dateFieldsPanel.add(dateSlashLabel1);
      dateFieldsPanel.add(yearField);
      datePanel.add(dateLabelsPanel, BorderLayout.NORTH);
      dateLabelsPanel.add(monthLabel);
      dateLabelsPanel.add(dateSpacerLabel2);
      dateLabelsPanel.add(dayLabel);
      dateLabelsPanel.add(dateSpacerLabel1);
      dateLabelsPanel.add(yearLabel);
      timeFieldsPanel.add(hourField);
      timeFieldsPanel.add(timeColonLabel1);
      timeFieldsPanel.add(minuteField);
      timeFieldsPanel.add(timeColonLabel2);
      timeFieldsPanel.add(secondField);
      timePanel.add(timeFieldsPanel, BorderLayout.CENTER);
      timePanel.add(timeLabelsPanel, BorderLayout.NORTH);
   }


   //================================================================================
   // PUBLIC METHODS
   //================================================================================
   /**
    * Gets the current value of this dialog.
    */
   public Date getSelectedDate() {
      return selectedDate;
   }

   /**
    * Sets this dialog's value to the given date milliseconds.
    * @param datems - the milliseconds of the date.
    */
   public void setDateMillis(long datems) {
      //Make a Date from the milliseconds.
      selectedDate = new Date();
      selectedDate.setTime(datems);

      //Extract the date parts from the Date using a Calendar
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(selectedDate);
      monthField.setText( Integer.toString( calendar.get( Calendar.MONTH ) + 1 ));
      dayField.setText( Integer.toString( calendar.get( Calendar.DATE ) ) );
      yearField.setText( Integer.toString( calendar.get( Calendar.YEAR ) ) );

      //Extract the time parts from the Date using a Calendar
      hourField.setText( Integer.toString( calendar.get( Calendar.HOUR_OF_DAY ) ) );
      minuteField.setText( Integer.toString( calendar.get( Calendar.MINUTE ) ) );
      secondField.setText( Integer.toString( calendar.get( Calendar.SECOND ) ) );

      selectedDate = null;  //Remove the date from this instance.

   }

   /**
    * Handles the {OK} button pressed event.  This parses the date and time fields
    * into the selected date and closes the dialog; if they cannot be parsed an
    * error message is shown and the dialog stays open.
    * @param e
    */
   public void confirm(ActionEvent e) {
      //Make a Java Date format "MM/dd/yyyy HH:mm:ss"
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      String jDateTimeStr = monthField.getText() + "/" + dayField.getText() + "/" + yearField.getText() +
         " " + hourField.getText() + ":" + minuteField.getText() + ":" + secondField.getText();
      try {
         //Make a Date from the given fields
         selectedDate = sdf.parse(jDateTimeStr);
         this.dispose();  //Remove this dialog from the screen.

      }
      catch (ParseException pe) {
         JOptionPane.showMessageDialog(this, "The date/time format is invalid.",
            "Invalid Date/Time Format",  //Invalid Date/Time Format
            JOptionPane.ERROR_MESSAGE);
         return;
      }

   }

   /**
    * Handles the {Cancel} button pressed event.
    * @param e
    */
   public void cancel(ActionEvent e) {
      this.dispose();  //Remove this dialog from the screen.
   }

}  //public class DatePickerDialog extends JDialog {
