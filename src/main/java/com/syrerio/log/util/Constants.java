/*
 * Holds only static string constants and has no methods or state. These are the toolkit's version
 * text and a set of configuration key names, grouped by comments into filtering, base directory,
 * quota policy, triggers, snap files, user snap files, files to copy, timestamp format, zip name,
 * config path and channels. It also holds two filter mode values and a date pattern for directory
 * names.
 */
package com.syrerio.log.util;

public class Constants 
{

	/**
	 * Version.main prints this after the toolkit name and before a build tag.
	 */
	public static final String FFDC_VERSION = "Version 1.1.4";
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	// Configuration keys

	//////////////////////////////////////////////////////////////////////////////////////////////////

	// various filter keys
	public static final String CFG_FILTER_MODE = "mode";
	public static final String CFG_FILTER_MSG_IDS = "msgIds";
	public static final String CFG_FILTER_MSGID_INTERVAL = "msgIdRepeatTime";
	
	public static final String CFG_FILTER_MODE_BLOCK = "BLOCK";
	public static final String CFG_FILTER_MODE_PASSTHRU = "PASSTHRU";
	
	// base directory
	public static final String CFG_BASE_DIR = "baseDir";

	// quota policy keys
	public static final String CFG_FIRST_WARN = "firstWarning";
	public static final String CFG_QUOTA_POLICY = "quotaPolicy";
	public static final String CFG_MAX_DISK_SPACE = "maxDiskSpace";
	public static final String CFG_WARN_ON_DISK_SPACE = "warnOnDiskSpace";
	public static final String CFG_SECOND_WARN = "secondWarning";

	// trigger keys
	public static final String CFG_TRIGGER_FILTER = "triggerFilter";
	public static final String CFG_TRIGGER_INTERVAL = "triggerRepeatTime";

	// snap file keys
	public static final String CFG_SNAP_FILE = "snapFile";
	
	public static final String CFG_SNAP_FILE_ENCODING = "snapFileEncoding";

	// user file keys
	public static final String CFG_USER_DIR = "userSnapDir";
	public static final String CFG_USER_FILE = "userSnapFile";
	public static final String CFG_IS_SYNC = "isSync";
	public static final String CFG_SNAP_MEMORY_HANDLER = "snapMemoryHandler";

	// files to copy
	public static final String CFG_COPY_FILES = "filesToCopy";

	public static final String CFG_FILE_TIMESTAMP_FMT = "fileTimestampFormat";

	// zip file name
	public static final String CFG_ZIP_FILE = "zipFileName";

	// TEC config keys
	public static final String CFG_TEC_CONFIG_PATH = "configPath";

	// channel names and sizes keys
	public static final String CFG_CHANNEL_NAMES = "channelNames";
	public static final String CFG_CHANNEL_NUM_SIZES = "channelNumSizes";

	/**
	 * Uses SimpleDateFormat pattern letters. MM and dd are zero-padded, so each result is ten
	 * characters, year then month then day. Such directory names therefore sort by date when
	 * compared as plain text.
	 */
	public static final String FFDC_DATE_DIR_FORMAT = "yyyy.MM.dd";

	private static final String CR = "(C) Copyright Example Vendor 2002.";

}
