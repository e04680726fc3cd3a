/*
 * Keeps the download queue both in memory and on disk. The in-memory part is an ordered list of
 * DownloadRequestParams. The disk part is a list file holding a header line, an optional
 * LAST_TARGET_FOLDER line and one source per line, plus one persistence file per source holding
 * that request's marshalled data. The constructor first converts a legacy ".DMQueue" file if one
 * exists, then reads the list file back, rebuilding each request from its persistence file,
 * checking partly downloaded targets and relinking bundle chains. addDownloadLine and
 * removeDownloadLine change the list and then call updateFileContent, which rewrites the list file
 * and every persistence file whose handle is open in downloadFiles. close releases those handles.
 */
package com.akamai.dm.queue;

import com.akamai.dm.download.DownloadFile;
import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DownloadListFile 
{
	private static final String RW_FLAG 	 = "rw";
    private static final String READ_FLAG 	 = "r";
	/**
	 * Used only to build the path of the legacy ".DMQueue" file.
	 */
	private static final String FILE_SEP	 = System.getProperty("file.separator");
	
	/**
	 * Maps a source string to an open RandomAccessFile on its persistence file. Entries are added
	 * only by addDownloadLine, dropped by removeURLPersistentFile and closed by close(), so
	 * requests loaded at startup have no handle here until they are added again.
	 */
	private Hashtable downloadFiles = new Hashtable();

	/**
	 * Ordered list of DownloadRequestParams; its order is the order in which sources are written
	 * to the list file.
	 */
	List fileContent = new ArrayList();	
	
	/**
	 * When null, updateFileContent writes no LAST_TARGET_FOLDER line.
	 */
	private String lastTargetFolder = null;
	
	/**
	 * Constructor, loads the existing download file content
	 */
	public DownloadListFile() throws DMException
	{
		try 
		{
		    // The upgrade runs first so that entries converted from ".DMQueue" are already in the
		    // list file when loadFileContent reads it.
		    upgradePersistenceFileFormat();
			fileContent = loadFileContent();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			// Any failure, including a DMException from the helpers, is rethrown as a fatal
			// INTERNAL_ERROR that wraps the cause.
			throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, ex);
		}
	}
	public List getDownloadsList()
	{
		// Returns the live list itself, so changes made through it reach disk only at the next
		// updateFileContent call.
		return fileContent;
	}

	/**
	 * Adds the download data to the existing list
	 * @param downloadData
	 */
	public synchronized void addDownloadLine(DownloadRequestParams downloadData) throws DMException
	{
		Log.info(this, "Adding " +  downloadData.getSource());
		// Any earlier entry with the same source is removed first, so adding a URL that is already
		// queued leaves a single entry for it, now at the end of the list.
		Iterator it = fileContent.iterator();
		DownloadRequestParams req;
		
		while (it.hasNext()) {
			req = (DownloadRequestParams)it.next();
			if(downloadData.getSource().equals(req.getSource())) {
			    it.remove();
			}
		}
		fileContent.add(downloadData);
		
		RandomAccessFile randomAccessFile = (RandomAccessFile) downloadFiles.get(downloadData.getSource());
		// An existing handle is reused, so each source keeps at most one open persistence file.
		if (randomAccessFile == null) 
        {				    		
			// update current file info
        	
        	File aFile = new File(DMUtils.getPersistenceFileName(downloadData.getSource()));
        	try
        	{
	        	if (!aFile.exists())
	        		aFile.createNewFile();
        		randomAccessFile = new RandomAccessFile(aFile, RW_FLAG);	        	
        	}
        	catch (IOException ioe)
        	{
        		// The request has already been appended to fileContent at this point, but the list
        		// file is not rewritten when the persistence file cannot be opened.
        		throw new DMException(DMCodes.BLOCKS_TABLE_ERROR, ioe);
        	}
        	downloadFiles.put(downloadData.getSource(), randomAccessFile);
        }
			
		// Rewrites the whole list file, not just the new line.
		updateFileContent();
	}	/** 
	 * Removes an Persistence Information file
	 * @param sourceUrl
	 */
	public synchronized void removeURLPersistentFile(String sourceUrl) throws DMException
	{
		RandomAccessFile persistenceFile = (RandomAccessFile) downloadFiles.get(sourceUrl);
		// The handle is dropped from the map before it is closed, so a failing close() still
		// leaves no stale entry behind.
		downloadFiles.remove(sourceUrl);
		if (persistenceFile != null)
			try
			{
				persistenceFile.close();
			}
			catch (IOException ioe)
			{
				throw new DMException(DMCodes.BLOCKS_TABLE_ERROR, ioe);
			}
			
	     // Delete the Persistence file
	     String fileName = DMUtils.getPersistenceFileName(sourceUrl);
	     File fileToBeDeleted = new File(fileName);	     
	     // A file that is already missing takes the else branch and is logged as a deletion error.
	     if (fileToBeDeleted.exists() && fileToBeDeleted.delete())
	     {
	            Log.info(DownloadListFile.class, "Persistence File deleted : " + fileName);
           }
           else
           {
	            Log.info(DownloadListFile.class, "Error deleting Persistence File : " + fileName);
           }     
	}     
	
	/** 
	 * Removes the existing download data from the list
	 * @param source
	 */
	public synchronized void removeDownloadLine(String source) throws DMException
	{
		Log.info(this, "Removing " + source);
		// Only entries whose single download has completed are removed; an unfinished entry with
		// the same source stays. Iterator.remove is used so the list can be changed while it is
		// being iterated.
		Iterator it = fileContent.iterator();
		DownloadRequestParams req = null;
		
		while (it.hasNext()) {
			req = (DownloadRequestParams)it.next();
			if(req.isSingleDownloadCompleted())
			{	
				if(req.getSource().equals(source)) {
					// Splices the entry out of its bundle chain. The neighbours' object links and
					// their stored identifiers are both updated, so the identifiers written to
					// disk match the new chain.
					if(req.getPrev() != null) {
						req.getPrev().setNext(req.getNext());
						req.getPrev().nextURLIdentifier = req.nextURLIdentifier;
					}
					if(req.getNext() != null) {
						req.getNext().setPrev(req.getPrev());
						req.getNext().prevURLIdentifier = req.prevURLIdentifier;
					}
					it.remove();
					// Also closes the handle and deletes the persistence file for this source.
					removeURLPersistentFile(req.getSource());
				}
			}
		}
		
		// The list file is rewritten even when no entry matched.
		updateFileContent();
	}
	
	/**
	 * Rewrites the download list file and the persistence files of the resumable downloads
	 * @throws DMException
	 */
	public synchronized void updateFileContent() throws DMException
	{
		// Holds the byte length of the last persistence file written; writeBytes writes one byte
		// per char, so this equals the char count.
		long contentLength = 0;
		
		RandomAccessFile downloadListFile = null;
		try {
			downloadListFile = new RandomAccessFile(new File(DMUtils.getDownloadListFilePath()), RW_FLAG);		
			// Truncating before writing keeps shorter new content from leaving a stale tail of the
			// old file.
			downloadListFile.setLength(0);
			downloadListFile.seek(0);
			downloadListFile.writeBytes("[DLM Recovery Info]");
			downloadListFile.writeBytes(DMConfig.LINE_SEP);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, e);
		}
    	//Write the last target folder
        String folderLine;
        if (getLastTargetFolder()!=null)
        {
        	folderLine = "LAST_TARGET_FOLDER=" + getLastTargetFolder();
            try
            {
            	downloadListFile.writeBytes(folderLine);
            	downloadListFile.writeBytes(DMConfig.LINE_SEP);
            }
            catch (IOException e)
            {
            	Log.info(this, "Failed to write to DownloadListFile");
                throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, e);
         	}
        }
		
        Iterator it = fileContent.iterator();
        DownloadRequestParams data = null;
        RandomAccessFile randomAccessFile = null;
        String line = null;
        try 
        {
            while (it.hasNext()) 
            {
                data = (DownloadRequestParams)it.next();  
                // Only resumable requests that have an open handle get their persistence file
                // rewritten. Every request, resumable or not, is still listed by source below.
                if (data.resumable())
                {
                	line = data.unmarshalData();
                    randomAccessFile = (RandomAccessFile) downloadFiles.get(data.getSource());
	            
                    if (randomAccessFile != null) 
	            {
	                // update current file info
	                randomAccessFile.setLength(0);
	                randomAccessFile.seek(0);
	            	randomAccessFile.writeBytes(line);
	            	randomAccessFile.writeBytes(DMConfig.LINE_SEP);
	            	// For example, a 40-char marshalled line with a two-char LINE_SEP gives 42.
	            	contentLength = line.length() + DMConfig.LINE_SEP.length();
	                try
					{
	                	randomAccessFile.setLength(contentLength);
					}
					catch (IOException iox)	
					{
						Log.info(this,"Failed to setLength to DownloadListFile: "+ contentLength);
						throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, iox);
					}
                }
                //	write single file download to list file
                downloadListFile.writeBytes(data.getSource());
                downloadListFile.writeBytes(DMConfig.LINE_SEP);
             }
        }
		} 
		catch (IOException iox) 
        {
			Log.info(this,"Failed to write to DownloadListFile");
			throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, iox);
		} 
		finally
		{
			// The list file is always closed; downloadListFile cannot be null here, because a
			// failure to open it throws before this try is entered. A failing close is only
			// logged.
			try 
			{
				downloadListFile.close();
			} 
			catch (IOException e) 
			{
				Log.info(DownloadListFile.class, e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * Clsoses all streams
	 */
	public void close() throws DMException
	{
		Log.info(this, "!!!!!!!!!!! close DownloadListFile");
		// Each handle is closed in turn, and a failure is logged without stopping the loop. The
		// map is not cleared.
		Enumeration downloadFilesEnumeration = downloadFiles.elements();
		RandomAccessFile downloadFile = null;
		while (downloadFilesEnumeration.hasMoreElements())
		{
			downloadFile = (RandomAccessFile) downloadFilesEnumeration.nextElement();
			try {
				downloadFile.close();
	        } catch (IOException ioe) {
	        	Log.info(DownloadListFile.class, ioe.getMessage());
	        }
		}
	}
		 			
	/**
	 * parses a given resume file line, returning the value after the tag up to the next ';'
	 * @param fileLine line of data to check
	 * @return String data
	 */
	private String parseNext(String requiredTag, String fileLine) 
    throws DMException
	{
		String value = null;
		// indexOf finds the first occurrence of the tag anywhere in the line. For example, tag
		// "LAST_TARGET_FOLDER=" in "A=1;LAST_TARGET_FOLDER=/tmp;B=2" yields "/tmp". A tag that is
		// not found yields null, and so does the value "null" in any letter case.
		int index = fileLine.indexOf(requiredTag);
		if(index < 0) {
		    Log.info(this,"tag " + requiredTag + " was not found in url: " + fileLine);
		} else {
			index = index + requiredTag.length();
			
			int end = fileLine.indexOf(';',index);
			// With no ';' after the tag, the value runs to the end of the line.
			if(end < 0) {
				end = fileLine.length();
			}
			value = fileLine.substring(index,end);
			if(value.equalsIgnoreCase("null")) {
				value = null;
			}  
		}
		 
		return value;
	}
	
	
	/** 
	 * Reads the download list file and creates the url download list using the single file persistence information 
	*/
	private List loadFileContent() throws DMException
	{
        
		try
		{
			File downloadListPath = new File(DMUtils.getDownloadListDirectory());
			if (!downloadListPath.exists()) {
				// mkdir creates only the last directory, so this works only when its parent
				// already exists.
				downloadListPath.mkdir();
			}

			File downloadListFile = new File(downloadListPath, "DownloadManagerList.dmc");

			// Does nothing if the file exists; on a first run it makes sure there is an empty file
			// to read.
			downloadListFile.createNewFile();
		
			RandomAccessFile randomAccessFile = new RandomAccessFile(downloadListFile, READ_FLAG);
		   
			randomAccessFile.seek(0);
			String urlEntry = null;
			
			List list = new ArrayList();
	
			Hashtable bundleRequestParams = new Hashtable();
		       // the persistence information, Properties format, of each single file, individualDownloadInfoFile
			DownloadRequestParams data = null;
			File previousPersistenceFile = null;
			Properties dlmProperties = null;
			 
			// RandomAccessFile.readLine turns each byte into one char with no charset decoding,
			// matching the one-byte-per-char writes used elsewhere in this class.
			while ((urlEntry = randomAccessFile.readLine()) != null) 
			{    
				if (!"".equals(urlEntry) 
				 	&& !"[DLM Recovery Info]".equals(urlEntry)) 
				{					
					if (urlEntry.startsWith("LAST_TARGET_FOLDER="))
					{
						// Keeps everything after the first '=' as the folder.
						setLastTargetFolder(urlEntry.substring(urlEntry.indexOf("=")+1));
						continue;
					}
					// locate the persistence file
		   
					try 
		            {
						// Every other line is taken as a source. A missing or unreadable
						// persistence file, or a DMException from the DownloadRequestParams
						// constructor, skips the entry instead of failing the load.
						dlmProperties = extractDlmProperties(DMUtils.getPersistenceFileName(urlEntry));
                        data = new DownloadRequestParams(dlmProperties);
		               
					}
					catch (DMException dme) 
			        {
			        	Log.info(this, "Failed to locate the persistent file. Skip this entry: " + urlEntry);
			        	continue;
					}
		     
			        /**
					 * Read the current transaction log file offset of the SingleFileDownload 
						to know where exactly to read the transaction log in case of reconnection
			        */
		            try 
		            {
		            	// Only requests that have started (status other than SD_QUEUED, or some
		            	// bytes downloaded) have their target file checked. If it cannot be found,
		            	// the request is left out of the list.
		            	if(data.getDownloadStatus() != DMCodes.SD_QUEUED
		            	|| data.getDownloadedBytes() != 0)
			            {
				           this.setPartiallyDownloadedFile(data);
			            }
				 	}
	            	catch (DMException dme) 
					{
						Log.info(this, "Failed to locate the partially downloaded file. Skip this entry: " + data);
						continue;
					}
					
		            list.add(data);
		            
		            //If previously failed attempt to disregard the query string
					if (data.isDisregardQuery())
					{
					    // The request stays in the returned list, but its persistence file is
					    // deleted, or marked for deletion at exit if delete fails.
					    dlmProperties.clear();
					    dlmProperties = null;
					    previousPersistenceFile = new File(
						        			      DMUtils.getPersistenceFileName(data.getSource()));
					    if (previousPersistenceFile.exists()) 
					    {
					        if (previousPersistenceFile.delete()) 
							    Log.info(DownloadListFile.class, 
					                     "The Persistence file was flushed");
					        else //Not too much we can do here other then to request it be flush later
					            previousPersistenceFile.deleteOnExit();
					    }
					}
					//If we found nested downloads, need to create the structure
					if (data.isBundleEnabled()) 
					{
						// Bundle members are indexed by source so the stored next and prev
						// identifiers can be resolved once every line has been read.
						bundleRequestParams.put(data.getSource(), data);
					}
				}	
			}
			randomAccessFile.close();
		   
			//Put the nested bundles back together again
			if (bundleRequestParams.size() > 0) 
			{
				Enumeration enumBundleParams = bundleRequestParams.elements();
				String nextURLIdentifier = null;
				String prevURLIdentifier = null;
				
				while (enumBundleParams.hasMoreElements()) 
				{
					// An identifier that matches no loaded bundle source makes Hashtable.get
					// return null, so that link is set to null.
					data = (DownloadRequestParams)enumBundleParams.nextElement();
					
					nextURLIdentifier = data.nextURLIdentifier;
					if(nextURLIdentifier != null) {
						data.setNext((DownloadRequestParams)bundleRequestParams.get(nextURLIdentifier));
					}
					
					prevURLIdentifier = data.prevURLIdentifier;
					if(prevURLIdentifier != null) {
						data.setPrev((DownloadRequestParams)bundleRequestParams.get(prevURLIdentifier));
					}
				}
			}
		   
			return list;
		} 
		catch (IOException ix) 
		{
			ix.printStackTrace();
			throw new DMException(DMCodes.DOWNLOAD_GENERAL_IO_ERROR, DMCodes.TYPE_FATAL, ix);
		}
	}
	
	/**
	 * Locate the Partially Downloaded File, verify the number of partly downloaded bytes 
	 */
	private void setPartiallyDownloadedFile(DownloadRequestParams data) throws DMException
	{
		DownloadFile partiallyDownloadedFile = null;
	    long done = 0;
		// The DownloadFile is opened on the target with this list file attached. locateTargetFile
		// receives the expected source size, and the previously downloaded byte count is copied
		// into the request before the file is closed.
		partiallyDownloadedFile = new DownloadFile(data.getTarget(), data);
		partiallyDownloadedFile.setDownloadListFile(this);
		
		partiallyDownloadedFile.locateTargetFile(data.getSourceFileSize());
		done = partiallyDownloadedFile.getDownloadInfo().getPreviusllyDownloadedBytes();
		data.setDownloadedBytes(done);
		partiallyDownloadedFile.close();
	}
	
	
	/**
	 * A missing file and a read error are both reported as DOWNLOAD_FILE_LOCKED, and the stream is
	 * closed in every case.
	 */
	private Properties extractDlmProperties(String filePath) throws DMException 
    {	//--------------------------------------------------------------
		// Extract dlm properties from dlm file.
		//--------------------------------------------------------------
		Properties dlmproperties = new Properties();
			                       
		FileInputStream fis = null;
		try 
		{
			fis = new FileInputStream(filePath);
			dlmproperties.load(fis);
		} 
		catch (FileNotFoundException e)	
		{
			Log.info(DownloadListFile.class, e.getMessage());
			throw new DMException(DMCodes.DOWNLOAD_FILE_LOCKED,e);
		} 
		catch (IOException e) 
		{
			Log.info(DownloadListFile.class, e.getMessage());
			throw new DMException(DMCodes.DOWNLOAD_FILE_LOCKED,e);
		} 
		finally 
		{
			if (fis != null) 
			{
				try 
				{
					fis.close();
				} 
				catch (IOException e)	
				{
					e.printStackTrace();
				}
			}	
		}
		
		return dlmproperties;
	}
	
    /**
     * Sets the target folder last used
     */
    public void setLastTargetFolder(String lastTargetFolder)
    {
        this.lastTargetFolder = lastTargetFolder;
    }
    public String getLastTargetFolder()
    {
        return lastTargetFolder;
    }
    /**
     * The format of persistence information was changed.
     * Converts the information kept in the older ".DMQueue" file
     * into the list file and the per-download persistence files.
     */
    private void upgradePersistenceFileFormat() 
    throws DMException
    {
        // The legacy queue file lives at user.home/.DownloadManager/.DMQueue.
        StringBuffer filePath = new StringBuffer();
        filePath.append(System.getProperty("user.home"));
        filePath.append(System.getProperty("file.separator"));
        filePath.append(".DownloadManager");
        
        String fileName = ".DMQueue";
        Log.info(this, "The list file in older format, path : " + filePath.toString() + 
                       " name=" + fileName);
        
        RandomAccessFile oldQueueFile = null;
        File oldListFile = new File(filePath + FILE_SEP + fileName);   
        // Without the legacy file the method returns at once and the new-format files are left as
        // they are.
        if (!oldListFile.exists())
        {
            Log.info(DownloadListFile.class, "\".DMQueue\" file does not exist." +
                                    		 " Persistence upgrade was not initiated.");
            return;
        }
        
        RandomAccessFile individualDownloadInfoFile = null;
        File newPersistenceFile = null;
        File newListFile = null;
        RandomAccessFile newDownloadListFile = null;
        
        try
        {
            String oldInfo = null;
            StringBuffer newInfoBuilder = new StringBuffer();
            String lastDstFolder = null;
            String newFileName = null;
            String formatUpgraded = null;
            DownloadRequestParams data = null;
            // create the application dir
            File appDir = new File(DMUtils.getDownloadListDirectory());
            appDir.mkdirs();
            
            newListFile = new File(appDir, "DownloadManagerList.dmc");
            newListFile.createNewFile();
            
            //Insert the constant line
            newInfoBuilder.append("[DLM Recovery Info]");
            newInfoBuilder.append(DMConfig.LINE_SEP);
            
            oldQueueFile = new RandomAccessFile(oldListFile, RW_FLAG);
            StringBuffer queueFileContentBuilder = new StringBuffer();
            
            // Every line is copied into queueFileContentBuilder. A folder line is also copied into
            // the new list content; any other non-empty line is converted into a list entry and a
            // persistence file and is tagged as upgraded.
            while ((oldInfo = oldQueueFile.readLine()) != null)
            {
                lastDstFolder = parseNext("LAST_TARGET_FOLDER=", oldInfo);
                
                queueFileContentBuilder.append(oldInfo);
                if (lastDstFolder!=null)
                {
                    setLastTargetFolder(lastDstFolder);
                    
                    //Insert the last target folder only into the new list file
                    newInfoBuilder.append("LAST_TARGET_FOLDER=");
                    newInfoBuilder.append(lastDstFolder);
                    newInfoBuilder.append(DMConfig.LINE_SEP);
                }
                else
                    if (!"".equals(oldInfo))
                    {
                        formatUpgraded = parseNext("IS_PERSISTENCE_FORMAT_UPGRADED=", oldInfo);
                        // The first entry already tagged as upgraded ends the method without
                        // rewriting either list file. Persistence files written earlier in this
                        // pass stay on disk.
                        if (Boolean.valueOf(formatUpgraded).booleanValue())
                        {
                            Log.info(DownloadFile.class, 
                                     "Download information has been previously upgraded");
                            oldQueueFile.close();
                            return;
                        }
                            
                        data = new DownloadRequestParams(oldInfo);
                        
                        //Insert the url into the list file
                        newInfoBuilder.append(data.getSource());
                        newInfoBuilder.append(DMConfig.LINE_SEP);
                        
                        //Creates the persistence file and writes the object information
                        newFileName = DMUtils.getPersistenceFileName(data.getSource());
                        newPersistenceFile = new File(newFileName);
                        individualDownloadInfoFile =
                            new RandomAccessFile(newPersistenceFile, RW_FLAG);
                        individualDownloadInfoFile.seek(0);
                        // ISO-8859-1 gives one byte per char, matching how readLine reads the file
                        // back.
                        individualDownloadInfoFile.write(data.unmarshalData().getBytes("ISO-8859-1"));
                        Log.info(DownloadListFile.class, 
                                 "Persistence Info location of "+ data.getSource() +
                                 " upgraded to " + newFileName);
                        individualDownloadInfoFile.close();
                        
                        //Mark the url as upgraded
                        queueFileContentBuilder.append(";IS_PERSISTENCE_FORMAT_UPGRADED=true");
                    }
                queueFileContentBuilder.append(DMConfig.LINE_SEP);
            }
            
            //Write the marked content into .DMQueue file
            try
            {
                // The file length is set to the builder's char count, which equals the byte count
                // under ISO-8859-1. A failure here is only logged, so the untagged entries would
                // be converted again on the next start.
                oldQueueFile.seek(0);
                // one byte a char, as readLine read them
                oldQueueFile.write(queueFileContentBuilder.toString().getBytes("ISO-8859-1"));
                oldQueueFile.setLength(queueFileContentBuilder.length());
                oldQueueFile.close();
            }
            catch (IOException ioe)
            {
                Log.info(DownloadListFile.class, "Error while adding upgraded field in the " +
                                    		  fileName + " File.");
            }
            
            // The new list file is overwritten entirely with the header, the folder line and the
            // converted sources, and it is truncated to exactly that length.
            newDownloadListFile = new RandomAccessFile(newListFile, RW_FLAG);
            newDownloadListFile.seek(0);
            newDownloadListFile.write(newInfoBuilder.toString().getBytes("ISO-8859-1"));
            newDownloadListFile.setLength(newInfoBuilder.length());
            newDownloadListFile.close();
            
            Log.info(DownloadListFile.class, "Persistence upgrade successfully completed.");
        }
        catch (Exception ex)
        {
            Log.info(DownloadListFile.class, "Persistence upgrade failed.");
            ex.printStackTrace();
            // Any failure during the upgrade is rethrown as a fatal INTERNAL_ERROR, which makes
            // the constructor fail.
            throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, ex);
        }
    }

	public int getDownloadListCount() 
	{
		// Counts the in-memory entries, including any loaded at startup that have no open
		// persistence handle.
		return fileContent.size();
	}
}
