// Stand-in for the logging library's LogManager (package com.ibm.log.mgr), which is not to be had here.
package com.ibm.log.mgr;

import java.util.HashMap;
import java.util.Map;

/** Holds the named objects of the logging set-up, such as filters, and hands them out by name. */
public class LogManager {
    private static final LogManager manager = new LogManager();
    private final Map<String, Object> objects = new HashMap<>();

    public static LogManager getManager() {
        return manager;
    }

    /** The host's call: registers an object under a name, replacing any there. */
    public synchronized void registerObject(String name, Object object) {
        objects.put(name, object);
    }

    /** The object registered under that name, or null. */
    public synchronized Object getObject(String name) {
        return objects.get(name);
    }

    /** A user hands back an object it got; this stand-in keeps every object while it runs. */
    public void returnObject(Object object) {
    }
}
