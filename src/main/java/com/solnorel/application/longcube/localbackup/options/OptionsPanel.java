/*
 * Shows the settings pages next to a sidebar tab list, inside a MessagePanel that carries the OK
 * and Cancel buttons. Each page is created the first time its tab is shown and kept afterwards, so
 * only pages the user has opened are checked and saved. onOk checks every created page, then
 * applies each, and stops at the first failure by switching to that page's tab. When the
 * destination page reports a changed backup history it starts a RestoreLoaderThread on the current
 * storage; otherwise it returns to the backup panel. collapse reloads every created page, dropping
 * unsaved edits.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.Collapsible;
import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.MessagePanel;
import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;
import com.solnorel.ui.ImagePanel;
import com.solnorel.ui.UiColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;

public class OptionsPanel extends JPanel implements Collapsible
{
    /**
     * Sidebar background, loaded as a resource relative to the LocalBackupMain class.
     */
    ImageIcon sidebarImage = new ImageIcon(LocalBackupMain.class.getResource("img/left_bg.png"));
    /**
     * Built once by getPanel and returned on every later call.
     */
    MessagePanel dialog=null;

    /**
     * Tab ids are indexes into tabNames and tabList, so their values must follow the array order.
     */
    public static final int TAB_BACKUP=0;
    public static final int TAB_DESTINATION=1;
    public static final int TAB_SCHEDULE=2;
    public static final int TAB_RESTORE=3;
    public static final int TAB_GENERAL=4;
    String[] tabNames=new String[]{
        LocalizedStrings.localize("backup"),
        LocalizedStrings.localize("Backup_Destination"), 
        LocalizedStrings.localize("Schedule"), 
        LocalizedStrings.localize("restore"), 
        LocalizedStrings.localize("General")
    };

    JPanel mainPanel=new JPanel();
    BorderLayout mainLayout=new BorderLayout();

    ImagePanel sidebar =new ImagePanel();
    JPanel pageArea=new JPanel();
    JPanel buttonBar=new JPanel();
    BorderLayout buttonLayout=new BorderLayout();
    JButton cancelButton=new JButton();
    JButton okButton=new JButton();

    JList tabList=new JList(tabNames);
    BorderLayout sidebarLayout=new BorderLayout();

    BorderLayout pageLayout=new BorderLayout();

    JScrollPane tabScroll=new JScrollPane();
    Border scrollBorder = BorderFactory.createEmptyBorder(0,0,0,0);
    Border sidebarBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, UiColors.borderColor);
    Border pageBorder = BorderFactory.createEmptyBorder(20,20,20,20);

    /**
     * Page now shown in pageArea; the show methods remove it before adding the next, so only one
     * page is ever present.
     */
    JPanel currentPage=null;
    /**
     * Each page stays null until its tab is first shown.
     */
    DestinationPanel destinationPage=null;
    BackupSchedulePanel schedulePage=null;
    BackupOptionsPage backupPage=null;
    RestoreOptionsPanel restorePage=null;
    HistoryLimitPanel generalPage=null;

	BorderLayout rootLayout=new BorderLayout();
	
    public OptionsPanel()
    {
        // An exception while building is printed and the panel stays partly built.
        try
        {
            buildUi();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void buildUi() throws Exception
    {
        mainPanel.setLayout(mainLayout);

        buttonBar.setLayout(buttonLayout);
        cancelButton.setText(LocalizedStrings.localize("cancel"));
        cancelButton.setOpaque(false);
        cancelButton.addActionListener(new CancelListener(this));
        okButton.setText(LocalizedStrings.localize("ok"));
        okButton.setOpaque(false);
        okButton.addActionListener(new OkListener(this));
        tabList.setCellRenderer(new TabListCellRenderer());
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so one tab index is selected at a time.
        tabList.setSelectionMode(0);
        tabList.setMinimumSize(new Dimension(120, 0));
        tabList.setPreferredSize(new Dimension(120, 0));
        // Selection changes reach onTabSelected through TabSelectionListener.
        tabList.addListSelectionListener(new TabSelectionListener(this));
        tabList.setOpaque(false);
        pageArea.setLayout(pageLayout);
        pageArea.setBorder(pageBorder);
        pageArea.setMinimumSize(new Dimension(490, 400));
        pageArea.setOpaque(false);
        pageArea.setPreferredSize(new Dimension(490, 400));
        sidebar.setOpaque(true);
        sidebar.setBackground(new Color(229, 233, 238));
        sidebar.setImage(sidebarImage.getImage());
        sidebar.setStyle(3);
        sidebar.setHorizontalAlign(0);
        sidebar.setLayout(sidebarLayout);
        sidebar.setBorder(sidebarBorder);

	    setLayout(rootLayout);

        setOpaque(false);
        mainPanel.setOpaque(false);
        buttonBar.setOpaque(false);
        mainPanel.add(buttonBar, BorderLayout.SOUTH);
        mainPanel.add(pageArea, BorderLayout.CENTER);
        mainPanel.add(sidebar,BorderLayout.WEST);
        tabScroll.setBorder(scrollBorder);
        tabScroll.getViewport().add(tabList);
        tabScroll.setOpaque(false);
        tabScroll.getViewport().setOpaque(false);
        sidebar.add(tabScroll,  BorderLayout.CENTER);
        
        add(mainPanel, BorderLayout.CENTER);
    }//buildUi

//Implements Collapsible
	@Override
	public void collapse()
    {
    	//ensure pages reset their values
        if(destinationPage!=null)
        	destinationPage.load();
        // Pages never shown are null and have nothing to reset.
        if(schedulePage!=null)
        	schedulePage.load();
        if(backupPage!=null)
        	backupPage.load();
        if(restorePage!=null)
        	restorePage.load();
        if(generalPage!=null)
        	generalPage.load();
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
        // The OK and Cancel buttons are placed in the MessagePanel, with this panel as its
        // content, on the first call only.
        if (dialog == null)
        {
            dialog = new MessagePanel();
            dialog.setMessage(LocalizedStrings.localize("settings"));
            dialog.addButton(okButton);
            dialog.addButton(cancelButton);
            dialog.addContent(this);
        }
        
        return dialog;
    }
	
    private void showDestinationPage()
    {
        // The page is reused on later visits, so values a scan held back survive tab switches
        // until OK, Cancel or collapse.
        if(destinationPage==null)
            destinationPage=new DestinationPanel();
        if(currentPage!=null)
            pageArea.remove(currentPage);
        currentPage=destinationPage;
        pageArea.add(destinationPage, BorderLayout.CENTER);
    }//showDestinationPage

    private void showSchedulePage()
    {
        // Same swap pattern as the destination page: create once, remove the current page, add
        // this one.
        if(schedulePage==null)
            schedulePage=new BackupSchedulePanel();
        if(currentPage!=null)
            pageArea.remove(currentPage);
        currentPage=schedulePage;
        pageArea.add(schedulePage, BorderLayout.CENTER);
    }//showSchedulePage

    private void showBackupPage()
    {
        if(backupPage==null)
            backupPage=new BackupOptionsPage();
        if(currentPage!=null)
            pageArea.remove(currentPage);
        currentPage=backupPage;
        pageArea.add(backupPage, BorderLayout.CENTER);
    }//showBackupPage

    private void showRestorePage()
    {
        if(restorePage==null)
            restorePage=new RestoreOptionsPanel();
        if(currentPage!=null)
            pageArea.remove(currentPage);
        currentPage=restorePage;
        pageArea.add(restorePage, BorderLayout.CENTER);
    }
    
    private void showGeneralPage()
    {
        if(generalPage==null)
            generalPage=new HistoryLimitPanel();
        if(currentPage!=null)
            pageArea.remove(currentPage);
        currentPage=generalPage;
        pageArea.add(generalPage, BorderLayout.CENTER);
    }
////////////////////////////////////////////////////////////////////////////////

    public void onOk(ActionEvent e)
    {
        // Every created page is checked before any is applied, so a failed check leaves nothing
        // saved.
        if(destinationPage!=null)
        {
            if(!destinationPage.isInputValid())
            {
                showPage(TAB_DESTINATION);
                return;
            }
        }
        if(schedulePage!=null)
        {
            if(!schedulePage.isInputValid())
            {
                showPage(TAB_SCHEDULE);
                return;
            }
        }
        if(backupPage!=null)
        {
            if(!backupPage.isInputValid())
            {
                showPage(TAB_BACKUP);
                return;
            }
        }
        if(restorePage!=null)
        {
            if(!restorePage.isInputValid())
            {
                showPage(TAB_RESTORE);
                return;
            }
        }
        if(generalPage!=null)
        {
            if(!generalPage.isInputValid())
            {
                showPage(TAB_GENERAL);
                return;
            }
        }

        // Pages are applied in the same order; if one fails, pages applied before it keep their
        // changes.
        if(destinationPage!=null)
        {
            if(!destinationPage.apply())
            {
                showPage(TAB_DESTINATION);
                return;
            }
        }
        if(schedulePage!=null)
        {
            if(!schedulePage.apply())
            {
                showPage(TAB_SCHEDULE);
                return;
            }
        }
        if(backupPage!=null)
        {
            if(!backupPage.apply())
            {
                showPage(TAB_BACKUP);
                return;
            }
        }
        if(restorePage!=null)
        {
            if(!restorePage.apply())
            {
                showPage(TAB_RESTORE);
                return;
            }
        }
        if(generalPage!=null)
        {
            if(!generalPage.apply())
            {
                showPage(TAB_GENERAL);
                return;
            }
        }
        
        StorageBackend[] restoreFromStorage=null;
        boolean restoreNeeded=false;
        // Read after apply, so after a destination change this is the storage reopened by the
        // destination page.
        StorageBackend backupStorage=LocalBackupMain.getStorage();
        if(destinationPage!=null)
            restoreNeeded=destinationPage.isRestoreNeeded();
        // A changed history on the new destination is loaded back into this computer through a
        // RestoreLoaderThread instead of returning to the backup panel.
        if(restoreNeeded)
        {
            //reload backup information from the newly selected destination
            restoreFromStorage=new StorageBackend[]{backupStorage};
            LocalBackupMain.setBooleanValue("restore.to_load_backup_info_from_destination_ok", true);
        }
        if(restoreFromStorage!=null)
        {
            new RestoreLoaderThread(restoreFromStorage).start();
        }//if(restoreNeeded)
        else
        {
            ControlCenterFrame.getInstance().showBackupPanel();
        }
    }
    
    /**
     * Applies nothing; page values stay as they are until the pages are reloaded.
     */
    public void onCancel(ActionEvent e)
    {
        ControlCenterFrame.getInstance().showBackupPanel();
    }
    
    public void showPage(int pageId)
    {
        // Ids outside the tab list are ignored.
        if(pageId>=0&&pageId<tabList.getModel().getSize())
        {
            // setSelectedIndex also fires onTabSelected, which shows the same page; the second
            // swap below removes and re-adds that same page.
            tabList.setSelectedIndex(pageId);
            String page=tabList.getSelectedValue().toString();
            switch(pageId)
            {
            case TAB_BACKUP:
                showBackupPage();
                break;
            case TAB_DESTINATION:
                showDestinationPage();
                break;
            case TAB_SCHEDULE:
                showSchedulePage();
                break;
            case TAB_RESTORE:
                showRestorePage();
                break;
            case TAB_GENERAL:
                showGeneralPage();
                break;
            default:
                ;
            }
            // updateUI refreshes pageArea so the page just swapped in is laid out and painted.
            pageArea.updateUI();
        }
    }
    
    public void onTabSelected(ListSelectionEvent e)
    {
        // Adjusting events are skipped, and -1 means the selection was cleared, so no page is
        // swapped.
        if(!e.getValueIsAdjusting())
        {
            int newSelected=tabList.getSelectedIndex();
            if(newSelected==-1)
                return;
            String page=tabList.getSelectedValue().toString();
            switch(newSelected)
            {
            case TAB_BACKUP:
                showBackupPage();
                break;
            case TAB_DESTINATION:
                showDestinationPage();
                break;
            case TAB_SCHEDULE:
                showSchedulePage();
                break;
            case TAB_RESTORE:
                showRestorePage();
                break;
            case TAB_GENERAL:
                showGeneralPage();
                break;
            default:
                ;
            }
            pageArea.updateUI();
        }
    }
}//class OptionsPanel
