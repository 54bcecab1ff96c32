/*
 * Builds a Swing panel in which a localized heading and a one-line status label sit above a
 * read-only, scrolling log area, nested through several BorderLayout panels. Callers then push
 * progress text in through setStatus, appendLog and appendLogLine.
 */
package com.solnorel.application.longcube.localbackup.restore;

import static com.solnorel.application.longcube.localbackup.LocalizedStrings.localize;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * The panel displayed while backup records are being restored. Shows a short header, a status line and a text area to display log data.
 *
 */
public class RestorePanel extends JPanel {
  
  private RestoreLoaderThread owner = null;

  JPanel mainPanel = new JPanel();
  BorderLayout mainLayout = new BorderLayout();
  Border mainBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
  JPanel statusPanel = new JPanel();
  BorderLayout statusLayout = new BorderLayout();
  JPanel messagePanel = new JPanel();
  JLabel headingLabel = new JLabel();
  Border messageBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
  JPanel logPanel = new JPanel();
  BorderLayout logLayout = new BorderLayout();
  JScrollPane logScrollPane = new JScrollPane();
  JTextArea logArea = new JTextArea();
  JLabel statusLabel = new JLabel();
  BorderLayout messageLayout = new BorderLayout();

  BorderLayout rootLayout = new BorderLayout();
  
  public RestorePanel(RestoreLoaderThread owner) {
    this.owner = owner;
    
    // Any layout failure is printed and swallowed, so the panel is still constructed, possibly
    // with some of its children missing.
    try {
      buildLayout();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * The resulting nesting is: this panel holds mainPanel; mainPanel holds logPanel (NORTH) above
   * the scroll pane (CENTER); logPanel holds statusPanel, which holds messagePanel with the
   * heading above the status label.
   */
  private void buildLayout() throws Exception {
    mainPanel.setLayout(mainLayout);
    mainPanel.setBorder(mainBorder);
    mainPanel.setOpaque(false);
    mainLayout.setHgap(10);
    mainLayout.setVgap(10);
    statusPanel.setLayout(statusLayout);
    messagePanel.setLayout(messageLayout);
    headingLabel.setText(
      localize("Restoring_backup_records_from_backup_storage_<br>This_may_take_a_while_Please_wait_")
    );
    messagePanel.setBorder(messageBorder);
    messagePanel.setOpaque(false);
    logPanel.setLayout(logLayout);
    logArea.setEditable(false);
    logArea.setText("");
    logArea.setColumns(50);
    logArea.setRows(10);
    // A single space gives the label a text line's height before any status arrives.
    statusLabel.setText(" ");
    logLayout.setHgap(10);
    logLayout.setVgap(10);
    statusLayout.setVgap(0);
    messageLayout.setVgap(10);
    this.setOpaque(false);
    this.setLayout(rootLayout);
    logPanel.setOpaque(false);
    statusPanel.setOpaque(false);
    statusPanel.add(messagePanel, BorderLayout.NORTH);
    logPanel.add(statusPanel, BorderLayout.CENTER);
    mainPanel.add(logScrollPane, BorderLayout.CENTER);
    // Adding the text area to the viewport is what makes it scroll inside the pane.
    logScrollPane.getViewport().add(logArea);
    messagePanel.add(statusLabel, BorderLayout.CENTER);
    messagePanel.add(headingLabel, BorderLayout.NORTH);
    this.add(mainPanel, BorderLayout.CENTER);
    mainPanel.add(logPanel, BorderLayout.NORTH);
  }

  public void reset() {
    
  }
  
  public void setStatus(String status) {
    // The trailing space keeps the label one line high even when the status passed in is empty.
    statusLabel.setText(status+" ");
  }
  
  public void appendLog(String text) {
    logArea.append(text);
    // Moving the caret to the end of the text makes the scroll pane follow the newest output.
    logArea.setCaretPosition(logArea.getText().length());
  }
  
  public void appendLogLine(String text) {
    // Same as appendLog, but each call ends its text with a newline.
    logArea.append(text+"\n");
    logArea.setCaretPosition(logArea.getText().length());
  }

}
