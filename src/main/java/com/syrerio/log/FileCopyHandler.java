package com.syrerio.log;

import com.ibm.log.Filter;
import com.ibm.log.LogEvent;
import com.ibm.log.util.LogUtil;
import com.syrerio.log.util.Constants;
import com.syrerio.log.util.FFDCUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileCopyHandler extends FFDCTriggerHandler {
	private String filesToCopy = null;
	private String zipFileName = null;
	
	private static final String ZIP_EXTENSION = ".zip";
	// stands in for backslashes while the file list is tokenized
	private static final char BACKSLASH_STAND_IN = '\uFFFF';
	private static final int COPY_BUFF_SIZE = 2048;
	
	// property to add a date/time to files copied
	private String fileTimestampFormat = null;
	private SimpleDateFormat fileTimestampHelper = null;
	
	// used to get file system permissions
	static final String READ_PERM = "read";
	
	// -------------------------------------------------------------------------------
	// constructors
	public FileCopyHandler() {
		super();
	}
	
	public FileCopyHandler(String name) {
		super(name);
	}
	
	public FileCopyHandler(String name, Filter filter) {
		super(name, filter);
	}	
	
	// -------------------------------------------------------------------------------
	// INTERNAL METHODS
	
	// close the InputStream
	protected void closeInputStream(InputStream stream, String copyFile) {
		// close the inputsream
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException ioe2) {
				// not much we can do!
				LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_CANNOT_CLOSE", copyFile));
			}
		}
		
		return;
	}
	
	// close the OutputStream
	protected void closeOutputStream(OutputStream stream, String copyFile) {
		// close the outputstream
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException ioe2) {
				// not much we can do!
				LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_CANNOT_CLOSE", copyFile));
			}
		}
		
		return;
	}

	// copy files from some location to another
	final void copyFiles(LogEvent event) {
		// create File objects for the files we want to back up
		File [] copySrcFiles = getFileObjects(filesToCopy);

		// check that there is enough space for files to be copied
		long totalSrcSize = 0;
		// Only regular files count toward the space check. Null entries, missing paths and
		// directories add nothing here and are skipped again when copying.
		for (int i = 0; i < copySrcFiles.length; i++) {
			if  (copySrcFiles[i] != null && copySrcFiles[i].isFile()) {
				//add size onto total space requirements for copy
				totalSrcSize += copySrcFiles[i].length();
			}
		}
		
		// When isSpaceAvailable rejects the total, no directory is requested and nothing is
		// copied.
		if (isSpaceAvailable(totalSrcSize)) {	
			String dirPath = makeFFDCDir(event);
			// A configured zip name selects zip output. Only the last name component of the zip
			// name is joined to dirPath, so the zip stays inside the dated directory.
			if (zipFileName != null)
				copyToZip(copySrcFiles, dirPath + new File(zipFileName).getName());
			else
				copyToDir(copySrcFiles, dirPath);
		}
	}
	
	// copy the InputStream to an OutputStream
	protected void copyStream(InputStream copyFrom, String copyFromName, OutputStream copyTo, String copyToName) {
		// Either stream being null makes this a no-op. A read or write failure is logged once and
		// ends the loop, and bytes already written stay in the target.
		if ((copyFrom != null) && (copyTo != null)) {
			boolean reading = true;
			byte [] bArray = new byte[COPY_BUFF_SIZE];
			int bytesRead = 0;
			while (reading) {
				try {
					// Attempt to read from a file
					bytesRead = copyFrom.read(bArray);
					
					// If -1 was returned then EOF was reached
					if (bytesRead == -1) reading = false;
				}		
				catch (IOException ioe1) {
					// if an exception occurred during a read then something is wrong 
					reading = false;
					LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_READ", copyFromName, this.getName()));
				}
	
				if (reading) {
					try {
						// Write the data to the output stream
						copyTo.write(bArray, 0, bytesRead);
					}
					catch (IOException ioe) {
						// if an exception occurred during a write then there is probably no point in 
						// trying to copy anymore
						reading = false;
						LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_WRITE", this.getName(), copyToName));
					}
				}
			} //while-reading
		}
				
		return;
	}
	
	// copy the array of files to the directory specified
	protected void copyToDir(File [] copySrcFiles, String copyDestDir) throws SecurityException {
		if (copyDestDir != null && new File(copyDestDir).isDirectory()) {
			// Don't bother trying to make a copy if there are no files to copy
			if (validateFilesToCopy(copySrcFiles)) {
				// create the output files
				String timestamp = null;
				// One timestamp is taken per call, so every file in the batch gets the same
				// suffix. The suffix goes after the extension, as in app.log becoming
				// app.log.<formatted date>.
				if (fileTimestampHelper != null)
					timestamp = "." + fileTimestampHelper.format(new Date());
				
				for (int i = 0; i < copySrcFiles.length; i++) {
					if (copySrcFiles[i] != null && copySrcFiles[i].isFile()) {
						String outFileName = copySrcFiles[i].getName();
						// Add the timestamp if there is one
						if (timestamp != null)
							outFileName += timestamp;
						// Only the source's last name component is kept, so copies land flat in
						// copyDestDir.
						File copiedFile = new File(copyDestDir, outFileName);

						// Get the files we are going to be working with						
						BufferedInputStream in = null;
						BufferedOutputStream out = null;
						// failMsgNum records which open was in progress. A FileNotFoundException
						// from the source is then logged as a read failure, and one from the
						// target as a write failure.
						int failMsgNum = 0;
						try {
							failMsgNum = 1;
							in = new BufferedInputStream(new FileInputStream(copySrcFiles[i]));
							failMsgNum = 2;
							out = new BufferedOutputStream(new FileOutputStream(copiedFile));
							//do the copy
							copyStream(in, copySrcFiles[i].getName(), out, copiedFile.getName());
						}
						catch (FileNotFoundException ioe) {
							if (failMsgNum == 1) {
								// a read exception occurred
								LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_READ", copySrcFiles[i].getName(), this.getName()));
							}
							else {
								// a write exception occurred
								LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_WRITE", this.getName(), copiedFile.getName()));
							}																				
						}
						catch (IOException ioe) {
							LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_WRITE", this.getName(), copiedFile.getName()));
						}
						// close the streams
						finally {
							// Both close helpers skip null, so a stream that never opened is
							// passed over. Closing out flushes the buffered tail into the copy.
							closeInputStream(in, copySrcFiles[i].getName());
							closeOutputStream(out, copiedFile.getName());
						}
					} //isFile-if
				}//for
			} //validateFiles - if			
		}
		
		return;	
	}

	// copy the array of Files to a Zip file with the name specified
	protected void copyToZip(File [] copySrcFiles, String zipName) throws SecurityException {
		// Don't bother creating the zip if there are no files to zip up
		if (validateFilesToCopy(copySrcFiles)) {
			ZipOutputStream zos = null;
			
			// Add a timestamp to the zip filename (if required)
			if (fileTimestampHelper != null)
				zipName += "." + fileTimestampHelper.format(new Date());	
			
			// zipName already carries any timestamp, so the timestamp follows .zip, and the file
			// opened and the log messages use the same name.
			try {
				//create the output stream
				zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipName)));
			}
			catch (FileNotFoundException fnfe) {
				// Without the zip stream no entry can be written, so the whole copy is abandoned.
				LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_OPEN_ZIP", zipName));	
				return;						
			}
			
			for (int i = 0; i < copySrcFiles.length; i++) {
				if (copySrcFiles[i] != null && copySrcFiles[i].isFile()) {					
					// Get the file we are going to be working with						
					BufferedInputStream bis = null;
					// Entries are named by the source's last name component only. A second source
					// with the same name makes putNextEntry throw a ZipException, which is an
					// IOException, so it is logged as a write failure and the loop moves on.
					// ZipEntry throws IllegalArgumentException for an over-long name.
					try {
						// add an entry to the zip file
						zos.putNextEntry(new ZipEntry(copySrcFiles[i].getName()));
						
						// open a file input stream for the log file
						bis = new BufferedInputStream(new FileInputStream(copySrcFiles[i]));
						
						//copy the file into to the zip entry
						copyStream(bis, copySrcFiles[i].getName(), zos, zipName);
					}
					catch (FileNotFoundException fnfe) {
						LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_READ", copySrcFiles[i].getPath(), this.getName()));
					}
					catch (IllegalArgumentException iae) {
						LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_READ", copySrcFiles[i].getPath(), this.getName()));
					}
					catch (IOException ioe) {
						LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_WRITE", this.getName(), zipName));
					}
					finally {
						// Only the input is closed per entry. zos stays open for the next entry
						// and is closed once after the loop, which also writes the zip's central
						// directory.
						closeInputStream(bis, copySrcFiles[i].getName());
					}
				} //isFile-if
			}//for
			
			// close the zip file ouputstream
			closeOutputStream(zos, zipName);
		}
		
		return;
	} 
	
	static String copyright() {
        return "(C) Copyright IBM Corp. 2002.";
    }

	public Properties getConfig() {
		Properties config = super.getConfig();
		 if (filesToCopy != null)
			 config.put(Constants.CFG_COPY_FILES, filesToCopy);
		 if (zipFileName != null)
			 config.put(Constants.CFG_ZIP_FILE, zipFileName);
		 if (fileTimestampFormat != null)
		 	config.put(Constants.CFG_FILE_TIMESTAMP_FMT, fileTimestampFormat);
		 return config;
	}
	
	protected File [] getFileObjects(String filesToGet) {
		// A null list gives an empty array, so the total is zero and validateFilesToCopy returns
		// false before anything is written.
		if (filesToGet == null) return new File[0];
		
		// Need to support quoted strings here so a StreamTokenizer will be used
		List fileList = new ArrayList();
		// The tokenizer splits only on whitespace: every character from 0x21 up is a word
		// character and a double quote opens a quoted token. So a.log "my dir/b.log" gives two
		// File objects, and the second keeps its space. Backslashes are swapped out while
		// tokenizing, as the tokenizer reads them in quoted tokens as escapes.
		StreamTokenizer st = new StreamTokenizer(new StringReader(filesToGet.replace('\\', BACKSLASH_STAND_IN)));
		// turn off normal processing
		st.resetSyntax();
		// treat whitespace as white space
		st.whitespaceChars(0x0,0x20);
		// treat all other the ranges as word characters 
		st.wordChars(0x21, 0xFFFF);
		//set the quote character to treat the area between quotes as a single token
		st.quoteChar('\"');
		
		boolean eofReached = false;
		while (!eofReached) {
			try {
				// Each token, quoted or bare, becomes one File. An empty pair of quotes gives a
				// File with an empty name, which fails isFile later and is only logged.
				if (st.nextToken() == StreamTokenizer.TT_EOF)
					eofReached = true;
				else
					fileList.add(new File(st.sval.replace(BACKSLASH_STAND_IN, '\\')));
			}
			catch (IOException ioe) {
				//should never happen
			}
		}
		
		return (File[])(fileList.toArray(new File[0]));
	}

	// -------------------------------------------------------------------------------
	// ACCESSORS
	
	public String getFilesToCopy() {
		return filesToCopy;
	}
	
	public String getZipFileName() {
		return this.zipFileName;	
	}	

	/**
	 * Keys that are absent leave the current values untouched. setFilesToCopy may throw
	 * SecurityException from its permission check.
	 */
	public void setConfig(Properties p) {
		super.setConfig(p);
		
		String attrVal = p.getProperty(Constants.CFG_COPY_FILES);
	    if (attrVal != null) { setFilesToCopy(attrVal); }
	    
	    attrVal = p.getProperty(Constants.CFG_ZIP_FILE);
	    if (attrVal != null) { setZipFileName(attrVal); }
	    
	    attrVal = p.getProperty(Constants.CFG_FILE_TIMESTAMP_FMT);
	    if (attrVal != null) { setFileTimestampFormat(attrVal); }	    
		return;
	}

	public void setFileTimestampFormat(String format) {
		this.fileTimestampFormat = format;
		// The formatter is built once here and reused for every copy, and a null format turns
		// timestamps off. An invalid pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException.
		if (this.fileTimestampFormat == null)
			fileTimestampHelper = null;
		else 
			fileTimestampHelper = new SimpleDateFormat(this.fileTimestampFormat);
	}
	
	public void setFilesToCopy(String str) throws SecurityException {
		if (str != null) {
			// get security manager
	    	SecurityManager sm = System.getSecurityManager();
	    	// Under a security manager, every listed path needs read permission before the list is
	    	// stored. One refused path throws SecurityException and the previous list stays.
	    	if (sm != null) {
	    		// get files for filenames passed in and do security check
	    		File[] fileObjs = getFileObjects(str);
	    		for (int i = 0; i < fileObjs.length; i++) {
	    			if (fileObjs[i] != null) {
	    				sm.checkPermission(new FilePermission(fileObjs[i].getAbsolutePath(), READ_PERM));
	    			}
	    		}
	    	}
	    	this.filesToCopy = str;
    	}
		else {
	    	LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NULL_PARM", this.getClass().getName(), "setFilesToCopy"));
	    }		
	}
	
	public void setZipFileName(String zip) {
		if (zip != null) {
			// An empty name turns zip output off, so copyFiles copies into the directory instead.
			// Any other name gets .zip appended unless it already ends with it, case-sensitively:
			// logs becomes logs.zip and logs.ZIP becomes logs.ZIP.zip.
			if (zip.length() == 0)
		    	this.zipFileName = null;
			else {
				this.zipFileName = zip;
				if (!this.zipFileName.endsWith(ZIP_EXTENSION))
					this.zipFileName += ZIP_EXTENSION;
			}
		}
		else {
	    	LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NULL_PARM", this.getClass().getName(), "setZipFileName"));
	    }	
	}

	// Ensure that all the files in the array specified can be copied
	// if a filename is not valid generate an error log message
	protected boolean validateFilesToCopy(File [] filesToCopy) {
		// Becomes true once any entry is a regular file. Each non-null entry that is not a regular
		// file is logged as unreadable without stopping the others.
		boolean hasFiles = false;
		for (int i = 0; i < filesToCopy.length; i++) {
			if (filesToCopy[i] != null)	{
				if (!filesToCopy[i].isFile()) {
					LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_COPY_READ", filesToCopy[i].getPath(), this.getName()));
				}
				else {
					hasFiles = true;
				}
			}	
		}
		
		return hasFiles;	
	}
	
	// -------------------------------------------------------------------------------
	// PUBLIC METHODS
	
	/**
    * Copies the configured files when the given <code>LogEvent</code>
    * should trigger the action.
    */
    public void write(LogEvent e) throws Exception {
        // synchronize to prevent mulitple or partial file backup
        synchronized (deviceLock) {
            // make sure we're open
            if (! open) {
                open();
            }

			if (shouldActionOccur(e)) {
				// With a security manager, the copy runs privileged, so file access is checked
				// against this handler's own permissions rather than the caller's. Read permission
				// on each listed path was checked in setFilesToCopy.
				if (System.getSecurityManager() == null) {
					copyFiles(e);
				}
				else {				
					AccessController.doPrivileged(new PrivilegedAction() {
		        	public Object run() {
		        			copyFiles(e);
		        			return null;
		        	}});
				}
		}  // END shouldActionOccur(e)		   	
		}  // END synch
    }
}
