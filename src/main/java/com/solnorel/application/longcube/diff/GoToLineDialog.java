/*
 * Modal dialog that asks for a positive line number and records whether the user confirmed it.
 * Both constructors, one for a frame owner and one for a dialog owner, build the same layout and
 * attach listener classes that call back into okPressed, cancelPressed, onLineKeyPressed and
 * onLineFocusGained. OK or Enter runs confirmLineNumber, which disposes the dialog only for a
 * parsable number of at least 1. Cancel sets CANCEL_OPTION, and the close button leaves the result
 * unchanged. Callers read getResult and then getLineNumber once the dialog has closed.
 */
package com.solnorel.application.longcube.diff;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

import com.solnorel.util.DigitsOnlyDocumentFilter;

/**
 * Dialog prompting for a line number to jump to
 */
public class GoToLineDialog extends JDialog {

    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 1;

    /**
     * Stays CANCEL_OPTION unless confirmLineNumber succeeds, so a fresh dialog closed from the
     * window reports cancel.
     */
    private int result = CANCEL_OPTION;
    /**
     * Overwritten by every successful parse, even when the value is then rejected as below 1, so
     * callers should rely on it only together with OK_OPTION.
     */
    private int lineNumber = 0;

    //    GUI components
    JPanel contentPanel = new JPanel();
    BorderLayout contentLayout = new BorderLayout();
    Border contentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    JPanel inputPanel = new JPanel();

    JPanel southPanel = new JPanel();
    BorderLayout southLayout = new BorderLayout();

    JPanel buttonPanel = new JPanel();
    GridLayout buttonLayout = new GridLayout();

    JLabel lineLabel = new JLabel();
    FlowLayout inputLayout = new FlowLayout();
    JTextField lineField = new JTextField();

    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    Border inputBorder = BorderFactory.createEmptyBorder(10, 0, 10, 0);

    public GoToLineDialog( Frame frame ) {
        super( frame, Messages.getMessage("Go_To_Line_Number"), true );
        setResizable(false);
        try {
            setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
            initComponents();
            pack();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Same setup as the frame constructor, for use when the owner is another dialog.
     */
    public GoToLineDialog( Dialog dlg ) {
        super( dlg, Messages.getMessage("Go_To_Line_Number"), true );
        setResizable(false);
        try {
            setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
            initComponents();
            pack();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void initComponents() throws Exception {

        // can enter only digits
        Document lineDocument = lineField.getDocument();
        // The filter can be installed only on an AbstractDocument. For any other document the
        // field accepts any text, and the parse in confirmLineNumber rejects anything that is not
        // a number.
        if( lineDocument instanceof AbstractDocument ) {
            AbstractDocument abstractDocument = (AbstractDocument)lineDocument;
            abstractDocument.setDocumentFilter( new DigitsOnlyDocumentFilter() );
        }

        lineField.setColumns( 10 );
        lineField.addFocusListener( new GoToLineFocusListener( this ) );
        lineField.addKeyListener( new GoToLineKeyListener( this ) );

        contentPanel.setLayout( contentLayout );
        contentPanel.setBorder( contentBorder );
        southPanel.setLayout( southLayout );
        buttonPanel.setLayout( buttonLayout );
        buttonLayout.setHgap( 5 );
        buttonLayout.setVgap( 5 );
        lineLabel.setText( Messages.getMessage("Line_Number_colon_") );
        inputPanel.setLayout( inputLayout );
        inputLayout.setAlignment( FlowLayout.LEFT );
        // This preferred size takes precedence over the 10 columns set above when the dialog is
        // packed.
        lineField.setPreferredSize( new Dimension( 80, 20 ) );

        okButton.setText( Messages.getMessage("ok") );
        okButton.addActionListener( new GoToLineOkListener( this ) );
        cancelButton.setText( Messages.getMessage("cancel") );
        cancelButton.addActionListener( new GoToLineCancelListener( this ) );

        inputPanel.setBorder( inputBorder );

        getContentPane().add( contentPanel );
        inputPanel.add( lineLabel , null );
        inputPanel.add( lineField, null );
        contentPanel.add( southPanel, BorderLayout.SOUTH );
        southPanel.add( buttonPanel, BorderLayout.EAST );
        buttonPanel.add( okButton, null );
        buttonPanel.add( cancelButton, null );
        contentPanel.add( inputPanel, BorderLayout.NORTH );
    }

    public int getResult() {
        return this.result;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void okPressed( ActionEvent event ) {
        confirmLineNumber();
    }

    /**
     * Trims the text and parses it as an int. Empty text, non-digit characters or a value above
     * Integer.MAX_VALUE raise NumberFormatException, and 0 parses but fails the positive check.
     * Either failure shows an error, selects the text for retyping and keeps the dialog open.
     * Example: "  42 " trims to "42", passes both checks, sets OK_OPTION and disposes the dialog.
     */
    private void confirmLineNumber() {

        String enteredStringNumber = lineField.getText();
        enteredStringNumber = enteredStringNumber.trim();

        try{
            lineNumber = Integer.parseInt( enteredStringNumber );
        }
        catch ( NumberFormatException e ) {
            JOptionPane.showMessageDialog( this,
                                           Messages.getMessage("Line_number_is_invalid_"), Messages.getMessage("error"),
                                           JOptionPane.ERROR_MESSAGE );

            lineField.selectAll();
            lineField.requestFocus();
            return;
        }

        if ( lineNumber <= 0 ) {
            JOptionPane.showMessageDialog( this,
                                           Messages.getMessage("Line_number_is_invalid_"), Messages.getMessage("error"),
                                           JOptionPane.ERROR_MESSAGE );
            lineField.selectAll();
            lineField.requestFocus();
            return;
        }

        result = OK_OPTION;
        this.dispose();
    }

    public void cancelPressed( ActionEvent event ) {
        result = CANCEL_OPTION;
        this.dispose();
    }

    /**
     * Enter confirms the number the same way the OK button does; other keys are left to the field.
     */
    public void onLineKeyPressed( KeyEvent event ) {
        if( event.getKeyCode() == KeyEvent.VK_ENTER ) {
            confirmLineNumber();
        }
    }

    /**
     * Selecting all of the text on focus lets a newly typed number replace the old one.
     */
    public void onLineFocusGained( FocusEvent event ) {
        lineField.selectAll();
    }

}
