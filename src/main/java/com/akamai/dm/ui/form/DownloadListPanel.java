/*
 * Swing panel that lists downloads in a single-selection table with a row of buttons below it, and
 * keeps that table in step with download events from the DownloadListManager for its language. The
 * constructor registers the panel both as the manager's event listener and as the table's
 * selection listener. Events arrive in handleSingleDownloadEvent and are replayed on the Swing
 * event thread by DownloadEventUpdater, which adds, removes or repaints rows. Button clicks arrive
 * in actionPerformed, keyed by action command, and act on selectedUrl, the URL of the selected
 * row, which valueChanged, setSelectedRow and the updater keep current. Closing the window, or
 * pressing Exit, unregisters the listener and closes the single-download windows owned by this
 * panel's applet.
 */
package com.akamai.dm.ui.form;

import com.akamai.dm.download.ISingleDownloadEventListener;
import com.akamai.dm.download.SingleDownloadEvent;
import com.akamai.dm.exception.DMException;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.queue.MessagesHandler;
import com.akamai.dm.ui.applet.DMApplet;
import com.akamai.dm.ui.model.DownloadListModel;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DownloadListPanel extends JPanel implements ISingleDownloadEventListener, ActionListener, ListSelectionListener
{
   /**
    * Window that holds this panel; the constructor points its closing listener at this panel, and
    * Exit closes it through closeWindow.
    */
   private WindowWrapper wrapper;
	
   /**
    * Rows of the table; the source URL in column DMCodes.URL_COL is the key that every button
    * action and event update uses to find a download.
    */
   private DownloadListModel tableModel;	
   private DownloadListTable downloadsTable;
   private DownloadListButtons buttonsPanel;	
   /**
    * URL of the selected row, or null when there is none; button actions read this value rather
    * than the table's own selection.
    */
   private String selectedUrl = null;
   /**
    * Applet whose single-download windows this panel opens and later closes; ownership is checked
    * by reference comparison.
    */
   private DMApplet applet;
   /**
    * Shows the confirmation dialogs for Cancel and Exit and returns the user's answer, compared
    * against MessagesHandler.YES.
    */
   private MessagesHandler messagesHandler;
   private String language;
    private DMCodes m_DMCodes;
	
   public void selectTarget(DownloadRequestParams downloadData,
                             Component callingUiComponent)
   {
		
   }
   
   
   public DownloadListPanel(WindowWrapper wrapper, DMApplet applet,  String language )
   {
      this.wrapper = wrapper;
      this.applet     = applet;
      this.language   = language;
      this.messagesHandler = new MessagesHandler( language );
      m_DMCodes             = new DMCodes();
      // Initialised with the panel's language; used here only to pick the table font.
      m_DMCodes.init( language );
      Font font = m_DMCodes.getFontForLanguage(language);
			
      // Routes the window's closing notification to handleFrameWindowClosing, so closing the
      // window unregisters this panel and shuts its single-download windows.
      wrapper.setFrameWindowClosingListener(new DownloadListPanelFrameWindowClosingAdapter(this));
			
      DownloadListManager dlm = DownloadListManager.getDownloadListManager(language);
      // The manager is looked up by language; from here on its events reach
      // handleSingleDownloadEvent, which defers them to the Swing thread.
      dlm.addDownloadEventListener(null, this);
			
      // create table
      tableModel = new DownloadListModel( language );
      // Fills the model from the downloads that are already active, so a panel opened mid-download
      // shows them at once.
      tableModel.populateActiveDownloads();
      downloadsTable = new DownloadListTable(tableModel, font);
      // Single selection keeps selectedUrl to one download; valueChanged reads only the lowest
      // selected index in any case.
      downloadsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      JScrollPane scrollPane = new JScrollPane(downloadsTable);
      downloadsTable.setBackground(scrollPane.getBackground());
      // Selection changes go to valueChanged, which updates selectedUrl and the button states.
      downloadsTable.getSelectionModel().addListSelectionListener(this);
			
			
      // The buttons panel is given this panel, whose actionPerformed dispatches on commands such
      // as ButtonPause and ButtonRemove.
      buttonsPanel = new DownloadListButtons(this, language );
			
      setLayout(new BorderLayout());
      add(scrollPane, BorderLayout.CENTER);
      add(buttonsPanel, BorderLayout.SOUTH);
			
      // Selects the first row if there is one; with an empty model setSelectedRow leaves
      // selectedUrl null.
      setSelectedRow(0);
   }
	
		
   /**
    * Selects one row, clamping the index to the last row, and records that row's URL in
    * selectedUrl. With 5 rows, a request for row 7 selects row 4. With 0 rows, line becomes -1,
    * nothing is selected and selectedUrl is cleared. A negative lineNumber, such as -1 from
    * getRowNumber for a missing URL, is likewise treated as no row.
    */
   private void setSelectedRow(int lineNumber)
   {
      int rows = tableModel.getRowCount();
			
      int line = lineNumber;
      if (rows <= lineNumber)
      {
         line = rows - 1;
      }
      if (line > -1)
      {
         downloadsTable.setRowSelectionInterval(line, line);
         selectedUrl = (String)tableModel.getValueAt(line, DMCodes.URL_COL);
      }
      else
      {
         selectedUrl = null;
      }
   }
	
	
   /**
    * Called by the manager for each download event. It only queues a DownloadEventUpdater with
    * invokeLater and returns without waiting, because the table model and buttons must be changed
    * on the Swing event thread.
    */
   public void handleSingleDownloadEvent(SingleDownloadEvent event)
      throws DMException
   {
      DownloadEventUpdater updater = new DownloadEventUpdater(event);
      SwingUtilities.invokeLater(updater);		
   }

		
   /**
    * Removes this panel as a listener first, so no more updates are queued. It then closes the
    * single-download window of each list-mode download whose registered applet is this panel's
    * applet. Windows owned by other applets are left open, and downloads with no window get null
    * from getApplet.
    */
   public void handleFrameWindowClosing()
   {
      Log.info(this, "List Window Closing");
      DownloadListManager dlm = DownloadListManager.getDownloadListManager(language);
      dlm.removeDownloadEventListener(this);
			
      // close all this applet's single-download windows
      List allListDownloads = DownloadListManager.getDownloadListManager(language).getAllListModeDownloads();
      Iterator it = allListDownloads.iterator();
      while (it.hasNext())
      {
         DownloadRequestParams drp = (DownloadRequestParams)it.next();
         DMApplet owner = SingleDownloadActiveWindowsManager.getApplet(drp.getSource());
         if (owner == this.applet)
         {
            SingleDownloadActiveWindowsManager.close(drp.getSource());
         }
      }
   }		
	
	
   /**
    * Dispatches a button click by its action command, acting on selectedUrl as it stood when the
    * click arrived; url is null when no row is selected. actionCompleted records whether the
    * action went through. Only a completed Cancel or Remove then drops the row, so a Cancel the
    * user declines leaves the table untouched.
    */
   public void actionPerformed(ActionEvent actionPerformed)
   {
      String actionCode = actionPerformed.getActionCommand();
      String url = selectedUrl;
      boolean actionCompleted = false;
			
      if ("ButtonPause".equals(actionCode))
      {
         DownloadListManager.getDownloadListManager(language).pauseDownload(url);
         actionCompleted = true;
      }
			
      if ("ButtonResume".equals(actionCode))
      {
         DownloadListManager.getDownloadListManager(language).removeQueuedDownload(url); 
         DownloadListManager.getDownloadListManager(language).getDownload(url).setForceDownload(true);
         DownloadListManager.getDownloadListManager(language).resumeDownload(url);
         actionCompleted = true;
      }
			
      if ("ButtonLaunch".equals(actionCode))
      {
         DownloadListManager.getDownloadListManager(language).launchDownload(url);
         actionCompleted = true;
      }

         if ("ButtonCancel".equals(actionCode))
         {
            // Cancel asks for confirmation first; only a YES answer cancels the download and sets
            // actionCompleted.
            int dialogResponse =
               this.messagesHandler.showMessage(
                    DMCodes.TYPE_WARNING,
                    DMCodes.CANCEL_CONFIRM, null, this, null);
            if (dialogResponse == MessagesHandler.YES)
            {
               DownloadListManager.getDownloadListManager(language).cancelDownload(url);
               actionCompleted = true;
            }
         }
			
         if ("ButtonDetails".equals(actionCode))
         {
            // Details brings the existing single-download window to the front, or else opens a new
            // frame for the download. When the model has no request for the URL nothing opens, but
            // the action still counts as completed.
            DownloadRequestParams request = tableModel.getRequest(url);
            if (request != null)
            {
               if (SingleDownloadActiveWindowsManager.hasActiveWindow(request.getSource()))
                  SingleDownloadActiveWindowsManager.toFront(request.getSource());
               else
               {
                  JFrame frame = new JFrame();
                  // This local wrapper belongs to the new frame, not to the list window's field of
                  // the same name; the single-download panel uses it to close its own frame.
                  WindowWrapperJFrame wrapper = new WindowWrapperJFrame(frame);
									
                  SingleDownloadPanel sdPanel =
                     new SingleDownloadPanel(
                              request, wrapper, false, applet, language, this);
                  frame.getContentPane().add(sdPanel, BorderLayout.CENTER);
                  frame.pack();
                  frame.setVisible(true);

                  // register this single-download window so it can be found and closed later
                  SingleDownloadActiveWindowsManager.registerWindow(request.getSource(), applet, frame, wrapper);
               }
            }
            actionCompleted = true;
         }
			
         // Remove is skipped when no row is selected. It passes removeTarget as true only for a
         // download whose status is SD_FATAL; any other status passes false.
         if ("ButtonRemove".equals(actionCode) && url != null)
         {
            int status = tableModel.getStatusForUrl(url);
            boolean removeTarget = false;
					
            if (status == DMCodes.SD_FATAL)
            {
               removeTarget = true;
            }
					
            DownloadListManager.getDownloadListManager(language).removeDownload(url, removeTarget, true);
            actionCompleted = true;
         }
			
         // Exit runs only when mayExit agrees. The listener is removed and the windows are closed
         // through handleFrameWindowClosing before the list window itself is closed.
         if ("ButtonExit".equals(actionCode) && mayExit())
         {		
            handleFrameWindowClosing();
            this.wrapper.closeWindow();
            actionCompleted = true;
         }
			
         // Shared tail for a completed Cancel or Remove: it closes the download's single-download
         // window, removes the row, and selects the first row if any remain.
         if ( ("ButtonCancel".equals(actionCode) ||
               "ButtonRemove".equals(actionCode)) &&
               url!=null && actionCompleted)
         {   
            // close active single-download windows
            SingleDownloadActiveWindowsManager.close(url);
            
            tableModel.remove(url);
            if (tableModel.getRowCount() > 0)
            {
               setSelectedRow(0);
            }
         }

   }
		
	
   /**
    * Question the user if it's OK to exit now.
    * If it's not, questions will be displayed and the user may stay in DM if he wants to.
    * 
    * @return		<code>true</code> if the user may exit DM
    */	
   private boolean mayExit()
   {
      // Starts at CLOSED, which counts as a refusal; each branch below replaces it with the user's
      // answer, or with YES when no downloads are pending.
      int dialogResponse = MessagesHandler.CLOSED;
			
      // The checks run in a fixed priority and only the first match shows a dialog: working
      // unresumable, then paused unresumable, then working, then resumable downloads. For example,
      // a table with one working unresumable download and one paused resumable download shows only
      // CLOSE_ACTIVE_UNRESUMABLE_QUEUE_FORM.
      if (tableModel.hasWorkingUnresumableDownloads() )
         dialogResponse =messagesHandler.showMessage(
             DMCodes.TYPE_WARNING, DMCodes.CLOSE_ACTIVE_UNRESUMABLE_QUEUE_FORM, null, this, null);
      else
         if (tableModel.hasPausedUnresumableDownloads() )
            dialogResponse = messagesHandler.showMessage(
                DMCodes.TYPE_WARNING, DMCodes.CLOSE_NON_ACTIVE_UNRESUMABLE_QUEUE_FORM, null, this, null);
         else
            if (tableModel.hasWorkingDownloads() )
            {
               // Mac and Windows share one message text; every other platform gets the UNIX text.
               if(DMUtils.isMac() || DMUtils.isWin())
               {
                  dialogResponse = messagesHandler.showMessage(
                      DMCodes.TYPE_WARNING, DMCodes.CLOSE_ACTIVE_QUEUE_FORM_MAC_WIN, null, this, null);
               }
               else
               {
                  dialogResponse = messagesHandler.showMessage(
                      DMCodes.TYPE_WARNING, DMCodes.CLOSE_ACTIVE_QUEUE_FORM_UNIX, null, this, null);
               }
            }
            else
               if (tableModel.hasResumableDownloads()  )
               {
                  if(DMUtils.isMac() || DMUtils.isWin())     
                  {
                     dialogResponse = messagesHandler.showMessage(DMCodes.TYPE_WARNING, DMCodes.CLOSE_NON_ACTIVE_QUEUE_FORM_MAC_WIN, null, this, null);
                  }
                  else
                  {
                     dialogResponse = messagesHandler.showMessage(DMCodes.TYPE_WARNING, DMCodes.CLOSE_NON_ACTIVE_QUEUE_FORM_UNIX, null, this, null);
                  }      
               }                                            
               else   // no pending Downloads: ok to exit 
                  dialogResponse = MessagesHandler.YES;
											  
      // Any answer other than YES keeps the window open.
      if (dialogResponse == MessagesHandler.YES)   
      {
         return true;
      }  
      else
         return false;        
   }
	
   /**
    * Keeps selectedUrl and the buttons in step with the table selection; adjusting events are
    * skipped, so a drag gives one update. An emptied selection is put back on the previous URL's
    * row while that download is still listed. If selectedUrl is still null and rows exist, the
    * first row's URL is taken for selectedUrl, without selecting that row in the table.
    */
   public void valueChanged(ListSelectionEvent e)
   {
      if (e.getValueIsAdjusting())
         return;
				
      ListSelectionModel lsm = (ListSelectionModel)e.getSource();
      if (lsm.isSelectionEmpty())
      {
         if(selectedUrl!=null)
         {     // restore last selected row 
            int prevSelectedRow = tableModel.getRowNumber(selectedUrl); 
             
            if(prevSelectedRow >=0 )
               setSelectedRow(prevSelectedRow);
            else
               selectedUrl = null;
         }
         else
            selectedUrl = null;
      }
      else
      {
         // take care of maxIndex>rowCount error and set to first row element
         int  selectedRow = lsm.getMinSelectionIndex();
         // An index beyond the row count is moved to row 0 when rows exist. An index equal to the
         // row count passes this check, is ignored by the next one, and leaves selectedUrl
         // unchanged.
         if(selectedRow>tableModel.getRowCount()&& tableModel.getRowCount()>0 )
         {
            selectedRow = 0;
            // Changing the selection here fires another selection event, so this method runs again
            // for row 0.
            lsm.setSelectionInterval(0,0);  
         }
         if(selectedRow < tableModel.getRowCount())
            selectedUrl = (String)tableModel.getValueAt(selectedRow, DMCodes.URL_COL);
      }
      // if nothing selected yet, then select first element in list
      if(selectedUrl== null && tableModel.getRowCount()>0)
      {
         selectedUrl =  (String)tableModel.getValueAt(0, DMCodes.URL_COL);
      }
      

      // With no selected download, the buttons are set as for status SD_PRE. For a completed
      // download whose launchWhenDone equals INPUT_OPTION_WHEN_DONE_ND (ignoring case), the
      // Pause/Resume/Launch button is then disabled, overriding whatever setButtonsByStatus gave
      // it.
      int status = DMCodes.SD_PRE;
      if(selectedUrl != null)
         status = tableModel.getStatusForUrl(selectedUrl);	
			
      // update Pause/Resume/Launch button so that it makes a sense for the status
      buttonsPanel.setButtonsByStatus(status);
			
      // disable pause/resume/launch buttons if launchWhenDone="nodis"
      if (status == DMCodes.SD_COMPLETED_OK
            && DMConfig.INPUT_OPTION_WHEN_DONE_ND.equalsIgnoreCase
            (tableModel.getRequest(selectedUrl).getLaunchWhenDone())
         )
         buttonsPanel.setPauseResumeLaunchButtonEnabled(false);
			
      // Focus moves to the Pause/Resume/Launch button only when the selected download has no
      // single-download window open.
      if (selectedUrl != null && !SingleDownloadActiveWindowsManager.hasActiveWindow(selectedUrl))
      {
         buttonsPanel.setPauseResumeLaunchFocused();
      }
   }
   
   public void setPauseResumeLaunchFocused()
   {
      buttonsPanel.setPauseResumeLaunchFocused();
   }
	
	
   /**
    * Applies one download event to the table. Each event gets its own instance, and invokeLater
    * runs them in the order the events arrived.
    */
   class DownloadEventUpdater implements Runnable
   {
      SingleDownloadEvent event;
		
      public DownloadEventUpdater(SingleDownloadEvent event)
      {
         this.event = event;
      }
		
      public void run()
      {
         if (event.getDownloadRequest().isSingleView())
         {
            return;  // do not handle events for single view downloads
         }
         boolean recomputeButtons = false;
         int row = 0;
			
         // if new download
         if ( tableModel.getRequest(event.getDownloadRequest().getSource() ) !=
               event.getDownloadRequest())
         {
            // The model is keyed by source URL: when the request stored for this URL is not this
            // same object, compared by reference, or none is stored, the event's request is added.
            tableModel.add(event.getDownloadRequest());
         }

         if (event.getEventType() == DMCodes.SD_CANCELLED)
         {
            // close any active windows for the cancelled download
            String cancelledUrl = event.getDownloadRequest().getSource();
            SingleDownloadActiveWindowsManager.close(cancelledUrl);
            
            tableModel.remove(event.getDownloadRequest());
            // After a cancelled row is removed, a selected URL is looked up again and its new row
            // reselected; a negative row number clears selectedUrl through setSelectedRow. With
            // nothing selected, row 0 is selected.
            if (selectedUrl != null)
            {
               row = tableModel.getRowNumber(selectedUrl);
               setSelectedRow(row);
               recomputeButtons = true;
            }
            else if (selectedUrl == null || selectedUrl.equals(cancelledUrl))
            {	
               setSelectedRow(0);
               recomputeButtons = true;
            }
         }
         else if (event.getEventType() == DMCodes.SD_INITIALIZE)
         { // refresh the whole list of active downloads
            tableModel.populateActiveDownloads();
            // After the full reload, the event's download is selected, or row 0 when it is not in
            // the list.
            row = tableModel.getRowNumber(event.getDownloadRequest().getSource());
            if (row < 0)
               row = 0;
            setSelectedRow(row);
            recomputeButtons = true;
         }
         else
         {
            // Any other event only repaints its own row; the buttons are recomputed just when that
            // row holds the selected download.
            row = tableModel.getRowNumber(event.getDownloadRequest().getSource());
            tableModel.fireTableRowsUpdated(row, row);
            if (selectedUrl != null && selectedUrl.equals(event.getDownloadRequest().getSource()))
               recomputeButtons = true;
         }
			
         // Same button update as in valueChanged: the selected download's status, or SD_PRE with
         // none, and then the Pause/Resume/Launch button is disabled for a completed download
         // whose launchWhenDone equals INPUT_OPTION_WHEN_DONE_ND.
         if (recomputeButtons)
         {
            int status = DMCodes.SD_PRE;
            if (selectedUrl != null)
            {
               status = tableModel.getStatusForUrl(selectedUrl);	
            }
            // update Pause/Resume/Launch button so that it makes a sense for the status
            buttonsPanel.setButtonsByStatus(status);
				
            // disable pause/resume/launch buttons if launchWhenDone="nodis"
            if (status == DMCodes.SD_COMPLETED_OK
                  && DMConfig.INPUT_OPTION_WHEN_DONE_ND.equalsIgnoreCase
                  (tableModel.getRequest(selectedUrl).getLaunchWhenDone())
               )
               buttonsPanel.setPauseResumeLaunchButtonEnabled(false);
         }							
      }
   }		
}
