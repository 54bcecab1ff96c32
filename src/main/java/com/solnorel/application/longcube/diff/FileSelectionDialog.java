/*
 * Modal dialog that asks for two file paths, typed in or picked with a file chooser, and reports
 * whether the user confirmed a valid pair. The constructor builds the layout and attaches small
 * listener classes that call back into the public handler methods here. Callers use showDialog,
 * which blocks while the modal dialog is visible. compareFiles or Enter in either field runs
 * validateAndClose, which disposes the dialog only when both paths name existing regular files;
 * Cancel or the window close button closes it with the cancel result. Afterwards getFile1Path and
 * getFile2Path return the text read by the last validation attempt.
 */
package com.solnorel.application.longcube.diff;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * This is modal dialog prompting user to select 2 files for further comparision
 */
public class FileSelectionDialog extends JDialog {

    public static final int RESULT_NONE = -1;
    public static final int BROWSE_RESULT_CANCEL = 1;
    public static final int BROWSE_RESULT_COMPARE = 0;
    
    /**
     * Outcome returned by showDialog. It starts as cancel and showDialog resets it to cancel, so
     * closing the window without a successful check reports BROWSE_RESULT_CANCEL.
     */
    int result = BROWSE_RESULT_CANCEL;
    /**
     * Both paths are copied from the text fields at the start of every validation attempt, even
     * one that fails, so callers should rely on them only when the result is
     * BROWSE_RESULT_COMPARE; they stay null until the first attempt.
     */
    String file1Path=null;
    String file2Path=null;

    JPanel centerPanel = new JPanel();
    BorderLayout centerLayout = new BorderLayout();
    BorderLayout contentLayout = new BorderLayout();
    JLabel instructionLabel = new JLabel();
    Border contentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    JPanel filesPanel = new JPanel();
    JPanel southPanel = new JPanel();
    BorderLayout southLayout = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    GridLayout buttonLayout = new GridLayout();
    JButton compareButton = new JButton();
    JButton cancelButton = new JButton();
    GridLayout filesLayout = new GridLayout();
    JPanel file1Panel = new JPanel();
    JPanel file2Panel = new JPanel();
    BorderLayout file1Layout = new BorderLayout();
    BorderLayout file2Layout = new BorderLayout();
    JLabel file1Label = new JLabel();
    JLabel file2Label = new JLabel();
    JTextField file1Field = new JTextField();
    JTextField file2Field = new JTextField();
    JButton browse1Button = new JButton();
    JButton browse2Button = new JButton();
    /**
     * The frame given to the constructor; showDialog centers the dialog over it.
     */
    Component owner = null;

    /**
     * Passing true makes the dialog modal. An exception while building the components is printed
     * and swallowed, which can leave a partly assembled dialog.
     */
    public FileSelectionDialog( Frame frame ) {
        super( frame, Messages.getMessage("Select_Files"), true );
        owner = frame;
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
     * The content pane holds a center panel with a 10-pixel empty border. Inside it sit the
     * instruction text at the top, a two-row, one-column grid with one row per file in the middle
     * (label west, field center, Browse button east), and the two buttons at the bottom right in
     * an equal-width single-row grid.
     */
    private void initComponents() throws Exception {

        centerPanel.setLayout( centerLayout );
        getContentPane().setLayout( contentLayout );
        southPanel.setLayout( southLayout );
        buttonPanel.setLayout( buttonLayout );
        buttonLayout.setHgap( 5 );
        buttonLayout.setVgap( 5 );
        compareButton.setText( Messages.getMessage("Compare") );
        compareButton.addActionListener( new FileSelectionCompareListener( this ) );
        cancelButton.setText( Messages.getMessage("cancel") );
        cancelButton.addActionListener( new FileSelectionCancelListener( this ) );

        filesPanel.setLayout( filesLayout );
        filesLayout.setColumns( 1 );
        filesLayout.setHgap( 5 );
        filesLayout.setRows( 2 );
        filesLayout.setVgap( 5 );

        file1Panel.setLayout( file1Layout );
        file2Panel.setLayout( file2Layout );

        file1Label.setText( Messages.getMessage("File_1_colon_") );
        file2Label.setText( Messages.getMessage("File_2_colon_") );

        file1Field.setPreferredSize( new Dimension( 200, 20 ) );
        file1Field.setText("");
        // Focus and key events from the first field go to onFile1FocusGained and
        // onFile1KeyPressed, so focusing the field selects its text and Enter starts validation.
        file1Field.addFocusListener( new FileSelectionFocusListener1( this ) );
        file1Field.addKeyListener( new FileSelectionKeyListener1( this ) );

        file2Field.setPreferredSize( new Dimension( 200, 20 ) );
        file2Field.setText("");
        file2Field.addFocusListener( new FileSelectionFocusListener2( this ) );
        file2Field.addKeyListener( new FileSelectionKeyListener2( this ) );

        browse1Button.setText( Messages.getMessage("Browse_") );
        browse1Button.addActionListener( new FileSelectionBrowseListener1( this ) );
        browse2Button.setText( Messages.getMessage("Browse_") );
        browse2Button.addActionListener( new FileSelectionBrowseListener2( this ) );


        setResizable(false);
        file1Layout.setHgap( 5 );
        file1Layout.setVgap( 5 );
        file2Layout.setHgap( 5 );
        file2Layout.setVgap( 5 );

        //  adding components
        getContentPane().add( centerPanel, BorderLayout.CENTER );
        centerPanel.setBorder( contentBorder );
        centerLayout.setHgap( 10 );
        centerLayout.setVgap( 10 );
        centerPanel.add(filesPanel, BorderLayout.CENTER);
        filesPanel.add(file1Panel, null);
        filesPanel.add(file2Panel, null);
        centerPanel.add(instructionLabel, BorderLayout.NORTH);
        centerPanel.add(southPanel, BorderLayout.SOUTH);
        southPanel.add(buttonPanel, BorderLayout.EAST);
        buttonPanel.add(compareButton, null);
        buttonPanel.add(cancelButton, null);

        file2Panel.add(file2Label, BorderLayout.WEST);
        file2Panel.add(file2Field, BorderLayout.CENTER);
        file1Panel.add(file1Field, BorderLayout.CENTER);
        file1Panel.add(file1Label, BorderLayout.WEST);
        file1Panel.add(browse1Button, BorderLayout.EAST);
        file2Panel.add(browse2Button, BorderLayout.EAST);
        instructionLabel.setText(Messages.getMessage("Select_files_to_compare"));
    }

    /**
     * Opens the chooser returned by DiffMain, limited to plain files. Only an approved choice
     * replaces the field's text with the absolute path; cancelling leaves the field unchanged.
     * Nothing is checked here, because validation happens when the user confirms.
     */
    public void browseFile1( ActionEvent evt ) {
        JFileChooser fc = DiffMain.getFileChooser();
        fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
        int returnVal = fc.showOpenDialog( this );
        if ( returnVal == JFileChooser.APPROVE_OPTION ) {
            File file = fc.getSelectedFile();
            file1Field.setText( file.getAbsolutePath() );
        }
    }

    /**
     * Works like browseFile1, but fills the second path field.
     */
    public void browseFile2( ActionEvent evt ) {

        JFileChooser fc = DiffMain.getFileChooser();
        fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
        int returnVal = fc.showOpenDialog( this );
        if ( returnVal == JFileChooser.APPROVE_OPTION ) {
            File file = fc.getSelectedFile();
            file2Field.setText( file.getAbsolutePath() );
        }
    }

    /**
     * Checks the first path and then the second. Each must be non-empty, must exist, and must be a
     * regular file rather than a directory. The first failing check shows an error box, moves
     * focus to the field at fault and returns with the dialog still open. Only when all six checks
     * pass is the result set to compare and the dialog disposed, which ends the blocking call in
     * showDialog. Example: a valid first file with an empty second field stops at the second
     * emptiness check.
     */
    private void validateAndClose() {

        file1Path = file1Field.getText();
        file2Path = file2Field.getText();

        if( file1Path==null || file1Path.length()==0 ) {
            JOptionPane.showMessageDialog(this,
                                          Messages.getMessage("File_1_path_is_empty_"),Messages.getMessage("error"),
                                          JOptionPane.ERROR_MESSAGE);
            file1Field.requestFocus();
            return;
        }

        File file1 = new File(file1Path);
        if (!(file1.exists())) {
            JOptionPane.showMessageDialog(this,
                Messages.getMessage("File_") + file1Path + Messages.getMessage("_does_not_exist_"),Messages.getMessage("error"),
                JOptionPane.ERROR_MESSAGE);
            file1Field.requestFocus();
            return;
        }
        if (!(file1.isFile())) {
            JOptionPane.showMessageDialog(this,
                file1Path+ Messages.getMessage("_is_not_a_file_"),Messages.getMessage("error"),
                JOptionPane.ERROR_MESSAGE);
            file1Field.requestFocus();
            return;
        }

        if( file2Path==null || file2Path.length()==0 ) {
            JOptionPane.showMessageDialog(
              this,Messages.getMessage("File_2_path_is_empty_"),Messages.getMessage("error"),
              JOptionPane.ERROR_MESSAGE );
            file2Field.requestFocus();
            return;
        }

        File file2 = new File(file2Path);
        if (!file2.exists()) {
            JOptionPane.showMessageDialog( this,
                    Messages.getMessage("File_") + file2Path + Messages.getMessage("_does_not_exist_"),Messages.getMessage("error"),
                    JOptionPane.ERROR_MESSAGE);
            file2Field.requestFocus();
            return;
        }
        if (!(file2.isFile())) {
            JOptionPane.showMessageDialog(this,
                file2Path +Messages.getMessage("_is_not_a_file_"),Messages.getMessage("error"),
                JOptionPane.ERROR_MESSAGE);
            file2Field.requestFocus();
            return;
        }

        result = BROWSE_RESULT_COMPARE;
        this.dispose();
    }

    public void compareFiles( ActionEvent evt ) {
        validateAndClose();
    }

    /**
     * Sets the cancel result and disposes the dialog, which returns control to showDialog.
     */
    public void cancelSelection( ActionEvent evt ) {
        result = BROWSE_RESULT_CANCEL;
        this.dispose();
    }

    /**
     * Resets the result, centers the dialog over the owner and shows it. Because the dialog is
     * modal, setVisible blocks, so the value returned is whatever a handler set before the dialog
     * was disposed.
     */
    public int showDialog() {

        result = BROWSE_RESULT_CANCEL;

        Dimension thisSize = this.getPreferredSize();

        Dimension ownerSize = owner.getSize();
        Point ownerLoc = owner.getLocation();

        // Example: an 800x600 owner at (100,50) and a 300x150 dialog give (800-300)/2+100 = 350
        // and (600-150)/2+50 = 275. A dialog larger than an owner near the top-left corner can
        // produce a negative position, so each coordinate is clamped to 0.
        int startPosX = ( ownerSize.width - thisSize.width ) / 2 + ownerLoc.x;
        int startPosY = ( ownerSize.height - thisSize.height ) / 2 + ownerLoc.y;
        if ( startPosX < 0 ) startPosX = 0;
        if ( startPosY < 0 ) startPosY = 0;
        this.setLocation( startPosX, startPosY );

        this.pack();
        this.setVisible( true );

        return this.result;
    }

    public String getFile1Path() {
        return file1Path;
    }

    public String getFile2Path() {
        return file2Path;
    }

    /**
     * Enter in the first field runs the same validation as confirming the dialog; other keys are
     * ignored.
     */
    public void onFile1KeyPressed( KeyEvent evt ) {
        if( evt.getKeyCode() == KeyEvent.VK_ENTER ) {
            validateAndClose();
        }
    }

    public void onFile2KeyPressed( KeyEvent evt ) {
        if( evt.getKeyCode() == KeyEvent.VK_ENTER ) {
            validateAndClose();
        }
    }

    /**
     * Selecting all of the text on focus lets the user replace a path just by typing.
     */
    public void onFile1FocusGained( FocusEvent evt ) {
        file1Field.selectAll();
    }

    public void onFile2FocusGained( FocusEvent evt ) {
        file2Field.selectAll();
    }

}
