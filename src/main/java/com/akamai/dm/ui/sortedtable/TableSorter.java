/*
 * Provides the comparator that orders DownloadRequestParams rows by one table column, either
 * ascending or descending. DownloadListModel.sortByColumn sets the column and the order through
 * the two setters, then passes this object to Collections.sort. compare picks the field for the
 * current column, compares it with the overload that matches the field's type, and orderBy flips
 * the sign for descending order.
 */
package com.akamai.dm.ui.sortedtable;

import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.Log;

import java.util.Comparator;

public class TableSorter implements Comparator{
    public static final boolean ACENDING_SORT = true;
    public static final boolean DECENDING_SORT = false;
    
    /**
     * Holds a DMCodes column constant; any value that matches no case sorts by file name, the same
     * as the FILENAME_COL case.
     */
    private int sortByColumn = 0;
    private boolean isAcending = ACENDING_SORT;
    
    public TableSorter(){
        
    }
    
    public void setSortByColumn(int sortByColumn){
        this.sortByColumn = sortByColumn;
    }
    
    public void setSortOrder(boolean sortOrder){
        isAcending = sortOrder;
    }
    
    public int compare(Object req1, Object req2)
    {
        int rc = 0;
        switch(sortByColumn) {
        case DMCodes.FILENAME_COL:
            rc = internalCompare(((DownloadRequestParams)req1).getTargetFileName(), ((DownloadRequestParams)req2).getTargetFileName());
            break;
        case DMCodes.PROGRESS_COL:
            // Progress sorts by the downloaded fraction from 0 to 1, not by the formatted text, so
            // 50 of 200 bytes (0.25) sorts before 3 of 4 bytes (0.75).
            double percent1 = computePrecent(((DownloadRequestParams)req1).getDownloadedBytes(), ((DownloadRequestParams)req1).getSourceFileSize());
            double percent2 = computePrecent(((DownloadRequestParams)req2).getDownloadedBytes(), ((DownloadRequestParams)req2).getSourceFileSize());
    
            rc = internalCompare(percent1, percent2);
            break;
        case DMCodes.SIZE_COL:
            rc = internalCompare(((DownloadRequestParams)req1).getSourceFileSize(), ((DownloadRequestParams)req2).getSourceFileSize()); 
            break;
        
        case DMCodes.STATUS_COL:
            // Both rows take their status names from req1's language, so rows sort alphabetically
            // by the shown name and not by the numeric status code.
            DMCodes m_DMCodes = new DMCodes();
            m_DMCodes.init(((DownloadRequestParams)req1).getLanguage());
            rc = internalCompare(m_DMCodes.DOWNLOAD_STATUS_NAME[((DownloadRequestParams)req1).getDownloadStatus()], m_DMCodes.DOWNLOAD_STATUS_NAME[((DownloadRequestParams)req2).getDownloadStatus()]);
            break;  
        
        case DMCodes.URL_COL:
            rc = internalCompare(((DownloadRequestParams)req1).getSource(), ((DownloadRequestParams)req2).getSource());
            break;
        case DMCodes.SAVEAS_COL:
            rc = internalCompare(((DownloadRequestParams)req1).getTargetView(), ((DownloadRequestParams)req2).getTargetView()); 
            break;
        default:
            rc = internalCompare(((DownloadRequestParams)req1).getTargetFileName(), ((DownloadRequestParams)req2).getTargetFileName());
            break;
            
        }
            
        return orderBy(rc);
    }
    
    /**
     * For descending order the sign is negated, so a result of -1 becomes 1 and the rows come out
     * in reverse order.
     */
    private int orderBy(int rc){
        if(isAcending)
            return rc;
        return -rc;
    }
    
    private int internalCompare(String str1, String str2){
        // String.compareTo compares by character code, so the order is case-sensitive and "Z"
        // sorts before "a".
        return str1.compareTo(str2);
    }
    
    private int internalCompare(long v1, long v2){
        if(v1 == v2){
            return 0;
        }else if(v1 < v2){
            return -1;
        }
        return 1;
    }
    
    private int internalCompare(double v1, double v2){
        if(v1 == v2){
            return 0;
        }else if(v1 < v2){
            return -1;
        }
        return 1;
    }
    
    private double computePrecent(long x, long y){
        double percent = 0;
        try{
            // an unknown size counts as 0 percent instead of NaN or Infinity
            percent = y == 0 ? 0 : (double)x/y;
        }catch(Exception e){
            Log.info(this, "computePrecent for x="+x+" y="+y+" failed: "+e);
            percent = 0;
        }
        return percent;
    }
}
