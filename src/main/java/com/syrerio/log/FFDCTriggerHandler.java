package com.syrerio.log;

import com.ibm.log.Filter;
import com.ibm.log.Formatter;
import com.ibm.log.Handler;
import com.ibm.log.LogEvent;
import com.ibm.log.LogNode;
import com.ibm.log.mgr.LogManager;
import com.ibm.log.util.LogUtil;
import com.syrerio.log.util.Constants;
import com.syrerio.log.util.FFDCUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

/**
 * Handler that works in tandem with a trigger Filter to provide the ability to
 * execute an action when a LogEvent occurs.
 */
public abstract class FFDCTriggerHandler extends Handler
{
    /**
     * QUOTA_IGNORE means that if the FFDC directory trees exceed the specified
     * maxDiskSpace value, then new data will continue to get written out.
     */
    public static final String QUOTA_IGNORE = "QUOTA_IGNORE";

    /**
     * QUOTA_AUTODELETE means that cleanup() will be invoked when the specfied
     * maxDiskSpace value has been reached.
     */
    public static final String QUOTA_AUTODELETE = "QUOTA_AUTODELETE";

    /**
     * QUOTA_SUSPEND means that new data will not get written out to the FFDC directory
     * trees when the specified maxDiskSpace value has been reached.
     */
    public static final String QUOTA_SUSPEND = "QUOTA_SUSPEND";

    /**
     * The default for maxDiskSpace, which is defined as 10 Meg.
     */
    public static final long DEFAULT_FFDC_SIZE = 10*1048576;

    /**
     * The default for firstWarning, which is defined as 0.75.
     */
    public static final double DEFAULT_FIRST_WARN = 0.75;

    /**
     * The default for secondWarning, which is defined as 0.9.
     */
    public static final double DEFAULT_SECOND_WARN = 0.9;

    /**
     * Root directory where the FFDC data is written to.
     */
    private String baseDir = null;

    /**
     * Number of bytes available to store FFDC data.
     */
    private long maxDiskSpace = DEFAULT_FFDC_SIZE;

    /**
     * Flag for whether to warn when disk space is low.
     */
    private boolean warnOnDiskSpace = true;

    /**
     * The name of the Filter to use for identifying which LogEvents trigger the specific implementation.
     */
    private String triggerFilterName = null;

    /**
     * The amount of time between triggering the action again.
     */
    private long triggerRepeatTime = 0;

    /**
     * The timestamp of the previous trigger.
     */
    private long prevTriggerTime = 0;

    /**
     * The policy to use when copying data into the baseDir.  The supported values
     * are those of QUOTA_*
     */
    private String quotaPolicy = QUOTA_IGNORE;

    /**
     * The Filter to use for identifying which LogEvents trigger the specific implementation.
     */
    private Filter triggerFilter = null;

    /**
     * The disk space utilization percentage which triggers a warning.
     */
    private double firstWarning = DEFAULT_FIRST_WARN;

    /**
     * The disk space utilization percentage which triggers a stronger warning.
     */
    private double secondWarning = DEFAULT_SECOND_WARN;

    /**
     * The formatter for generating the YYYY.MM.DD string.
     */
    private transient Formatter datehelper = null;

    /**
     * Cache of the File object referring to the directory pointed at by baseDir.
     */
    private transient File basePath = null;

    /**
     * Constructor.
     */
    public FFDCTriggerHandler()
    {
    }

    /**
     * Constructor.
     *
     * @param name Name to assign to the Handler.
     */
    public FFDCTriggerHandler(String name)
    {
        super(name);
    }

    /**
     * Constructor.
     *
     * @param name Name to assign to the Handler.
     * @param trigger Filter to use in checking whether to take action on a LogEvent.
     */
    public FFDCTriggerHandler(String name, Filter trigger)
    {
        super(name);
        triggerFilter = trigger;
    }

    /**
     * cleanup removes files from the FFDC trees until enough space is available to
     * log the data without exceeding the firstWarning condition.  cleanup should
     * only be called by a synchronized action.
     *
     * @return a boolean indicating whether the cleanup action was successful.
     */
    protected boolean cleanup()
    {
        // Usage is counted again here instead of being passed in, so the sum covers everything
        // under basePath at the moment of cleanup.
        long bytesInUse = countSpaceUsed(basePath);
        // The target is the firstWarning share of maxDiskSpace, not maxDiskSpace itself. For
        // example, with 10485760 bytes allowed and a firstWarning of 0.75, the target is 7864320
        // bytes. With 9000000 bytes in use, 1135680 bytes must be freed. The requested size is not
        // part of this sum.
        long bytesToFree = bytesInUse - (Math.round(maxDiskSpace * firstWarning));

        if (bytesToFree <= 0)
        {
            // If there are enough bytes available, then go ahead and return.
            return true;
        }
        else
        {
            // Have to free up some space.
            LogUtil.errorMsg(FFDCUtil.getLogMsg("CLEANING_FFDCDIR", new String[] { baseDir,
                                                                                   Double.toString(firstWarning*100),
                                                                                   Long.toString(maxDiskSpace),
                                                                                   Long.toString(bytesToFree),
                                                                                   getName() } ));

            // Get a list of all of the files in the various FFDC quota directories.
            ArrayList allFiles = new ArrayList();
            // Only regular files are collected, so the dated subdirectories themselves are left in
            // place, even when empty.
            findAllFiles(basePath, allFiles);
            File[] files = (File[])allFiles.toArray(new File[0]);

            // Sort through the list of files so that the oldest files are deleted first.
            Arrays.sort(files, new FileAgeComparator());

            // Check whether to perform a privileged file delete or not.
            boolean status = true;
            SecurityManager sm = System.getSecurityManager();

            // Loop through the list of files, deleting them until enough disk space is available.
            for (int i = 0; bytesToFree > 0 && i < files.length; i++)
            {
                // The length is read before the delete because a deleted file reports a length of
                // 0. It is subtracted even when the delete fails, and that failure is kept in
                // status instead.
                bytesToFree -= files[i].length();

                if (sm == null)
                {
                    // Using &= keeps one failed delete in the result while the loop still tries
                    // the remaining files.
                    status &= files[i].delete();
                }
                else
                {
                    // With a security manager installed, the delete runs under this class's own
                    // permissions rather than those of the code that logged the event.
                    Boolean result = (Boolean)AccessController.doPrivileged(new PrivilegedFileDeleteAction(files[i]));
                    status &= result.booleanValue();
                }
            }

            // At this point, bytesToFree should be less than or equal to zero and status should be true.
            return (status && bytesToFree <= 0);
        }
    }

    /**
     * close closes the Filter used by the FFDCTriggerHandler, provided it was the FFDCTriggerHandler
     * that originally retrieved the Filter from the LogManager.  Then the open indicator is set to false.
     *
     * @see com.ibm.log.Handler#close()
     */
    public void close()
    {
        synchronized (deviceLock)
        {
            // Only a Filter obtained by name came from the LogManager, so only that one is handed
            // back. A Filter passed in directly is not returned.
            if (triggerFilter != null && triggerFilterName != null)
            {
                // Return the Filter only if it was configured by the FFDCTriggerHandler.
                LogManager.getManager().returnObject(triggerFilter);
            }

            // A Filter set directly is dropped as well, so it has to be set again before open()
            // can succeed. A named filter is fetched again by open().
            triggerFilter = null;
            open = false;
        }
    }

    /**
     * Returns the copyright info string.
     *
     * @return Copyright info string.
     */
    static String copyright()
    {
        return "(C) Copyright IBM Corp. 2002.";
    }

    /**
     * countSpaceUsed determines how much space in bytes is currently used at the root and
     * its subdirectory, if any.
     *
     * @param root Root directory for which to count the disk space it uses.
     * @return long Number of bytes utilized by the files in the directory.
     */
    private long countSpaceUsed(File root)
    {
        // A null root counts as 0 bytes, which covers the case where basePath is not yet set.
        if (root == null)
        {
            return 0;
        }

        long byteCount = 0;

        // listFiles gives null for a directory that is missing or cannot be read, which counts as
        // empty.
        File[] dirp = root.listFiles();
        for (int i = 0; dirp != null && i < dirp.length; i++)
        {
            if (dirp[i] != null)
            {
                // Only regular files add bytes. Subdirectories are summed recursively, and
                // directory entries themselves are not counted.
                if (dirp[i].isFile())
                {
                    byteCount += dirp[i].length();
                }
                else if (dirp[i].isDirectory())
                {
                    byteCount += countSpaceUsed(dirp[i]);
                }
            }
	    }

        return byteCount;
    }

    /**
     * findAllFiles determines all of the files that may need to be cleaned up at the start of
     * the specified directory tree rooted at base recursively.
     *
     * @param base Starting directory for the filename search.
     * @param list ArrayList to build up the list of matching files in.
     */
    private void findAllFiles(File base, ArrayList list)
    {
        if (base == null)
        {
            return;
        }

        File[] dirp = base.listFiles();
        for (int i = 0; dirp != null && i < dirp.length; i++)
        {
            if (dirp[i] != null)
            {
                if (dirp[i].isFile())
                {
                    list.add(dirp[i]);
                }
                else if (dirp[i].isDirectory())
                {
                    findAllFiles(dirp[i], list);
                }
            }
        }
    }

    /**
     * getBaseDir returns the current baseDir value.
     *
     * @return Returns the baseDir.
     */
    public String getBaseDir()
    {
        return baseDir;
    }

    /**
     * getConfig returns a Properties object that captures the current configuration settings.
     *
     * @return Properties object that captures the current configuration settings.
     *
     * @see com.ibm.log.Handler#getConfig()
     */
    public Properties getConfig()
    {
        Properties props = super.getConfig();

        if (baseDir != null)
        {
            props.put(Constants.CFG_BASE_DIR, baseDir);
        }
        if (maxDiskSpace != 0)
        {
            props.put(Constants.CFG_MAX_DISK_SPACE, Long.toString(maxDiskSpace));
        }
        props.put(Constants.CFG_WARN_ON_DISK_SPACE, Boolean.toString(warnOnDiskSpace));
        if (triggerFilterName != null)
        {
            props.put(Constants.CFG_TRIGGER_FILTER, triggerFilterName);
        }
        if (triggerRepeatTime != 0)
        {
            props.put(Constants.CFG_TRIGGER_INTERVAL, Long.toString(triggerRepeatTime));
        }
        if (quotaPolicy != null)
        {
            props.put(Constants.CFG_QUOTA_POLICY, quotaPolicy);
        }
        // Values outside the 0 to 1 range are left out of the returned Properties.
        if (firstWarning >= 0 && firstWarning <= 1)
        {
            props.put(Constants.CFG_FIRST_WARN, Double.toString(firstWarning));
        }
        if (secondWarning >= 0 && secondWarning <= 1)
        {
            props.put(Constants.CFG_SECOND_WARN, Double.toString(secondWarning));
        }

        return props;
    }

    /**
     * getFFDCDate generates a date string of the format YYYY.MM.DD based on the timestamp
     * stored in the last event processed.
     *
     * @param lastEventTimeStamp Timestamp in millis of the last event seen.
     *
     * @return String representation of a YYYY.MM.DD date.
     */
    protected final String getFFDCDate(long lastEventTimeStamp)
    {
        // The Formatter is created on first use and then reused. Because it is transient, it is
        // created again after deserialization.
        if (datehelper == null)
        {
            // Reuse a single helper object.
            datehelper = new Formatter();
            datehelper.setDateFormat(Constants.FFDC_DATE_DIR_FORMAT);
        }

        return datehelper.getDate(lastEventTimeStamp);
    }

    /**
     * getFirstWarning returns the firstWarning value.
     *
     * @return Returns the firstWarning.
     */
    public double getFirstWarning()
    {
        return firstWarning;
    }

    /**
     * getMaxDiskSpace returns the current maxDiskSpace value.
     *
     * @return Returns the maxDiskSpace.
     */
    public long getMaxDiskSpace()
    {
        return maxDiskSpace;
    }

    /**
     * getQuotaPolicy returns the current quotaPolicy value.  This value is one of QUOTA_IGNORE,
     * QUOTA_AUTODELETE, or QUOTA_SUSPEND.
     *
     * @return Returns the quotaPolicy.
     */
    public String getQuotaPolicy()
    {
        return quotaPolicy;
    }

    /**
     * getSecondWarning returns the secondWarning value.
     *
     * @return Returns the secondWarning.
     */
    public double getSecondWarning()
    {
        return secondWarning;
    }

    /**
     * getTriggerFilter returns a reference to the triggerFilter.
     *
     * @return Returns the triggerFilter.
     */
    public Filter getTriggerFilter()
    {
        return triggerFilter;
    }

    /**
     * getTriggerFilterName returns the name of the Filter to retrieve from the LogManager to be
     * used as the triggerFilter.
     *
     * @return The triggerFilterName.
     */
    protected String getTriggerFilterName()
    {
        return triggerFilterName;
    }

    /**
     * getTriggerRepeatTime returns the current triggerRepeatTime value.
     *
     * @return Returns the triggerRepeatTime.
     */
    public long getTriggerRepeatTime()
    {
        return triggerRepeatTime;
    }

    /**
     * isSpaceAvailable is used to identify whether enough space is available to log the
     * requested size.  If the baseDir directory tree exceeds a threshold of the maxDiskSpace,
     * then a warning message is logged.  Depending on the value of quotaPolicy, space may also
     * be freed up within the directory trees destined to receive FFDC data.
     *
     * @param requestedSize Value specifying the size for which space needs to be reserved.
     * @return A boolean value indicating whether quota has not been exceeded.
     */
    protected boolean isSpaceAvailable(long requestedSize)
    {
        boolean spaceAvailable = false;
        // Before open() sets basePath, this counts 0 bytes.
        long size = countSpaceUsed(basePath);

        if (warnOnDiskSpace)
        {
            // Check whether the amount of space used has exceeded either of the
            // warning attempts.  If so, then output the error message.
            boolean warnAttempt1 = (maxDiskSpace * firstWarning <= size);
            // Both thresholds are tested because nothing enforces that secondWarning is larger
            // than firstWarning.
            boolean warnAttempt2 = (maxDiskSpace * secondWarning <= size);

            // For example, with 10485760 bytes allowed and 9500000 in use, both 7864320 and
            // 9437184 are exceeded, so "90.0" is reported.
            if (warnAttempt1 || warnAttempt2)
            {
                // Report the highest threshold that has been exceeded.
                String percentage;

                if (warnAttempt2)
                {
                    percentage = Double.toString(secondWarning*100);
                }
                else
                {
                    percentage = Double.toString(firstWarning*100);
                }

                LogUtil.errorMsg(FFDCUtil.getLogMsg("WARN_DISK_SPACE",
                                                    new String[] { percentage, Long.toString(maxDiskSpace), Long.toString(size), Long.toString(requestedSize), getName() } ));
            }
        }

        // Only this test includes the requested size. The warnings above look at current usage
        // alone.
        if (size + requestedSize <= maxDiskSpace)
        {
            spaceAvailable = true;
        }

        if (!spaceAvailable)
        {
            if (QUOTA_IGNORE.equals(quotaPolicy))
            {
                // If the quota policy is to ignore the disk space restrictions, then
                // override the return value.
                spaceAvailable = true;
            }
            else if (QUOTA_AUTODELETE.equals(quotaPolicy))
            {
                // Attempt to autodelete files to make room.
                spaceAvailable = cleanup();

                if (!spaceAvailable)
                {
                    LogUtil.errorMsg(FFDCUtil.getLogMsg("CLEANUP_WARNING", new String[] { baseDir, Double.toString(firstWarning*100), Long.toString(maxDiskSpace), getName() } ));
                }
            }
            else if (QUOTA_SUSPEND.equals(quotaPolicy))
            {
                // If the space utilization exceeds the quota and the quota policy is suspend,
                // then output an error message.
                // Under QUOTA_SUSPEND, spaceAvailable stays false, so the caller must not write
                // the data.
                LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_DISK_FULL", new String[] { baseDir, Long.toString(size), getName(), Long.toString(maxDiskSpace) } ));
            }
        }

        return spaceAvailable;
    }

    /**
     * makeFFDCDir creates the FFDC directory defined by the following:  {baseDir}/{YYYY.MM.DD}
     *
     * @param event Instance of the LogEvent which causes the Action to fire.
     *
     * @return String representation of the directory path used for the FFDC directory
     */
    protected final String makeFFDCDir(LogEvent event)
    {
        String retval = null;

        // Only attempt to get/set the ffdcDir property in the LogEvent if the ffdcDir
        // doesn't already exist or the directory doesn't actually exist.
        retval = (String)event.get("ffdcDir");
        // An ffdcDir already stored in the event is reused, so every action run for the same event
        // writes to one directory. A stored path that is no longer a directory is rebuilt.
        if (retval != null && !(new File(retval).isDirectory()))
        {
            retval = null;
        }

        if (retval == null)
        {
            StringBuffer buf = new StringBuffer();
            // open() ends baseDir with a separator; one set later gets it here. The result is
            // {baseDir}yyyy.MM.dd followed by a separator.
            buf.append(baseDir);
            if (!baseDir.endsWith(File.separator))
                buf.append(File.separatorChar);
            buf.append(getFFDCDate(event.getTimeStamp()));
            buf.append(File.separatorChar);
            retval = buf.toString();

            File f = new File(retval);
            // mkdir creates only the last level, so the base directory has to exist already.
            // open() creates it.
            f.mkdir();

            if (f.isDirectory())
            {
                event.put("ffdcDir", retval);
            }
            else
            {
                // The directory could not be created, so log an error.
                LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_CREATE_DIR", retval, getName()));
            }
        }

        return retval;
    }

    /**
     * open ensures that the base directory exists and that the Filter used as the
     * triggerFilter is retrieved from the LogManager as necessary.
     *
     * @throws Exception Declared for implementations of the Handler.
     * @throws SecurityException Convenience variable for calling implementations which do not
     *                           wish to throw an Exception.
     *
     * @see com.ibm.log.Handler#open()
     */
    public void open() throws Exception, SecurityException
    {
        synchronized(deviceLock)
        {
            if (!open)
            {
                if (baseDir != null)
                {
                    // makeFFDCDir appends the date directly to baseDir, so the trailing separator
                    // is added here.
                    if (!baseDir.endsWith(File.separator))
                    {
                        // Since the last character is not the file separator, add the file separator
                        // character to the end of the directory path.
                        StringBuffer dir = new StringBuffer();
                        dir.append(baseDir);
                        dir.append(File.separator);
                        baseDir = dir.toString();
                    }

                    // basePath is only set while the handler is not yet open. A later setBaseDir
                    // has no effect on counting or cleanup until close() and open() run again.
                    basePath = new File(baseDir);
                    if (System.getSecurityManager() == null)
                    {
                        basePath.mkdirs();
                    }
                    else
                    {
                        // Directory creation runs under this class's own permissions when a
                        // security manager is installed.
                        AccessController.doPrivileged(new PrivilegedMkdirsAction(basePath));
                    }

                    // A Filter given directly takes precedence over the configured name. Only a
                    // named filter is fetched from the LogManager.
                    if (triggerFilter == null && triggerFilterName != null)
                    {
                        Filter filter = (Filter)LogManager.getManager().getObject(triggerFilterName);
                        if (filter != null)
                        {
                            // Only set the filter instance variable if it retrieved successfully.
                            triggerFilter = filter;
                        }
                    }

                    // open stays false when no filter is found, so a later call to open() retries
                    // the whole setup.
                    if (triggerFilter == null)
                    {
                        // Without the triggerFilter, the FFDCTriggerHandler doesn't know when to take action,
                        // so log an error and stay closed.
                        LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NO_FILTER", getName()));
                    }
                    else
                    {
                        open = true;
                    }
                }
                else
                {
                    // Without the baseDir, we don't know where to store the FFDC information,
                    // so log an error and stay closed.
                    LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NO_BASEDIR", getName()));
                }
            }
        }
    }

    /**
     * setBaseDir sets the top-level directory location to where FFDC data gets written.
     *
     * @param dir Path to the directory where FFDC data is written to.
     */
    public void setBaseDir(String dir) throws SecurityException
    {
        if (dir != null)
        {
            // If the permission check throws, the previous baseDir is kept.
            FFDCUtil.checkFilePermissions(dir);
            this.baseDir = dir;
        }
        else
        {
            LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NULL_PARM", getClass().getName(), "setBaseDir"));
        }
    }

    /**
     * setConfig updates the configuration based on the contents of the specified configuration.
     *
     * @param config Properties object containing the configuration settings to use.
     *
     * @see com.ibm.log.Handler#setConfig(Properties)
     */
    public void setConfig(Properties config)
    {
        // Settings are applied in this order. A number that fails to parse throws
        // NumberFormatException, leaving the earlier settings already applied.
        super.setConfig(config);

        String baseDir = config.getProperty(Constants.CFG_BASE_DIR);
        if (baseDir != null)
        {
            // This goes through setBaseDir, so the permission check also applies to configured
            // paths.
            setBaseDir(baseDir);
        }

        String diskSpace = config.getProperty(Constants.CFG_MAX_DISK_SPACE);
        if (diskSpace != null)
        {
            setMaxDiskSpace(Long.parseLong(diskSpace));
        }

        diskSpace = config.getProperty(Constants.CFG_WARN_ON_DISK_SPACE);
        if (diskSpace != null)
        {
            // Any value other than "true", in any letter case, turns the warnings off.
            warnOnDiskSpace = Boolean.valueOf(diskSpace).booleanValue();
        }

        String triggerFilter = config.getProperty(Constants.CFG_TRIGGER_FILTER);
        if (triggerFilter != null)
        {
            setTriggerFilterName(triggerFilter);
        }

        String repeatTime = config.getProperty(Constants.CFG_TRIGGER_INTERVAL);
        if (repeatTime != null)
        {
            setTriggerRepeatTime(Long.parseLong(repeatTime));
        }

        String policy = config.getProperty(Constants.CFG_QUOTA_POLICY);
        if (policy != null)
        {
            setQuotaPolicy(policy);
        }

        String warn = config.getProperty(Constants.CFG_FIRST_WARN);
        if (warn != null)
        {
            setFirstWarning(Double.parseDouble(warn));
        }

        warn = config.getProperty(Constants.CFG_SECOND_WARN);
        if (warn != null)
        {
            setSecondWarning(Double.parseDouble(warn));
        }
    }

    /**
     * setFirstWarning sets the disk space utilization percentage which triggers a warning.
     *
     * @param firstWarning Disk space utilization percentage.
     */
    public void setFirstWarning(double firstWarning)
    {
        // Both ends are excluded, so 0 and 1 are rejected and the old value stays. No ordering
        // against secondWarning is enforced.
        if (firstWarning > 0 && firstWarning < 1)
        {
            this.firstWarning = firstWarning;
        }
        else
        {
            LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NEGATIVE_PARM", "firstWarning", getName()));
        }
    }

    /**
     * setMaxDiskSpace sets the amount of disk space that may be consumed by the FFDC
     * data archived under baseDir.
     *
     * @param maxDiskSpace Number of bytes available.
     */
    public void setMaxDiskSpace(long maxDiskSpace)
    {
        // Zero and negative sizes are rejected and logged, keeping the previous limit. This is why
        // getConfig never sees a maxDiskSpace of 0.
        if (maxDiskSpace > 0)
        {
            this.maxDiskSpace = maxDiskSpace;
        }
        else
        {
            LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NEGATIVE_PARM", "maxDiskSpace", getName()));
        }
    }

    /**
     * setQuotaPolicy sets the action to take when writing out new FFDC information when
     * the quota has been reached or exceeded.  The valid values for the policy are defined
     * as:
     * <ul>
     *   <li>QUOTA_IGNORE - ignore the quota and write the FFDC data anyway</li>
     *   <li>QUOTA_AUTODELETE - call cleanup() in an attempt to delete older files</li>
     *   <li>QUOTA_SUSPEND - error out, but don't write the FFDC data</li>
     * </ul>
     *
     * @param policy Action to take when FFDC data needs to be written out and the
     *               disk space utilization has exceeded the configured quota.
     */
    public void setQuotaPolicy(String policy)
    {
        // Values are compared exactly, so a policy in a different letter case is rejected and the
        // current policy stays.
        if (QUOTA_IGNORE.equals(policy) || QUOTA_AUTODELETE.equals(policy) || QUOTA_SUSPEND.equals(policy))
        {
            this.quotaPolicy = policy;
        }
        else
        {
            LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NULL_PARM", getClass().getName(), "setQuotaPolicy"));
        }
    }

    /**
     * setSecondWarning sets the disk space utilization percentage which triggers a stronger warning.
     *
     * @param secondWarning Disk space utilization percentage.
     */
    public void setSecondWarning(double secondWarning)
    {
        if (secondWarning > 0 && secondWarning < 1)
        {
            this.secondWarning = secondWarning;
        }
        else
        {
            LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NEGATIVE_PARM", "secondWarning", getName()));
        }
    }

    /**
     * setTriggerFilter specifies the Filter to use for triggering the action for a
     * LogEvent.
     *
     * @param filter Filter to use for triggering the generation of this action.
     */
    public void setTriggerFilter(Filter filter)
    {
        if (filter != null)
        {
            triggerFilter = filter;
        }
        else
        {
            LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NULL_PARM", getClass().getName(), "setTriggerFilter"));
        }
    }

    /**
     * setTriggerFilterName specifies the name of the filter to retrieve from the LogManager
     * to be used as the triggerFilter.
     *
     * @param name Name of the filter to retrieve from the LogManager.
     */
    protected void setTriggerFilterName(String name)
    {
        if (name != null)
        {
            // Changing to a different name closes the handler, which hands back the old pooled
            // filter. The next open() then fetches the new one. Setting the same name again does
            // nothing.
            if (triggerFilterName != null && !triggerFilterName.equals(name))
            {
                // If the Filter to use is different, remove the old filter.
                close();
            }

            triggerFilterName = name;
        }
        else
        {
            LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NULL_PARM", getClass().getName(), "setTriggerFilterName"));
        }
    }

    /**
     * setTriggerRepeatTime specifies the amount of time that must transpire before
     * triggering the action again, where the indication is in milliseconds.
     *
     * @param time Time interval to allow to pass before allowing the next LogEvent to trigger.
     */
    public void setTriggerRepeatTime(long time)
    {
        // Zero is rejected here, even though 0 is the default.
        if (time > 0)
        {
            triggerRepeatTime = time;
        }
        else
        {
            LogUtil.errorMsg(FFDCUtil.getLogMsg("ERR_NEGATIVE_PARM", "triggerRepeatTime", getName()));
        }
    }

    /**
     * shouldActionOccur returns a boolean value specifying whether the configured action
     * should be taken for the current LogEvent being processed.  The FFDCTriggerHandler
     * uses the triggerFilter and checks whether the repeat time interval has passed
     * before permitting the action to take place.
     *
     * @param event Instance of the LogEvent that is currently being processed.
     *
     * @return True if the action should be taken, false otherwise.
     */
    protected boolean shouldActionOccur(LogEvent event)
    {
        // With no filter, nothing triggers. This is also the state after close().
        boolean logEvent = (triggerFilter == null) ? false : triggerFilter.isLoggable(event);
        if (logEvent)
        {
            long timeStamp = event.getTimeStamp();

            // Check to see whether the amount of time between processing the last event
            // that triggered the action and this event has been exceeded.  If the time
            // limit has not been exceeded, then don't perform the action.  Otherwise,
            // perform the action and set the timestamp of when we last triggered.
            if (prevTriggerTime != 0 && timeStamp <= prevTriggerTime + triggerRepeatTime)
            {
                logEvent = false;
            }
            else
            {
                // Only events that fire move the timestamp, so the window is always measured from
                // the last action taken, not from the last matching event.
                prevTriggerTime = timeStamp;
            }
        }

        return logEvent;
    }

    /**
     * <code>FileAgeComparator</code> is used as the Comparator for sorting files by the
     * age of the file based on the date of the last modification to the file.
     */
    private class FileAgeComparator implements Comparator
    {
        /**
         * Constructor.
         */
        FileAgeComparator()
        {
        }

        /**
         * Compares its two arguments for order.  Returns a negative integer, zero, or a positive
         * integer as the first argument is less than, equal to, or greater than the second.
         *
         * @param arg0 First argument to be compared.  In this case, first argument is expected
         *                          to be an instance of a File object.
         * @param arg1 Second argument to be compared.  In this case, second argument is expected
         *                          to be an instance of a File object.
         *
         * @return A negative int, 0, or a positive int if the first File is older than, the same
         *                          age, or younger than the second File, respectively.
         */
        public int compare(Object arg0, Object arg1)
        {
            long firstLastModified = ((File)arg0).lastModified();
            long secondLastModified = ((File)arg1).lastModified();

            // The values are compared directly rather than subtracted, because the difference of
            // two long timestamps cannot safely be narrowed to an int. Equal times give 0.
            return (firstLastModified < secondLastModified) ? -1 : ((firstLastModified == secondLastModified) ? 0 : 1);
        }
    }

    /**
     * <code>PrivilegedFileDeleteAction</code> is used to remove files from the local file
     * system in a doPrivileged wrapper when a system security manager is installed.
     */
    private class PrivilegedFileDeleteAction implements PrivilegedAction
    {
        /**
         * File object representing the file to delete from the file system.
         */
        private File fileToDelete = null;

        /**
         * Constructor.
         *
         * @param delete File object representing the file to delete from the file system.
         */
        public PrivilegedFileDeleteAction(File delete)
        {
            fileToDelete = delete;
        }

        /**
         * The PrivilegedFileDeleteAction contains the following code to attempt to delete
         * the specified file from the file system.
         *
         * @return Boolean object indicating whether the file was successfully removed from
         *                 the file system.
         */
        public Object run()
        {
            return new Boolean(fileToDelete.delete());
        }
    }

    /**
     * <code>PrivilegedMkdirsAction</code> is used to create directories on the local
     * file system in a doPrivileged wrapper when a system security manager is
     * installed.
     */
    private class PrivilegedMkdirsAction implements PrivilegedAction
    {
        /**
         * File object representing the path to create on the file system.
         */
        private File pathToCreate = null;

        /**
         * Constructor.
         *
         * @param path File object representing the path to create on the file system.
         */
        public PrivilegedMkdirsAction(File path)
        {
            pathToCreate = path;
        }

        /**
         * The PrivilegedMkdirsAction contains the following code to attempt to create the
         * specified path and any parent directories on the file system.
         *
         * @return Null for the PrivilegedAction, since no return value is needed.
         */
        public Object run()
        {
            // A null path is skipped rather than failing inside the privileged block.
            if (pathToCreate != null)
            {
                pathToCreate.mkdirs();
            }

            return null;
        }
    }
}
