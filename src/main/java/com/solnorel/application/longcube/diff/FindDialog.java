/*
 * Builds a non-modal search dialog that collects a search string, a match-case flag and an up/down
 * direction, and hands them to the window that opened it. Each constructor stores one owner,
 * either a DiffWindow or a DiffDialog. doSearch calls that owner's findText with the text, a flag
 * that is true for Down, and the match-case state. The Find Next button starts disabled, and a
 * document listener enables it only while the field holds text. The button and the Enter key both
 * lead to doSearch, routed through small listener classes that call the public on... methods here.
 */
package com.solnorel.application.longcube.diff;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindDialog extends JDialog {
	
	/**
	 * Only one of these is set, depending on which constructor ran; the other stays null, and
	 * doSearch checks them in this order.
	 */
	DiffWindow frameOwner=null;
	DiffDialog dialogOwner=null;
	
    JPanel      mainPanel       = new JPanel();
    BorderLayout mainLayout     = new BorderLayout();
    Border      mainBorder      = BorderFactory.createEmptyBorder(10,10,10,10);
    JPanel      eastPanel       = new JPanel();
    BorderLayout eastLayout      = new BorderLayout();
    JPanel      buttonPanel     = new JPanel();
    GridLayout  buttonLayout    = new GridLayout();
    JButton     findNextButton  = new JButton();
    JButton     cancelButton    = new JButton();
    JPanel      centerPanel     = new JPanel();
    BorderLayout centerLayout   = new BorderLayout();
    JPanel      textRowPanel    = new JPanel();
    BorderLayout textRowLayout  = new BorderLayout();
    JPanel      optionsRowPanel = new JPanel();
    BorderLayout optionsRowLayout = new BorderLayout();
    JPanel      optionsPanel    = new JPanel();
    JPanel      directionPanel  = new JPanel();
    JLabel      textLabel       = new JLabel();
    JTextField  textField       = new JTextField();
    Border      optionsBorder   = new TitledBorder(Messages.getMessage("Options"));
    Border      directionBorder = new TitledBorder(Messages.getMessage("Direction"));
    JCheckBox   matchCaseBox    = new JCheckBox();
    BorderLayout optionsLayout    = new BorderLayout();
    JPanel      matchCasePanel  = new JPanel();
    GridLayout  matchCaseLayout = new GridLayout();
    JPanel      directionRadioPanel = new JPanel();
    BorderLayout directionLayout      = new BorderLayout();
    ButtonGroup directionGroup    = new ButtonGroup();
    JRadioButton upButton         = new JRadioButton();
    JRadioButton downButton       = new JRadioButton();
    GridLayout  directionGridLayout = new GridLayout();

    /**
     * Any exception while building the UI is printed and swallowed, so the dialog is still
     * created, possibly with an incomplete layout.
     */
    public FindDialog(DiffWindow owner) {
      super(owner, Messages.getMessage("Find_Text"), false);
      this.frameOwner=owner;
      try {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        initUi();
        pack();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    /**
     * Same steps as the DiffWindow constructor, for a dialog owner.
     */
    public FindDialog(DiffDialog owner) {
        super(owner, Messages.getMessage("Find_Text"), false);
        this.dialogOwner=owner;
        try {
          setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
          initUi();
          pack();
        } catch(Exception e) {
          e.printStackTrace();
        }
    }
    /**
     * Configures each widget, then assembles them. Find Next and Cancel stack in a two-row grid on
     * the east side. The centre holds the label and text field on top, with the match-case box
     * beside the direction radios below.
     */
    private void initUi() throws Exception {
      setResizable(false);
      mainPanel.setLayout(mainLayout);
      mainPanel.setBorder(mainBorder);
      eastPanel.setLayout(eastLayout);
      buttonPanel.setLayout(buttonLayout);
      buttonLayout.setColumns(1);
      buttonLayout.setHgap(5);
      buttonLayout.setRows(2);
      buttonLayout.setVgap(5);
      findNextButton.setText(Messages.getMessage("Find_Next"));
      // Disabled at start because the field is empty; updateButtons switches it as the text
      // changes.
      findNextButton.setEnabled(false);
      findNextButton.addActionListener(new FindNextListener(this));
      cancelButton.setText(Messages.getMessage("cancel"));
      cancelButton.addActionListener(new FindCancelListener(this));
      centerPanel.setLayout(centerLayout);
      textRowPanel.setLayout(textRowLayout);
      optionsRowPanel.setLayout(optionsRowLayout);
      textLabel.setText(Messages.getMessage("Text_to_find_colon_"));
      textField.setPreferredSize(new Dimension(120, 20));
      textField.setText("");
      textField.addFocusListener(new FindFocusListener(this));
      textField.addKeyListener(new FindKeyListener(this));
      // Every insert, removal or attribute change in the field re-runs updateButtons.
      textField.getDocument().addDocumentListener(new TextChangeListener());
      textField.getDocument().putProperty("name","Text Field");
      textRowLayout.setHgap(5);
      textRowLayout.setVgap(5);
      centerLayout.setHgap(5);
      centerLayout.setVgap(5);
      mainLayout.setHgap(5);
      mainLayout.setVgap(5);
      optionsRowLayout.setHgap(5);
      optionsRowLayout.setVgap(5);
      optionsPanel.setBorder(optionsBorder);
      optionsPanel.setLayout(optionsLayout);
      directionPanel.setBorder(directionBorder);
      directionPanel.setLayout(directionLayout);
      matchCaseBox.setText(Messages.getMessage("Match_case"));
      matchCasePanel.setLayout(matchCaseLayout);
      // The group makes Up and Down mutually exclusive. Down is preselected, so searches run
      // downward unless the user picks Up.
      directionGroup.add(upButton);
      directionGroup.add(downButton);
      upButton.setText(Messages.getMessage("Up"));
      downButton.setSelected(true);
      downButton.setText(Messages.getMessage("Down"));
      directionRadioPanel.setLayout(directionGridLayout);
      getContentPane().add(mainPanel);
      mainPanel.add(eastPanel, BorderLayout.EAST);
      eastPanel.add(buttonPanel, BorderLayout.NORTH);
      buttonPanel.add(findNextButton);
      buttonPanel.add(cancelButton);
      mainPanel.add(centerPanel, BorderLayout.CENTER);
      centerPanel.add(textRowPanel, BorderLayout.NORTH);
      textRowPanel.add(textLabel, BorderLayout.WEST);
      centerPanel.add(optionsRowPanel, BorderLayout.CENTER);
      optionsRowPanel.add(optionsPanel, BorderLayout.WEST);
      optionsRowPanel.add(directionPanel, BorderLayout.CENTER);
      textRowPanel.add(textField, BorderLayout.CENTER);
      optionsPanel.add(matchCasePanel, BorderLayout.NORTH);
      matchCasePanel.add(matchCaseBox);
      directionRadioPanel.add(upButton);
      directionRadioPanel.add(downButton);
      directionPanel.add(directionRadioPanel, BorderLayout.NORTH);
    }
    /**
     * Selecting the whole text after setting it lets the next keystroke replace the preset search
     * string.
     */
    public void setFindText(String text) {
    	textField.setText(text);
    	textField.selectAll();
    }
    public void onFindNext(ActionEvent e) {
    	doSearch();
    }
    /**
     * Does nothing for an empty field. This matters for Enter, which bypasses the disabled button.
     * No search happens if both owner fields are null.
     */
    private void doSearch() {
   		String needle=textField.getText();
   		if(needle!=null && needle.length()>0){
   			// The second argument is true for Down and false for Up.
   			if(frameOwner!=null)
   				frameOwner.findText(needle,downButton.isSelected(),matchCaseBox.isSelected());
   			else if(dialogOwner!=null)
   				dialogOwner.findText(needle,downButton.isSelected(),matchCaseBox.isSelected());
   		}
    }
    public void onCancel(ActionEvent e) {
    	dispose();
    }
    /**
     * Only Enter starts a search; other keys go on to normal text editing.
     */
    public void onKeyPressed(KeyEvent e) {
    	if(e.getKeyCode() == KeyEvent.VK_ENTER)
    		doSearch();
    }
    /**
     * Keeps Find Next enabled exactly while the field holds at least one character.
     */
    private void updateButtons() {
    	String needle=textField.getText();
    	if(needle!=null && needle.length()>0){
    		findNextButton.setEnabled(true);
    	}else{
    		findNextButton.setEnabled(false);
    	}
    }
    /**
     * Fires on any document change, including text set through setFindText.
     */
    class TextChangeListener implements DocumentListener{
    	public void insertUpdate(DocumentEvent e){
    		updateButtons();
    	}
    	public void removeUpdate(DocumentEvent e){
    		updateButtons();
    	}
    	public void changedUpdate(DocumentEvent e){
    		updateButtons();
    	}
    }
    /**
     * Selecting all on focus lets a newly typed search string overwrite the previous one.
     */
    public void onFocusGained(FocusEvent e) {
    	textField.selectAll();
    }

  }
