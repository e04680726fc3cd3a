package com.akamai.dm.ui.model;

import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.ui.sortedtable.TableSorter;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * Table model over an in-memory list of DownloadRequestParams, one row per request, in list order.
 * The column count comes from the texts for the language, while COLUMN_CLASS and getValueAt cover
 * indexes 0 to 5, so all three must stay in step.
 */
public class DownloadListModel extends DefaultTableModel {

    private List activeListDownloads = null;
    
    private TableSorter sorter = null; 
    private DMCodes m_DMCodes = null;
    private String m_language = null;
    
    /**
     * Column class
     */
    private final static Class[] COLUMN_CLASS = new Class[] {
            String.class,
            String.class,
            String.class,
            String.class,
            URL.class,
            String.class
        };


    /**
     * Creates the model with texts for the given language.
     */
    public DownloadListModel(String language) {
        /** Initializing instance variables */
        activeListDownloads = new ArrayList();
        m_DMCodes = new DMCodes();
        m_DMCodes.init(language);
        m_DMCodes.getFontForLanguage(language);
        
        // Kept so populateActiveDownloads can ask DownloadListManager for the queue of the same
        // language.
        m_language = language;
    }
    
        /**
     * Retrieves the DownloadRequestParams for the given URL String
     * <p>
     * Returns null on failure to find a match.
     * <p>
     * @param url String containing the URL.
     * @return the DownloadRequestParams; otherwise null.
     */
    public DownloadRequestParams getRequest(String url) {
        DownloadRequestParams res = null;
        
        // Linear scan that returns the first match only. The url must not be null, because equals
        // is called on it.
        for (int row = 0; row < activeListDownloads.size(); row++) {
            DownloadRequestParams data = (DownloadRequestParams) activeListDownloads.get(row);
            if (url.equals(data.getSource())) {
                res = data;
                break;
            }
        }
        
        return res;
    }
    
    
    /**
     * Fetches all incomplete list mode DownloadRequestParams objects in the on disk queue,
     * keeping the already shown downloads that have completed.
     */
    public void populateActiveDownloads() {
        DownloadListManager dlm = DownloadListManager.getDownloadListManager(m_language);
        // Incomplete downloads come first. Rows already shown that the manager now reports as
        // complete are appended after them in their old order, so a finished download stays
        // visible until it is removed.
        List newActiveListDownloads = dlm.getIncompleteListModeDownloads();
        List completeListDownloads = dlm.getCompleteListModeDownloads();
        for (int row = 0; row < activeListDownloads.size(); row++) {
            DownloadRequestParams drp = (DownloadRequestParams) activeListDownloads.get(row);
            // The membership test relies on DownloadRequestParams.equals, not on the source URL.
            if (completeListDownloads.contains(drp)) {
                newActiveListDownloads.add(drp);
            }
        }
        activeListDownloads = newActiveListDownloads;
        // The whole list is replaced, so row indexes may shift and listeners must redraw
        // everything.
        fireTableDataChanged();
    }

    /**
     * Adds a download to the activeListDownloads list, replacing any entry with the same source.
     *
     */
    public void add(DownloadRequestParams newDownload) {
        // Drops every earlier entry with the same source, so a source is listed at most once after
        // this call.
        int row = 0;
        for (Iterator it = activeListDownloads.iterator(); it.hasNext(); ) {
            DownloadRequestParams drp = (DownloadRequestParams) it.next();
            if (drp.getSource().equals(newDownload.getSource())) {
            	it.remove();
            	fireTableRowsDeleted(row, row);
            } else {
            	row++;
            }
        }
        activeListDownloads.add(newDownload);
        // The new request is always the last row.
        fireTableRowsInserted(activeListDownloads.size() -1, activeListDownloads.size() -1);
    }
    
    /**
     * Removes the given download from the activeListDownloads list.
     *
     */
    public void remove(DownloadRequestParams removedDownload) {
        activeListDownloads.remove(removedDownload);
        // Listeners are notified even when the request was not in the list.
        fireTableDataChanged();
    }
    
    /**
     * Removes all downloads with the given source URL.
     * Listeners are notified once, and only if something was removed.
     */
    public void remove(String url) {
        boolean anyRemoved = false;
        for (Iterator it = activeListDownloads.iterator(); it.hasNext(); ) {
            DownloadRequestParams drp = (DownloadRequestParams) it.next();
            if (drp.getSource().equals(url)) {
                it.remove();
                anyRemoved = true;
            }
        }
        if (anyRemoved) {
            fireTableDataChanged();
        }
    } 
    
    /*
      This Method will send
      the number of rows
      to be shown in the
      GUI
    */
    public int getRowCount() {
        int rowCount = 0;
        // Returns 0 while the list has not been assigned yet.
        if (activeListDownloads != null) {
        	rowCount = activeListDownloads.size();
        }
        return rowCount;
    }
    /*
     This Method will return
     the number of columns
     to be shown in the GUI
    */
    public int getColumnCount() {
        return (m_DMCodes.VISUAL_COLUMN_NAME.length);
    }
    /*
    This Method will return
    the column name based on
    the index(col) passed.
    */
    public String getColumnName(int col) {
        return (m_DMCodes.VISUAL_COLUMN_NAME[col]);
    }

/*
   This Method will send
   the column class based
   on the index passed.
*/
public Class getColumnClass(int col) {
   // Valid only for indexes 0 to 5.
   return COLUMN_CLASS[col];
}


    public boolean isCellEditable(int row, int col) {
        return false;
    }

    /*
       This method will send
       the value of a cell
       to the GUI.
    */
    public Object getValueAt(int row, int col) {
        // The row must be within 0 and getRowCount() - 1, or get throws.
        DownloadRequestParams data = (DownloadRequestParams)activeListDownloads.get(row);

        switch(col) {
        case DMCodes.FILENAME_COL:
            return data.getTargetFileName();

        case DMCodes.PROGRESS_COL:
            // Percentage of downloaded bytes against the source size, formatted for display.
            return DMUtils.formatPresentage(data.getDownloadedBytes(), data.getSourceFileSize());

        case DMCodes.SIZE_COL:
            return DMUtils.formatByteSize(data.getSourceFileSize());

        case DMCodes.STATUS_COL:
            // The status code indexes into the localized status texts, so every code stored in a
            // request needs an entry there.
            String remaining = m_DMCodes.DOWNLOAD_STATUS_NAME[data.getDownloadStatus()];
            // Only the first "%t" is replaced by the remaining seconds. A text without it is shown
            // unchanged.
            remaining = remaining.replaceFirst("%t", String.valueOf(data.getRemainingSeconds()));
            return remaining;
            
        case DMCodes.URL_COL:
            // getRowNumber reads this column as the source URL and casts it to String, so column 4
            // must keep returning the source.
            return data.getSource();
        case DMCodes.SAVEAS_COL:
            return data.getTargetView();

        default:
            Log.info(this, "No Such Column: "+col);
            return "";
        }
    }

    public void setValueAt(Object obj, int row, int col){
    }
    
    /*
    Compare the url entered with the url present object and return the index of 
    object url that matched the input url. If not found return -1.
    */      
    public int getRowNumber(String url) {
        int res = -1;
        
        // The res == -1 test ends the loop at the first matching row.
        for (int row = 0; res == -1 && row < getRowCount(); row++) {
            String dataUrl = (String)getValueAt(row, DMCodes.URL_COL);
            if (dataUrl.equals(url)) {
                res = row;
            }
        }
            
        return res;
    }
    
    public void sortByColumn(int column, boolean isAcending) {
        if(sorter == null){
            // Created once and reused. Each call only changes its column and order.
            sorter = new TableSorter();
        }
        sorter.setSortByColumn(column);
        sorter.setSortOrder(isAcending);
        // Reorders the backing list in place, so row indexes refer to the sorted order afterwards.
        // Collections.sort is stable, so equal rows keep their previous relative order.
        Collections.sort(activeListDownloads, sorter);
        fireTableDataChanged();
    }

    public int getStatusForUrl(String url) {
        // Returned unchanged when no request has this source.
        int status = DMCodes.SD_PRE;
        
        for (int row = 0; row < activeListDownloads.size(); row++) {
            DownloadRequestParams data = (DownloadRequestParams) activeListDownloads.get(row);
            if (url.equals(data.getSource())) {
                status = data.getDownloadStatus();
                break;
            }
        }
        
        return status;
    }
    
    
    
    
    /*
     * return true clean up necessary
     */
    public boolean isCleanUpRequired(String strURL){
        // Stays true when no request has this URL. It turns false when any request with the URL
        // points to a target file that does not exist on disk.
        boolean blnCleanupRequired = true;
        String strTarget = null;
        File targetFile = null;
        DownloadRequestParams data = null;
        for (int row = 0; row < activeListDownloads.size(); row++) {
            data = (DownloadRequestParams) activeListDownloads.get(row);
            if (strURL.equals(data.getSource())) {
                strTarget = data.getTarget();
                targetFile = new File(strTarget);
                if ( !(targetFile.exists())){
                    blnCleanupRequired = false;
                }
            }
        }
        return blnCleanupRequired;
    }
    
    /**
     * Returns true if there is a downloading item that cannot be resumed.
     * Returns false otherwise.
     * 
     * @return true if there is a downloading item that cannot be resumed.  Returns false otherwise.
     */
    public boolean hasWorkingUnresumableDownloads() {
        boolean workUnresumableFound = false;
        
        for (int i = 0; i < activeListDownloads.size(); i ++) {
            DownloadRequestParams req = (DownloadRequestParams) activeListDownloads.get(i);
            int downloadStatus = req.getDownloadStatus();
            // Same six status codes as hasWorkingDownloads, limited to requests that cannot be
            // resumed. The first hit ends the scan.
            if ((downloadStatus == DMCodes.SD_WORKING ||
                    downloadStatus == DMCodes.SD_CONNECTING ||
                    downloadStatus == DMCodes.SD_CONNECTED ||
                    downloadStatus == DMCodes.SD_INITIALIZE ||
                    downloadStatus == DMCodes.SD_INTEG_CHECK ||
                    downloadStatus == DMCodes.SD_STOPPING)
                     && req.resumable() == false) {
                workUnresumableFound = true;
                break;
            } 
        }
        
        return workUnresumableFound;
    }
    
    /**
     * Returns true if there is a downloading item.
     * Returns false otherwise.
     * 
     * @return true if there is a downloading item.  Returns false otherwise.
     */
    public boolean hasWorkingDownloads() {
        boolean workingFound = false;
        
        for (int i = 0; i < activeListDownloads.size(); i ++) {
            DownloadRequestParams req = (DownloadRequestParams) activeListDownloads.get(i);
            int downloadStatus = req.getDownloadStatus();
            if (downloadStatus == DMCodes.SD_WORKING ||
                    downloadStatus == DMCodes.SD_CONNECTING ||
                    downloadStatus == DMCodes.SD_CONNECTED ||
                    downloadStatus == DMCodes.SD_INITIALIZE ||
                    downloadStatus == DMCodes.SD_INTEG_CHECK ||
                    downloadStatus == DMCodes.SD_STOPPING) {
                workingFound = true;
                break;
            } 
        }
        
        return workingFound;
    }
    
    /**
     * Returns true if there is a working download or a paused download.
     * Returns false otherwise.
     * 
     * @return Returns true if there is a working download or a paused download.
     * Returns false otherwise.
     */
    public boolean hasWorkingOrPausedDownloads() {
        boolean workingFound = false;
        
        for (int i = 0; i < activeListDownloads.size(); i ++) {
            DownloadRequestParams req = (DownloadRequestParams) activeListDownloads.get(i);
            int downloadStatus = req.getDownloadStatus();
            if (downloadStatus == DMCodes.SD_WORKING ||
                    downloadStatus == DMCodes.SD_CONNECTING ||
                    downloadStatus == DMCodes.SD_CONNECTED ||
                    downloadStatus == DMCodes.SD_INITIALIZE ||
                    downloadStatus == DMCodes.SD_PAUSED ||
                    downloadStatus == DMCodes.SD_INTEG_CHECK ||
                    downloadStatus == DMCodes.SD_STOPPING) {
                workingFound = true;
                break;
            } 
        }
        
        return workingFound;
    }
    
    /**
     * Returns true if there is a download that is paused and not resumable.
     * Returns false otherwise.
     * 
     * @return true if there is a download that is paused and not resumable.
     * Returns false otherwise.
     */
    public boolean hasPausedUnresumableDownloads() {
        boolean pausedUnresumableFound = false;
        
        for (int i = 0; i < activeListDownloads.size(); i ++) {
            DownloadRequestParams req = (DownloadRequestParams) activeListDownloads.get(i);
            if (req.getDownloadStatus() == DMCodes.SD_PAUSED && req.resumable() == false) {
                pausedUnresumableFound = true;
                break;
            } 
        }
        
        return pausedUnresumableFound;
    }
    
    /**
     * Returns true if there is a non-complete download that is resumable.
     * Returns false otherwise.
     * 
     * @return Returns true if there is a non-complete download that is resumable.  
     * Returns false otherwise.
     */
    public boolean hasResumableDownloads() {
        boolean pausedResumableFound = false;
        
        for (int i = 0; i < activeListDownloads.size(); i ++) {
            DownloadRequestParams req = (DownloadRequestParams) activeListDownloads.get(i);
            // Every status other than 9 and 0 counts, as long as the request is resumable.
            if (req.getDownloadStatus() != DMCodes.SD_FATAL &&
                    req.getDownloadStatus() != DMCodes.SD_COMPLETED_OK &&
                    req.resumable() == true) {
                pausedResumableFound = true;
                break;
            } 
        }
        
        return pausedResumableFound;
    }
}
