package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.queue.DownloadListFile;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.Base64;

/**
 * This class manages the file that is being downloaded; it holds the
 * DownloadFileInfo object that keeps information about which blocks of the file
 * were already downloaded and which still need to be downloaded.
 */
public class DownloadFile {
	
	private String fileName;

	private RandomAccessFile randomAccessFile;

	private DownloadFileInfo downloadInfo;

	/**
	 * Derived by computeBlocksInfo from dataSize and flushSize; for example dataSize 10 and
	 * flushSize 4 give totalBlocks 3 and lastBlockFlushSize 2.
	 */
	private long dataSize, flushSize, lastBlockFlushSize, totalBlocks;

	/**
	 * We assume here that the download starts from position 0.
	 */
	private long alreadyDownloadedBytes = 0;

	/**
	 * Counts only bytes written through write() in this session, while alreadyDownloadedBytes also
	 * includes blocks restored from the blocks table.
	 */
	private long downloadedBytesSinceResume = 0;
	
	private DownloadRequestParams downloadRequestParams = null;

	private DownloadListFile downloadListFile = null;
	
	/**
	 * flushSize is the block size for every offset calculation and is read from the request
	 * parameters once.
	 */
	public DownloadFile(String fileName, DownloadRequestParams downloadRequestParams) {
		this.fileName = fileName;
		this.downloadRequestParams = downloadRequestParams;
		this.flushSize = downloadRequestParams.getFlushSize();
	}
	
	public void setDownloadListFile(DownloadListFile downloadListFile) {
		this.downloadListFile = downloadListFile;
	}

	/**
	 * Opens an existing target file and restores its blocks table.
	 * 
	 * Special logic has been added for downloads with the .dlm extent option.
	 * In this case the real final name doesn't have the .dlm extent, so we should
	 * check if the real target file exists first, in order to prevent starting
	 * a download for file that is already downloaded.
	 */
	public void locateTargetFile(long dataSize) throws DMException {
		Log.info(this, "locate the file: " + fileName + " verify its size: " + dataSize);
		this.dataSize = dataSize;
		File f = new File(fileName);
		
		// Must run before DownloadFileInfo is built below, because that constructor receives
		// totalBlocks - 1.
		computeBlocksInfo();
		if (!f.exists()) {
			// For "x.dlm" the finished file is "x"; if only that exists, code 6 (already finished)
			// is thrown instead of code 3.
			int DLMIndex = fileName.lastIndexOf(DMConfig.INTERMIDIATE_FILE_SUFFIX);
			String realTargetFileName = DLMIndex > -1 ? fileName.substring(0, DLMIndex) : fileName;
			File realTargetFileLocation = new File(realTargetFileName);
			if(!realTargetFileLocation.exists()) {
				Log.info(this, "target file not found: " + fileName);
				throw new DMException(DMCodes.DOWNLOAD_FILE_CORRUPTED, DMCodes.TYPE_ERROR,
						"target file not found: " + fileName);
			} else {
				Log.info(this, "download was already finished: " + realTargetFileName);
				throw new DMException(DMCodes.TARGET_FILE_ALREADY_EXIST, DMCodes.TYPE_WARNING,
						"download was already finished: " + realTargetFileName);
			}
		} else if (f.length() < dataSize) {
			// A longer file is expected, because the blocks table may be stored after the first
			// dataSize bytes.
			Log.info(this, "  The file size is: " + f.length());
			// The real size of the target file is less then the 
			// dataSize from the source
			throw new DMException(DMCodes.DOWNLOAD_FILE_CORRUPTED, DMCodes.TYPE_ERROR,
					"file size mismatch, file is corrupted");
		}
		try {
			randomAccessFile = new RandomAccessFile(f, "rw");
		} catch (FileNotFoundException x) {
			throw new DMException(DMCodes.DOWNLOAD_FILE_LOCKED, DMCodes.TYPE_ERROR, x);
		}
		
		/* 
		 * We read the metadata from the download list file
		 * or from the end of the target file
		 */
		try {
			// IOExceptions here become code 15; parse errors (DMException) close the file before
			// being rethrown.
			String tmp = this.downloadRequestParams.getBlocksTableMetadata();
			downloadInfo = new DownloadFileInfo(totalBlocks - 1, flushSize);
			// Metadata in the download list file takes priority, an empty table included; the tail
			// of the target file is read only when it is null, or empty with a tail to read.
			if (tmp != null && (!"".equals(tmp) || f.length() == dataSize)) {
				downloadInfo.fromByteArray(this.downloadRequestParams.getBlocksTableMetadata());
				Log.info(this, "read DataInfo from download list file : " + downloadInfo);
			} else {
				// The tail after dataSize is read whole; a file of exactly dataSize gives an empty
				// buffer, which fails the header check in fromByteArray.
				randomAccessFile.seek(dataSize);
				byte[] buf = new byte[(int) (f.length() - dataSize)];
				int bytesRead = randomAccessFile.read(buf);
				Log.info(this, "read " + bytesRead + " bytes ");
				downloadInfo.fromByteArray(buf);
				Log.info(this, "read DataInfo from target file : " + downloadInfo);
			}
		} catch (IOException e) {
			throw new DMException(DMCodes.DOWNLOAD_GENERAL_IO_ERROR, DMCodes.TYPE_ERROR, e);
		} catch (DMException e) {
			close();
			 throw e;
		}
		// Each recorded block counts as a full flushSize bytes.
		alreadyDownloadedBytes = downloadInfo.getPreviusllyDownloadedBytes();
		Log.info(this, "Already downloaded bytes:  " + alreadyDownloadedBytes);
		Log.info(this, "locateTargetFile:  " + fileName);
	}
	
	/**
	 * Creates the target file and allocates it with the given size.
	 * 
	 * @return true if a file was allocated with the given size
	 */
	public boolean createTargetFileIntruptable(SingleDownload parent, long dataSize, boolean delOnExit)
			throws DMException {
		Log.info(this, "createTargetFile: " + fileName + " with size: " + dataSize);
		this.dataSize = dataSize;
		boolean isFileAllocated = false;
		File f = new File(fileName);
		computeBlocksInfo();
		// An existing file is deleted only if overwriting is allowed; otherwise code 6 is thrown.
		if (f.exists()) {
			if (downloadRequestParams.canBeOverWritten()) {
				f.delete();
				Log.info(this, "Existing file, " + fileName + " deleted");
			} else {
				Log.info(this, "createTargetFile: already exist: " + fileName);
				throw new DMException(DMCodes.TARGET_FILE_ALREADY_EXIST, DMCodes.TYPE_WARNING,
						"createTargetFile: already exist: " + fileName);	
			}
		}
		// The finished name without ".dlm" is checked too, so a new partial download does not sit
		// beside a finished copy.
		int DLMIndex = fileName.lastIndexOf(DMConfig.INTERMIDIATE_FILE_SUFFIX);
		if (DLMIndex > -1) {
			String prevDownName = fileName.substring(0, DLMIndex);
			Log.info(this, "createTargetFile:  prevDownName: " + prevDownName);
			File prevDownFile = new File(prevDownName);
			if (prevDownFile.exists()) {
				if (downloadRequestParams.canBeOverWritten()) {
					prevDownFile.delete();
					Log.info(this, "Existing file, " + prevDownName + " deleted");

				} else {
					Log.info(this, "createTargetFile:  already exist: " + prevDownName);
					throw new DMException(DMCodes.TARGET_FILE_ALREADY_EXIST, DMCodes.TYPE_WARNING,
							"createTargetFile:  already exist: " + prevDownName);	
				}
			}
		}
		
		// Registered after the existence checks, so a file that was kept is not deleted at exit.
		if (delOnExit) {
			f.deleteOnExit();
		}
		try {
			File parentDirFile = f.getParentFile();

			// create the directory if it doesn't exist in the first place
			if (parentDirFile != null)
				parentDirFile.mkdirs();

			// If createNewFile returns false the file still exists (for example the delete above
			// failed), and code 6 is thrown.
			if (f.createNewFile()) {
				isFileAllocated = true;
				randomAccessFile = new RandomAccessFile(f, "rw");
				// With a parent, the file grows one flushSize step at a time and cancellation is
				// checked between steps; dataSize 10 and flushSize 4 give lengths 4, 8, 10.
				if (parent != null) {
					long currentsize = randomAccessFile.length();
					// grow one flush block at a time so that a cancel request can interrupt the allocation
					while (currentsize < dataSize && !parent.cancelRequested()) {
						currentsize += flushSize;
						if (currentsize > dataSize) {
							currentsize = dataSize;
						}
						randomAccessFile.setLength(currentsize);
					}
					// The empty blocks table is recorded only when allocation finished, and this
					// needs setDownloadListFile to have been called; on cancel downloadInfo stays
					// unset and true is still returned.
					if (!parent.cancelRequested()) {
						downloadInfo = new DownloadFileInfo(totalBlocks - 1,
														flushSize);
						downloadRequestParams.setBlocksTableMetadata(downloadInfo
								.toByteArray());
						downloadListFile.updateFileContent();
					} else {
						Log
								.info(this,
										"!!!!!!!!!! file creation was interrupted. exiting.");
					}
				}
				else {
	    				// Without a parent the file is sized in one call and no blocks table is
	    				// created here.
	    				randomAccessFile.setLength(dataSize);
				}
				
			} else {
				Log.info(this, "createTargetFile:  already exist: " + fileName);
				throw new DMException(
						DMCodes.TARGET_FILE_ALREADY_EXIST,
						DMCodes.TYPE_WARNING,
						"createTargetFile:  already exist: " + fileName);
			}
		} catch (IOException x) {
			if (DMConfig.IS_IN_DEBUG_MODE) {
				Log.info(this, "FAILED TO CREATE THE TARGET FILE: " + x);
				x.printStackTrace();
			}
			String eMsg=null; 
			int DMExceptionCode=DMCodes.DOWNLOAD_GENERAL_IO_ERROR;
			// The message text decides the code: out of disk space closes and deletes the partial
			// file and gives 4, "Permission denied" gives 5, anything else gives 15.
			if((eMsg = x.getMessage()).indexOf("There is not enough space on the disk") != -1) {
				close();
				isFileAllocated=false;
				File fileToBeDeleted=new File(fileName);
				boolean success=fileToBeDeleted.delete();
				if(success) {
					Log.info(this, "Deleted the file : "+fileName);
				}else {
					Log.info(this, "Could not delete file : "+fileName);
				}
				DMExceptionCode=DMCodes.DOWNLOAD_DISK_FULL;
			}else if(eMsg.indexOf("Permission denied") != -1) {
				DMExceptionCode=DMCodes.DOWNLOAD_INVALID_TARGET;
			}
			throw new DMException(DMExceptionCode, DMCodes.TYPE_ERROR, x);
		}
		// A newly created file always starts with nothing downloaded.
		alreadyDownloadedBytes = 0;
		Log.info(this, "!!!!!!!!!! createTargetFile:  " + fileName + " isFileAllocated=" + isFileAllocated);

		return isFileAllocated;
	}
	
	public boolean createTargetFile(long dataSize, boolean delOnExit) throws DMException {
		return createTargetFileIntruptable(null, dataSize, delOnExit);
	}

	private void computeBlocksInfo() {
		// The division rounds up; 10/4 gives 3 blocks with a last block of 10 - 2*4 = 2, and 8/4
		// gives 2 blocks with a last block of 4.
		totalBlocks = (dataSize + flushSize - 1) / flushSize;
		// size of the last (possibly partial) block
		lastBlockFlushSize = dataSize - (totalBlocks - 1) * flushSize;
		Log.info(this, "  The totalBlocks is: " + totalBlocks);
		Log.info(this, "  The lastFlushSize is: " + lastBlockFlushSize);
	}

	/**
	 * Synchronized so that the seek/write pairs of concurrent callers don't interleave;
	 * bytesInBlock is flushSize except for the last block.
	 */
	public synchronized void write(long blockIndex, byte buf[], int bytesInBlock) throws DMException {
		try {
			randomAccessFile.seek(blockIndex * flushSize);
			randomAccessFile.write(buf, 0, bytesInBlock);
			downloadInfo.markDownloadedBlock(blockIndex);
			randomAccessFile.seek(dataSize);
	
			/* 
			 * We write the metadata into the download list file with each block that 
			 * was downloaded. This way the DownloadListFile object will be able
			 * to restore the correct DownloadFileInfo object if the download manager must
			 * be restarted
			 */
			String blocksTableMetadata = downloadInfo.toByteArray();
			this.downloadRequestParams.setBlocksTableMetadata(blocksTableMetadata);
			this.downloadListFile.updateFileContent();
	
			alreadyDownloadedBytes += bytesInBlock;
			downloadedBytesSinceResume += bytesInBlock;
		} catch(IOException x) {
			throw new DMException(DMCodes.DOWNLOAD_FILE_CORRUPTED, DMCodes.TYPE_ERROR, x);
		}
	}

	public void close() throws DMException {
		// Does nothing when the file was never opened.
		if (randomAccessFile == null) {
			return;
		}
		try {
			randomAccessFile.close();
		} catch (IOException x) {
			throw new DMException(DMCodes.DOWNLOAD_GENERAL_IO_ERROR, DMCodes.TYPE_ERROR, x);
		}
	}
	
	public void rename(String fromFile) throws DMException {
		File sourceFile = new File(fileName);
		File targetFile = null;

		// fromFile must contain ".dlm", otherwise substring(0, -1) throws
		// StringIndexOutOfBoundsException; the source is always fileName.
		int pos = fromFile.lastIndexOf(DMConfig.INTERMIDIATE_FILE_SUFFIX);
		String targetFileName = fromFile.substring(0, pos);
		targetFile = new File(targetFileName);
		
		Log.info(this, "Remove file extention, [sourceFileName=" + fileName + ";targetFileName=" + targetFileName);
		// An existing target is never overwritten; code 8 is thrown instead.
		if (targetFile.exists())
			throw new DMException(DMCodes.RENAME_FILE_FAIL_FILE_EXISTS, DMCodes.TYPE_INFO, "File exists");

		boolean bRenameSuccess = false;
		try {
			bRenameSuccess = sourceFile.renameTo(targetFile);
		} catch (Exception ex) {
			throw new DMException(DMCodes.RENAME_FILE_FAIL, DMCodes.TYPE_INFO, ex);
		}
		
		if (!bRenameSuccess)
			throw new DMException(DMCodes.RENAME_FILE_FAIL, DMCodes.TYPE_INFO,
					"rename file failed");
	}
	
	public void removeBlocksTable() throws DMException {
		try {
			// Truncating to dataSize drops any blocks table stored after the data; the file must
			// be open.
			randomAccessFile.setLength(dataSize);
		} catch (IOException sx) {
			throw new DMException(DMCodes.DOWNLOAD_FILE_CORRUPTED, DMCodes.TYPE_ERROR, sx);
		}
	}
	
	public DownloadFileInfo getDownloadInfo() {
		return downloadInfo;
	}

	public long getLastBlockFlushSize() {
		return lastBlockFlushSize;
	}
	
	/**
	 * Returns number of blocks.
	 * 
	 */
	public long getTotalBlocks() {
		return totalBlocks;
	}

	/**
	 * 
	 * Returns the start offset of the block number.
	 */
	public long blockBeginingOffset(long blockNumber) {
		return blockNumber * flushSize;
	}
	
	/**
	 * 
	 * Returns the end offset of the block number.
	 */
	public long blockEndingOffset(long blockNumber) {
		// The offset is inclusive; with dataSize 10 and flushSize 4, block 0 ends at 3 and the
		// last block (2) ends at 2*4 + 2 - 1 = 9.
		long offset = 0;
		if (blockNumber < totalBlocks - 1)
			offset = blockNumber * flushSize + flushSize - 1;
		else
			offset = blockNumber * flushSize + lastBlockFlushSize - 1;
		return offset;
	}
	
	/**
	 * After the file was downloaded we must verify its length and compare it
	 * with the length of the source file.
	 */
	public void verifyDownloadedFileLength() throws DMException {
		File someFile = new File(fileName);
		long allocatedFileLength = someFile.length();
		// The length must match exactly, so any blocks table after the data must be removed first.
		if (allocatedFileLength != dataSize) {
			Log.info(this, "Allocated file length: " + allocatedFileLength + " source length: " + dataSize);
			throw new DMException(DMCodes.FINAL_FILESIZE_MISMATCH, DMCodes.TYPE_FATAL,
					"Wrong file length");
		}
		Log.info(this, "Allocated file length: " + allocatedFileLength + " source length: " + dataSize);
	}
	
	public String verifyMD5(String md5) throws DMException {
        
        // Returns the Base64 MD5 of the whole file, or "" when MD5 or the encoder is unavailable.
        MessageDigest md=null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        	Log.info(this, "The MD5 java feature not found. " + e);
            return "";
        }
        File mfile=new File(fileName);
        FileInputStream fis=null;
        try {
            fis=new FileInputStream(mfile);
        }catch(FileNotFoundException e) {
        	throw new DMException(DMCodes.CANNOT_CHECK_INTEGRITY, DMCodes.TYPE_FATAL, e);
        }
        md.reset();
        DigestInputStream dis=new DigestInputStream(fis, md);
        int BUFFER_SIZE=4096;
        byte buf[]=new byte[BUFFER_SIZE];
        // The buffer contents are ignored; reading only feeds the digest.
        for(;;) {
        	try {
        		int num=dis.read(buf, 0, BUFFER_SIZE);
        		if(num < 0)
        			break;
        	}catch(IOException e) {
        		try {
        			dis.close();
        		}catch(IOException x) {
        		}
        		throw new DMException(DMCodes.CANNOT_CHECK_INTEGRITY, DMCodes.TYPE_FATAL, e);
        	}
        }
        try {
        	dis.close();
        }catch(IOException e) {
        	throw new DMException(DMCodes.CANNOT_CHECK_INTEGRITY, DMCodes.TYPE_FATAL, e);
        }
        byte[] MD5Digest= md.digest();
        String base64Checksum="";
        try {
            Base64.Encoder encoder = Base64.getEncoder();
            base64Checksum =encoder.encodeToString(MD5Digest);
        }catch (Throwable e) {
        	Log.info(this, "Couldn't use BASE64Encoder! MD5 check will fail.");
        }
        
        return base64Checksum;
    }

	/**
	 * @return Returns the alreadyDownloadedBytes.
	 */
	public long getAlreadyDownloadedBytes() {
		return alreadyDownloadedBytes;
	}

	/**
	 * @return Returns the downloadedBytesSinceResume.
	 */
	public long getDownloadedBytesSinceResume() {
		return downloadedBytesSinceResume;
	}
	
	protected static final String[] zeros = { "", // 0
			"0", // 1
			"00", // 2
			"000", // 3
			"0000", // 4
			"00000", // 5
			"000000", // 6
			"0000000", // 7
			"00000000", // 8
			"000000000", // 9	
			"0000000000", // 10
			"00000000000", // 11
			"000000000000", // 12
			"0000000000000", // 13
			"00000000000000", // 14
			"00000000000000", // 15
			"00000000000000" }; // 16
	
	public boolean firstBlockWasDownloaded() {
		// Returns false while no block has been recorded yet.
		return downloadInfo.firstBlockWasDownloaded();
	}
}
