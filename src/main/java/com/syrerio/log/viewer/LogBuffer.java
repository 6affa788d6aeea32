/*
 * Passes log records one at a time from a producing thread to a consuming thread through a single
 * slot guarded by this object's monitor. putEvent blocks while the slot is full, and getEvent
 * blocks while it is empty and then empties it. peekEvent waits the same way but leaves the record
 * in place. A null record still marks the slot full, so peek and get return it without waiting.
 */
package com.syrerio.log.viewer;

import com.ibm.log.Level;

public class LogBuffer {

    private static String version = "1.4 07/08/02 14:15:57 1";

    LogRecord lr;
    /**
     * Set by a put and cleared by the next get; each wait loop checks it again after every
     * wake-up.
     */
    boolean   full = false;

    public synchronized void putEvent(LogRecord l_r)
    {
        Cli.trace(Level.DEBUG_MAX, this, "putEvent", "enter putEvent");
        while (full)
        {
            try
            {
                wait();
            }
            catch (Exception e)
            {
                Object oargs[] = new Object[1];
                oargs[0]=e;
                Cli.error(Level.FATAL, this,  "putEvent", "put_exception", oargs);
            }
        }

        lr = l_r;
        full = true;
        // Wakes a thread waiting in getEvent or peekEvent for the record just stored.
        notify();
        Cli.trace(Level.DEBUG_MAX, this, "putEvent", "exit putEvent");
    }

    public synchronized LogRecord getEvent()
    {
        Cli.trace(Level.DEBUG_MAX, this, "getEvent", "enter getEvent");
        while (full == false)
        {
            try
            {
                wait();
            }
            catch (Exception e)
            {
                Object oargs[] = new Object[1];
                oargs[0]=e;
                Cli.error(Level.FATAL, this, "getEvent", "get_exception", oargs);
            }
        }
        LogRecord log_r = lr;
        full = false;
        // Wakes a producer blocked in putEvent now that the slot is free.
        notify();
        Cli.trace(Level.DEBUG_MAX, this, "getEvent", "exit getEvent");
        return log_r;
    }

    public synchronized LogRecord peekEvent()
    {
        Cli.trace(Level.DEBUG_MAX, this, "peekEvent", "enter peekEvent");
        while (full == false)
        {
            try
            {
                wait();
            }
            catch (Exception e)
            {
                Object oargs[] = new Object[1];
                oargs[0]=e;
                Cli.error(Level.FATAL, this,  "peekEvent", "peek_exception",
                          oargs);
            }
        }

        // The record stays in the buffer, so nobody is notified here.
        Cli.trace(Level.DEBUG_MAX, this, "peekEvent", "exit peekEvent");
        return lr;
    }
}
