package com.syrerio.log;

import com.ibm.log.FileHandler;
import com.ibm.log.Formatter;
import com.ibm.log.LogEventFormatter;
import com.ibm.log.MemoryHandler;
import com.ibm.log.PDXMLFormatter;
import com.ibm.log.util.CircularEventQueue;
import com.ibm.log.util.LogUtil;
import com.syrerio.log.util.Constants;
import com.syrerio.log.util.FFDCUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 *MemoryHandler implementation that provides a way to dynamically
 *dump the content of the MemoryHandler to a <code>FileHandler</code>.
 *The file can be written by calling a method on this class
 *or by setting a property on this class. See the configuration
 *property definitions below for more specifics on how it works.
 *
 *<b>Configuration Property Definitions:</b>
 *<table width="100%" border="1" cellspacing="0" cellpadding="3">
 *<thead><td>Property</td><td>Legal Values</td><td>Definition</td></thead>
 *<tbody>
 *<tr><td><code>com.ibm.log.<i>handlerName</i>.snapFile</code></td><td>any writable filename</td>
 *<td>*Optional* Name of file to snap <code>LogEvent</code>s to.</td>
 *</tr>
 *<tr><td><code>com.ibm.log.<i>handlerName</i>.userSnapDir</code></td><td>any writable directory name</td>
 *<td>*Optional* Name of directory to snap <code>LogEvent</code>s to.</td>
 *</tr>
 *<tr><td><code>com.ibm.log.<i>handlerName</i>.isSync</code></td><td><code>true</code> or <code>false</code></td>
 *<td>*Optional* Indicates whether <code>LogEvent</code>s should be written asynchronously or synchronously. Defaults to false.</td>
 *</tr>
 *<tr><td><code>com.ibm.log.<i>handlerName</i>.formatter</code></td><td>See {@link <a href="LogNode.html#setFormatter(java.lang.String)">LogNode</a>}
 *for details.</td><td>See {@link <a href="MemoryHandler.html">MemoryHandler</a>} for
 *details.</td>
 *</tr>
 *</table>
 *@see Formatter
 */
public class SnapMemoryHandler
    extends MemoryHandler
{

    /**
     * Indicates whether snapshots are written on the caller's thread
     * instead of a new thread.
     * Default is false.
     */
    private boolean sync = false;
    /**
     * The default name of the snap file. Default is "jlogSnap.log".
     */
    private String snapFile = "jlogSnap.log";
    /**
     * Used for creating the snap files in {@link #snapToFile(java.lang.String)}.
     * Should always be the same as {@link #snapFile} minus any extension,
     * such as "<code>.log</code>".
     */
    private String snapFileBase = "jlogSnap";
    /**
     * Used for creating the snap files in {@link #snapToFile(java.lang.String)}.
     * Should always be the same as {@link #snapFile}'s extension,
     * such as "<code>.log</code>".
     */
    private String snapFileExt  = ".log";
    /**
     * Passed to each Snapper. A null value leaves the FileHandler's own encoding in place.
     */
    private String snapFileEncoding = "UTF8";
    /**
     * Holds the directory of the last method snap
     * (from <code>snapToFile</code>). Default is null.
     */
    private String lastFileDir = null;
    /**
     * Counter for <code>snapToFile</code> snaps done.
     */
    private int methodSnaps = 0;
    
    /**
     * The directory files are placed that are snaped when
     * {@link #setDumpEvents(boolean)} is called. Default is null.
     */
    private String userSnapDir = null;
    /**
     * The default name of the user snap files. Default is "userSnap.log"
     */
    private String userSnapFile = "userSnap.log";
    /**
     * Used for creating the user snap files when
     * {@link #setDumpEvents(boolean)} is called. Should always be the same
     * as {@link #userSnapFile} minus any extension, such as
     * "<code>.log</code>".
     */
    private String userFileBase = "userSnap";
    /**
     * Used for creating the user snap files when {@link #setDumpEvents(boolean)}
     * is called. Should always be the same as
     * {@link #userSnapFile}'s extension, such as "<code>.log</code>".
     */
    private String userFileExt = ".log";
    private String lastDate = null;
    /**
     * Counter for user snaps done.
     */
    private int userSnaps = 0;
    /**
     * Formatter used to build the dated user snap directory name.
     */
    private transient Formatter datehelper = null;

    private static final char DOT_CHAR = '.';
    
    /**
     * Constructor that takes no parameters and relies on
     * <code>setConfig</code> for setting the properties described above.
     */
    public SnapMemoryHandler() { super(); }

    /**
     * Constructor that takes the name of this handler.
     *
     * @param name used for this handler.
     */
    public SnapMemoryHandler(String name) {
        super(name);
    }

    /**
     * Handle the destruction of this handler.
     * Set the Handler open flags to false.
     */
    public void close() {
        // Only the open flag is cleared. snapToFile and setDumpEvents do not test it, so queued
        // events can still be snapped.
        synchronized (deviceLock) {
            open = false;
        }
    }

    static String copyright() {
        return "(C) Copyright IBM Corp. 2002.";
    }
    
    /**
     * Returns the configuration properties relevant to this Handler.
     * <br>
     * <br>Format:
     * <br>snapFile=[string]
     * <br>userSnapDir=[string]
     * <br>userSnapFile=[string]
     * <br>isSync=[true|false]
     * <br>See the {@link MemoryHandler MemoryHandler} class documentation
     * for additional configuration property information.
     */
    public Properties getConfig() {
        final Properties p = super.getConfig();
        // isSync is always exported, while the file names and directory are exported only when
        // set.
        p.put(Constants.CFG_IS_SYNC, new Boolean(isSynchronous()).toString());
        if (snapFile != null) p.put(Constants.CFG_SNAP_FILE, snapFile);
        if (userSnapDir != null) p.put(Constants.CFG_USER_DIR, userSnapDir);
        if (userSnapFile != null) p.put(Constants.CFG_USER_FILE, userSnapFile);
        return p;
    }

    /**
     * Get the date of the given time in millis, formatted as "yyyy.MM.dd".
     *
     * @param aMillis
     */
    protected final String getFFDCDate(long aMillis) 
    {
        // The formatter is built lazily because the field is transient and is null again after
        // deserialization.
        if (datehelper == null) 
        { 
            datehelper = new Formatter();
            datehelper.setDateFormat(Constants.FFDC_DATE_DIR_FORMAT);
        }
        // The result is a four-digit year, two-digit month and two-digit day joined by dots, which
        // is the name of the dated user snap subdirectory.
        return datehelper.getDate(aMillis); 
    }

    /**
     * Returns the <code>LogEventFormatter</code> of this handler, setting
     * a <code>PDXMLFormatter</code> if none is set.
     * 
     */
    public LogEventFormatter getFormatter() {
        LogEventFormatter f = super.getFormatter();
        // Only the first call without a formatter installs a PDXMLFormatter. Later calls return
        // that same instance, which each Snapper also hands to its FileHandler.
        if (f == null) {
            // default
            f = new PDXMLFormatter();
            setFormatter(f);
        }
        return f;
    }

    /**
     * Returns the name of the snap file.
     */
    public String getSnapFile() {
        return this.snapFile;
    }

    /**
     * Returns the snap file encoding format.
     */
    public String getSnapFileEncoding() {
        return this.snapFileEncoding;
    }

    /**
     * Returns the name of the user snap directory.
     */
    public String getUserSnapDir() {
        return this.userSnapDir;
    }

    /**
     * Returns the name of the user snap file followed by
     * the File extension.
     */
    public String getUserSnapFile() {
        return this.userSnapFile;
    }

    /**
     * Indicates whether this <code>SnapMemoryHandler</code> writes
     * snapshots on the caller's thread.
     * @return true if snapshots are written on the caller's thread, false
     * if each snapshot is written on a new thread.
     */
    public boolean isSynchronous() {
        return this.sync;
    }

    /**
     * Utility method to find the max file number for the files found in the
     * given directory whose names start with "aPrefix" and end with
     * "aSuffix". The number is the part of the name between the prefix and
     * the suffix.
     *
     * @param aParentDir    name of directory to look in
     * @param aPrefix       prefix to look for in file names
     * @param aSuffix       suffix to look for in file names
     *
     * @return the found max value, or 0 if none.
     */
    public int lookForFileNumber(final String aParentDir, final String aPrefix,
                                 final String aSuffix) 
    {
        // The result is the largest number found, or 0 when there is none. With prefix userSnap
        // and suffix .log, the names userSnap3.log and userSnap12.log give 12, while userSnapX.log
        // counts as 0. A null suffix matches any ending, and the number then runs to the end of
        // the name.
        if (aParentDir == null || aPrefix == null) return 0;
        final File dirObj = new File(aParentDir);
        if (! dirObj.isDirectory()) return 0;
        String name = null;
        int maxFileNum=0;
        int pLength = aPrefix.length();                         // prefix len
        int sLength = (aSuffix == null) ? 0 : aSuffix.length(); // suffix length
        String [] names = dirObj.list();
        // list() returns null when the directory cannot be read, which is treated like an empty
        // directory.
        if (names == null) return 0;
        for (int i=0; i<names.length; i++) 
        {
            name = names[i];
            int nameLength = name.length();
            if (! name.startsWith(aPrefix) ) continue;
            if (aSuffix != null && !name.endsWith(aSuffix))
                continue;
          
            // The name must be longer than prefix plus suffix, or there is no number between them.
            // This also keeps substring's end index from falling before its start when prefix and
            // suffix overlap, as with prefix a.log, suffix .log and name a.log.
            if (nameLength > (pLength + sLength))       // check for bad len...
            {
                String numStr = null;
                int numValue = 0;
                try 
                {
                    numStr = name.substring(pLength, (nameLength - sLength));
                    numValue = Integer.parseInt(numStr);
                }
                catch (Exception e) { numValue = 0; }
                if (numValue > maxFileNum ) maxFileNum = numValue;
            }
        }
        return maxFileNum;

    }

	/**
     * <br><br> (see {@link MemoryHandler MemoryHandler} class
                 documentation for more details)
	 *  Reconfigures this Handler using Property values provided.
	 *  <br>Format:
	 *  <br><code>snapFile=[string]</code>
	 *  <br><code>snapFileEncoding=[*valid encoding*]</code>
	 *  <br><code>userSnapDir=[string]</code>
	 *  <br><code>userSnapFile=[string]</code>
     *  <br><code>isSync=[true|false]</code>		
	 */
    public void setConfig(Properties p) {
        super.setConfig(p);
        String s = p.getProperty(Constants.CFG_IS_SYNC);
	    // new Boolean(String) is true only for "true" ignoring case, so any other value sets
	    // synchronous mode off.
	    if (s != null) setSynchronous(new Boolean(s));

        s = p.getProperty(Constants.CFG_SNAP_FILE);
        if (s != null) setSnapFile(s);

        s = p.getProperty(Constants.CFG_SNAP_FILE_ENCODING);
        if (s != null) setSnapFileEncoding(s);

        s = p.getProperty(Constants.CFG_USER_DIR);
        if (s != null) setUserSnapDir(s);

        s = p.getProperty(Constants.CFG_USER_FILE);
        if (s != null) setUserSnapFile(s);

    }

    /**
     * If true, dump this SnapMemoryHandler's queued events to a new
     * numbered user snap file in a dated subdirectory of
     * {@link #userSnapDir}.
     *
     * @param doSnap if <code>true</code>, dumps the contents of this 
     * <code>SnapMemoryHandler</code>'s queued <code>LogEvents</code>, and
     * if false does nothing.
     */
    public synchronized void setDumpEvents(boolean doSnap) {
        
        // User snaps go into userSnapDir plus a yyyy.MM.dd subdirectory. The file number is one
        // more than the highest already there, so with userSnap1.log and userSnap2.log present the
        // next file is userSnap3.log, and an empty or missing directory gives userSnap1.log.
        // Without a userSnapDir, as in snapToFile, an error is logged and nothing is written.
        if (doSnap && userSnapDir == null) {
            LogUtil.errorMsg( FFDCUtil.getLogMsg("ERR_NO_SNAPDIR",this.getName()) );
        } else if (doSnap) {
            // get the date of this snap
            final long millis = System.currentTimeMillis();
            final String todaysDateStr = getFFDCDate(millis);
            // add the date to the parent dir
            final String workingDir = (userSnapDir+File.separator+todaysDateStr);
            int baseNum = lookForFileNumber(workingDir, this.userFileBase, 
                                            this.userFileExt)+1;
            // last # in use or 0...
            String tmp = this.userFileBase+baseNum;
            // A null extension, from a name without a dot, leaves the number at the end, as in
            // userSnap3.
            if (userFileExt != null) tmp += this.userFileExt;
            final String userFilePath = tmp;

            // With a security manager, the snapshot runs privileged so the write is checked
            // against this handler's permissions. userSnapDir itself was checked by
            // setUserSnapDir.
            if (System.getSecurityManager() == null) {
                takeSnapShot(workingDir, userFilePath);
            } else {    
                AccessController
                    .doPrivileged(new PrivilegedAction() {
                            public Object run() {
                                takeSnapShot(workingDir, userFilePath);
                                return null;
                            }
                        });
            }
            // The counters advance as soon as the snapshot is started, even when it runs on its
            // own thread and has not finished.
            userSnaps++;
            lastDate = todaysDateStr;
        }
    }
    
    /**
     * Sets the name of the snap file to use.
     * If null, logs an error. Should be something
     * like "mySnap.log". Strips out any directory path information before
     * setting the filename.
     * @param snapFileName the snap filename
     */
    public void setSnapFile(String snapFileName) {
        if (snapFileName != null) {
            // Only the last path component is kept, and the split uses the last dot.
            // /tmp/mySnap.log becomes mySnap.log, with base mySnap and extension .log, and a.b.log
            // gives base a.b. A name without a dot gets a null extension.
            this.snapFile = (new File(snapFileName)).getName();
            // separate out the extension from the file name
            int dotIndex = this.snapFile.lastIndexOf(SnapMemoryHandler.DOT_CHAR);
            if (dotIndex == -1) {
                this.snapFileBase = this.snapFile;
                this.snapFileExt = null;
            }
            else {
                this.snapFileBase = this.snapFile.substring(0, dotIndex);
                this.snapFileExt  = this.snapFile.substring(dotIndex);
            }
        } else {
            LogUtil.errorMsg(FFDCUtil.getLogMsg(
                                            "ERR_NULL_PARM",
                                            this.getClass().getName(), "setSnapFile") );
        }
    }

    /**
     * Sets the encoding used for snap files.
     *
     */
    public void setSnapFileEncoding(String aValidFileEncoding) {
        this.snapFileEncoding = aValidFileEncoding;
    }

    /**
     * Sets whether snapshots are written on the caller's thread or on
     * a new thread.
     * @param aBool true if this handler should write snap data synchronously
     * (false by default)
     */
    public void setSynchronous(boolean aBool) {
        this.sync = aBool;
    }


    /**
     * Sets the User default snapdir - ie: the snap location for user snaps
     * if a userSnap is dumped.
     * @param s arg is the new userSnap location
     * @throws SecurityException if this call doesn't have permission to 
     * use this directory, as checked by
     * {@link FFDCUtil#checkFilePermissions(java.lang.String)}.
     */
    public void setUserSnapDir(String s) throws SecurityException {
        if (s != null) {
		    // checkFilePermissions throws SecurityException before the field changes, so a refused
		    // directory never replaces the previous one.
		    FFDCUtil.checkFilePermissions(s);
		    this.userSnapDir = s;
		} else {
		    LogUtil.errorMsg( FFDCUtil.getLogMsg(
			                                 "ERR_NULL_PARM",
			                                 this.getClass().getName(), "setUserSnapDir") ); 
	    }
    }

    /**
     * Sets the name of the user snapfile to use.
     * If null, logs an error. Should be something like 
     * "myUserSnap.log". Strips out any directory path information before
     * setting the filename.
     * @param aFilename the user snap filename
     */
    public void setUserSnapFile(String aFilename) {
        if (aFilename != null) {
            // The same split applies as in setSnapFile. myUserSnap.log gives base myUserSnap and
            // extension .log, and a name without a dot gets a null extension.
            this.userSnapFile = (new File(aFilename)).getName();
            // separate out the extension from the file name (userSnapfile)
            int dotIndex = this.userSnapFile.lastIndexOf(SnapMemoryHandler.DOT_CHAR);
            // no '.' found?
            if (dotIndex == -1) {
                this.userFileBase = this.userSnapFile;
                this.userFileExt  = null;
            }
            else {
                this.userFileBase = this.userSnapFile.substring(0, dotIndex);
                this.userFileExt  = this.userSnapFile.substring(dotIndex);
            }
        } else {
            LogUtil.errorMsg( FFDCUtil.getLogMsg(
                                           "ERR_NULL_PARM",
                                           this.getClass().getName(),
                                           "setUserSnapFile") ); 
        }
    }

    /**
     * Snaps the MemoryHandler's contents to the named directory. The
     * filename used is the snap file name with the next free number
     * inserted before its extension.
     * @throws SecurityException if this call doesn't have permission to
     * use this directory, as checked by
     * {@link FFDCUtil#checkFilePermissions(java.lang.String)}.
     * @param aSnapDir the directory to snap to
     */
    public void snapToFile(String aSnapDir) {
        // deviceLock makes the number lookup and the snapshot start one step for callers of this
        // method.
        synchronized (deviceLock) {
            if (aSnapDir != null) {
                // checkFilePermissions throws SecurityException before any lookup or write, and
                // then the counters stay unchanged.
                FFDCUtil.checkFilePermissions(aSnapDir);
                // Adding 1 makes the first snap into an empty or missing directory number 1, as in
                // jlogSnap1.log.
                int baseNum = lookForFileNumber(aSnapDir, this.snapFileBase, this.snapFileExt) + 1;  // last # in use or 0...
                String fileName = this.snapFileBase+baseNum;   // snap file base plus the next number
                if (snapFileExt != null) fileName += this.snapFileExt;  

                takeSnapShot(aSnapDir,fileName);
                this.methodSnaps++;
                this.lastFileDir = aSnapDir;
            } else {
                LogUtil.errorMsg( FFDCUtil.getLogMsg("ERR_NO_SNAPDIR",this.getName()) );
            }
        }
    }

    /**
     * Takes the snap and either directly writes it (if synchronous), or spawns
     * a thread to do the work. NOTE: The permission to use the specified dirs
     * needs to be checked by the caller.
     *
     * @param aDir      the directory to dump to
     * @param filename  the name of the file to dump to in the directory
     *
     */
    private void takeSnapShot(final String aDir, final String filename) {
        // The Snapper gets the live queue and dequeues from it, so events written by a snapshot
        // are gone from memory afterwards.
        final Snapper s = new Snapper(aDir, filename, super.queue);
        s.setEncoding(this.snapFileEncoding);
        // Asynchronous snaps run on a new thread named after the class and handler, so the caller
        // returns before the file is written.
        if (! isSynchronous()) {
            String tName = this.getClass().getName() + ":" + getName();
            (new Thread(s, tName)).start(); 
        } else {
            // call caller's thread..
            s.doSnap();
        }

    }

    public String toString() {
        final String SEP = ", ";
        final String EQ = "=";
        final String s = super.toString();
        // Produces, for example, the superclass text followed by ", methodSnaps=2, userSnaps=1".
        return s+SEP+"methodSnaps"+EQ+this.methodSnaps+SEP+"userSnaps"+EQ+this.userSnaps;
    }

    /**
     * Utility class, backed by SnapMemoryHandler, that does the actual
     * snapping, given the filename, parent directory for the file,
     * and the queue to snap from, by writing the queued events through
     * a <code>FileHandler</code>.
     */
    protected class Snapper implements Runnable {
        private CircularEventQueue eventQueue;
        private String fileName;
        private String fileDir;
        private String encoding = null;
        
        
        /**
         * Constructor
         * @param aDir      the directory to dump to
         * @param aFile     the name of the file to dump to in the directory
         * @param aQueue    the underlying MemoryHandler's CircularEventQueue
         *
         */
        public Snapper(String aDir, String aFile, CircularEventQueue aQueue) {
            this.fileDir = aDir;
            this.fileName = aFile;
            this.eventQueue = aQueue;
        }

        /**
         * Do the filesnap operation, writing the queued events through
         * a new FileHandler.
         *
         */
        public void doSnap() {
            FileHandler h = new FileHandler();
            h.setFileNameAndDir(this.fileName, this.fileDir);
            h.setFormatter(SnapMemoryHandler.this.getFormatter());
            h.setErrorProtocol(
                (SnapMemoryHandler.this).getErrorProtocol()
                );
            h.setMaxFiles(1);
            // The encoding is applied only when one was given, so a null setting keeps the
            // FileHandler default.
            if (this.encoding != null) h.setEncoding(this.encoding);
            // Loops until the queue is empty, removing each event as it is passed to the
            // FileHandler.
            while (eventQueue.getQueueCount() > 0) {
                h.process( eventQueue.dequeue() );
            }
            // Each snapshot uses its own FileHandler, and closing it finishes that snapshot's
            // file.
            h.close();
        }

        /**
         * Public entry for Runnable threads.
         *
         */
        public void run() {
            this.doSnap();
        }

        /**
         * This takes care of taking the snap file encoding and setting
         * it to be used in the process of 'snapping'.
         *
         * @param aValidFileEncoding <code>FileHandler</code> compatible
         *  encoding (like UTF8)
         */
        public void setEncoding(String aValidFileEncoding) {
            this.encoding = aValidFileEncoding;
        }

    } // end Snapper


}
