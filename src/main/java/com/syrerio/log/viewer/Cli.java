package com.syrerio.log.viewer;

import com.ibm.log.Level;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Start of the log viewer. Reads the options and log files from the command line, starts one
 * LogReader thread per file and merges their records in time order onto standard output. The
 * viewer's messages, usage text and trace go to standard error.
 */
public class Cli {

    private static final ResourceBundle messages =
        ResourceBundle.getBundle("com.syrerio.log.viewer.viewermsg");

    /**
     * Writes the viewer's messages; it never ends the program.
     */
    public static final MessageLogger pdlogger = new MessageLogger();

    /**
     * The settings of the running viewer; trace follows its traceLevel.
     */
    static Config config = null;

    public static void main(String[] args) {
        config = new Config();
        config.setTraceLevel(System.getProperty("traceLevel"));
        config.parseCli(args);

        QueryTree tree = null;
        try {
            tree = new QueryTree(config.queryString);
        }
        catch (InvalidQueryTreeException e) {
            System.exit(1);
        }

        LogBuffer[] buffers = new LogBuffer[config.inputFiles.length];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new LogBuffer();
            new Thread(new LogReader(config.inputFiles[i], config.inputFileEncoding, buffers[i]),
                       "LogReader:" + config.inputFiles[i]).start();
        }
        new Merge(buffers, tree, config);
    }

    /**
     * Reports the message, and ends the program with status 1 when the level is FATAL.
     */
    public static void error(Level level, Object processedBy, String method, String key,
                             Object[] inserts) {
        pdlogger.message(level, processedBy, method, key, inserts);
        if (level == Level.FATAL)
            System.exit(1);
    }

    public static void warn(Level level, Object processedBy, String method, String key,
                            Object[] inserts) {
        pdlogger.message(level, processedBy, method, key, inserts);
    }

    /**
     * Writes the text when Config's traceLevel names a level and this one is at least as severe.
     */
    public static void trace(Level level, Object processedBy, String method, String text) {
        Level traceLevel = (config == null) ? null : Level.getLevel(config.traceLevel);
        if (traceLevel != null && level.getValue() >= traceLevel.getValue()) {
            String who = (processedBy == null || processedBy instanceof String)
                ? String.valueOf(processedBy) : processedBy.getClass().getSimpleName();
            System.err.println(level + " " + who + "." + method + ": " + text);
        }
    }

    /**
     * Prints the usage text and ends the program with status 1.
     */
    public static void usage() {
        System.err.println(messages.getString("usage"));
        System.exit(1);
    }

    /**
     * Writes a message of the viewer's bundle, with its inserts, to standard error.
     */
    public static class MessageLogger {
        public void message(Level level, Object processedBy, String method, String key,
                            Object[] inserts) {
            System.err.println(level + ": " + MessageFormat.format(messages.getString(key), inserts));
        }
    }
}
