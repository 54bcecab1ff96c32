/*
 * Builds a non-modal about box with an icon on the left, four stacked text lines beside it and an
 * OK button underneath. Either constructor sets dispose-on-close and lays out the components. Both
 * the OK button and the window's close control dispose of the dialog. Layout errors are printed
 * instead of thrown, so a dialog is still returned.
 */
package com.solnorel.application.longcube.diff;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog implements ActionListener {
  JPanel mainPanel = new JPanel();
  JPanel northPanel = new JPanel();
  JPanel southPanel = new JPanel();
  JPanel iconPanel = new JPanel();
  JPanel centerPanel = new JPanel();

  JButton okButton = new JButton();

  JLabel iconLabel = new JLabel();
  JLabel productNameLabel = new JLabel();
  JLabel versionLabel = new JLabel();
  JLabel copyrightLabel = new JLabel();
  JLabel descriptionLabel = new JLabel();

  BorderLayout mainLayout = new BorderLayout();
  BorderLayout northLayout = new BorderLayout();
  FlowLayout southLayout = new FlowLayout();
  GridLayout textLayout = new GridLayout();

  /**
   * These texts are looked up as the instance fields initialize, before the constructor body runs;
   * the version number is fixed text appended to the localized word.
   */
  String titleText = Messages.getMessage("SimpleDiff");
  String versionText = Messages.getMessage("Version")+" 1.0";
  String copyrightText = Messages.
      getMessage("Copyright_c_Creative_Fountain_Pte_Ltd_All_rights_reserved_");
  String descriptionText = Messages.
      getMessage("A_simple_diff_tool_for_comparing_text_files");

  public AboutDialog(Frame frame) {
    super(frame);
    try {
      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      initLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public AboutDialog(Dialog dialog) {
    super(dialog);
    try {
      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      initLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The icon is resolved relative to DiffMain's package. If img/diff_logo32.png is absent,
   * getResource gives null, the ImageIcon constructor fails, and the constructor's catch prints
   * the error without running the rest of the layout.
   */
  private void initLayout() throws Exception {
    iconLabel.setIcon(new ImageIcon(DiffMain.class.
        getResource("img/diff_logo32.png")));

    this.setTitle(Messages.getMessage("About_SimpleDiff_title"));
    mainPanel.setLayout(mainLayout);
    northPanel.setLayout(northLayout);
    southPanel.setLayout(southLayout);
    // The same FlowLayout instance serves both iconPanel and southPanel, so each centers its
    // children in a row.
    iconPanel.setLayout(southLayout);
    iconPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // One column of four rows, one row for each text label added below.
    textLayout.setRows(4);
    textLayout.setColumns(1);
    productNameLabel.setText(titleText);
    versionLabel.setText(versionText);
    copyrightLabel.setText(copyrightText);
    descriptionLabel.setText(descriptionText);
    centerPanel.setLayout(textLayout);
    centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
    okButton.setText(Messages.getMessage("ok"));
    okButton.addActionListener(this);

    iconPanel.add(iconLabel, null);
    northPanel.add(iconPanel, BorderLayout.WEST);
    this.getContentPane().add(mainPanel, null);

    centerPanel.add(productNameLabel, null);
    centerPanel.add(versionLabel, null);
    centerPanel.add(copyrightLabel, null);
    centerPanel.add(descriptionLabel, null);
    northPanel.add(centerPanel, BorderLayout.CENTER);

    southPanel.add(okButton, null);
    mainPanel.add(southPanel, BorderLayout.SOUTH);
    mainPanel.add(northPanel, BorderLayout.NORTH);
    this.setResizable(true);
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == okButton) {
      this.dispose();
    }
  }

}
