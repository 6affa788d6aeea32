/*
 * Drives two FileCopyHandlers and a SnapMemoryHandler from main, in the way a logging host would.
 * First it registers a named ERROR filter with LogManager, so the copy handlers can find it by the
 * name given in triggerFilter. Each handler is configured from Properties, and every event is
 * handed to all three handlers in turn. The ERROR event triggers the copies and precedes the first
 * snap, while the events after it reach the user snap through setDumpEvents. The handlers are
 * closed before the results are listed, and the copy directory is read from the ERROR event's
 * ffdcDir attribute after processing.
 */
package com.syrerio.log.example;

import com.ibm.log.Filter;
import com.ibm.log.Handler;
import com.ibm.log.Level;
import com.ibm.log.LogEvent;
import com.ibm.log.mgr.LogManager;
import com.syrerio.log.FileCopyHandler;
import com.syrerio.log.SnapMemoryHandler;

import java.io.File;
import java.util.Properties;

/**
 * Does the logging library's part as host for the handlers: registers a trigger filter, configures
 * the handlers with Properties, hands them events and takes two snaps.
 * Arguments: a base directory, then the files to copy.
 */
public class HandlerExample {

    /**
     * With fewer than two arguments the program exits with status 1 before touching any handler.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: HandlerExample baseDir file ...");
            System.exit(1);
        }
        String baseDir = args[0];
        StringBuilder files = new StringBuilder();
        // Each name is quoted and followed by a space, so a name holding spaces stays one entry;
        // for example, "a b.log" and "c.log" become "a b.log" "c.log" with quotes, and the trim
        // below drops the final space.
        for (int i = 1; i < args.length; i++)
            files.append('"').append(args[i]).append("\" ");

        // The filter that triggers the copies: ERROR and above.
        LogManager.getManager().registerObject("errorTrigger", new Filter(Level.ERROR));

        Properties copy = new Properties();
        copy.setProperty("baseDir", baseDir);
        copy.setProperty("triggerFilter", "errorTrigger");
        // The value is in milliseconds, so a second trigger within a minute of the first copies
        // nothing.
        copy.setProperty("triggerRepeatTime", "60000");
        copy.setProperty("filesToCopy", files.toString().trim());
        // Under QUOTA_AUTODELETE, the 10485760-byte limit on baseDir makes the handler delete
        // older files rather than refuse when a copy would exceed it.
        copy.setProperty("maxDiskSpace", "10485760");
        copy.setProperty("quotaPolicy", "QUOTA_AUTODELETE");
        // Each copy gets a suffix such as app.log.<HHmmss>, which HandlerExampleTest matches as
        // six digits.
        copy.setProperty("fileTimestampFormat", "HHmmss");
        FileCopyHandler copier = new FileCopyHandler("copier");
        copier.setConfig(copy);

        // The zipper gets the copier's settings without the timestamp format and with zipFileName,
        // so its copies go into one copies.zip in the same dated directory.
        copy.remove("fileTimestampFormat");
        copy.setProperty("zipFileName", "copies");
        FileCopyHandler zipper = new FileCopyHandler("zipper");
        zipper.setConfig(copy);

        Properties snap = new Properties();
        // A synchronous snap is written before snapToFile returns, so the files exist by the time
        // they are listed.
        snap.setProperty("isSync", "true");
        snap.setProperty("snapFile", "snap.log");
        // setDumpEvents writes into a dated subdirectory of this directory, numbering
        // userSnapFile, which gives user/<yyyy.MM.dd>/userSnap1.log.
        snap.setProperty("userSnapDir", baseDir + File.separator + "user");
        snap.setProperty("userSnapFile", "userSnap.log");
        SnapMemoryHandler snapper = new SnapMemoryHandler("snapper");
        snapper.setConfig(snap);

        Handler[] handlers = { copier, zipper, snapper };
        LogEvent error = new LogEvent(Level.ERROR, "Write to the database failed");
        hand(handlers, new LogEvent(Level.INFO, "Service started"),
             new LogEvent(Level.WARN, "Disk 80% full"), error);
        String snapDir = baseDir + File.separator + "snaps";
        // Writes the events queued so far, which end with the ERROR, to snaps/snap1.log;
        // HandlerExampleTest expects the later FATAL to be absent from it.
        snapper.snapToFile(snapDir);

        // Within triggerRepeatTime of the ERROR, so this FATAL copies nothing.
        hand(handlers, new LogEvent(Level.INFO, "Retrying the write"),
             new LogEvent(Level.FATAL, "Service stopped"));
        // Dumps the events queued since the snap, including the FATAL, into the user snap
        // directory.
        snapper.setDumpEvents(true);

        for (int i = 0; i < handlers.length; i++)
            handlers[i].close();

        // ffdcDir is read only after the ERROR has passed through the handlers; the cast assumes a
        // String value.
        System.out.println("Copies in " + error.get("ffdcDir") + ":");
        list(new File((String) error.get("ffdcDir")));
        System.out.println("Snap files:");
        list(new File(snapDir));
        list(new File(baseDir, "user"));
    }

    /**
     * Every handler sees an event before any handler sees the next one, so all handlers get the
     * events in the same order.
     */
    private static void hand(Handler[] handlers, LogEvent... events) {
        for (int i = 0; i < events.length; i++)
            for (int j = 0; j < handlers.length; j++)
                handlers[j].process(events[i]);
    }

    /**
     * listFiles returns null for a missing path or a plain file; the loop condition then prints
     * nothing instead of throwing.
     */
    private static void list(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory())
                list(files[i]);
            else
                System.out.println("  " + files[i].getPath());
        }
    }
}
