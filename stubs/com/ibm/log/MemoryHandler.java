// Stand-in for the logging library's MemoryHandler (package com.ibm.log), which is not to be had here.
package com.ibm.log;

import com.ibm.log.util.CircularEventQueue;

/** Keeps the most recent events in memory. */
public class MemoryHandler extends Handler {
    protected CircularEventQueue queue = new CircularEventQueue(100);

    public MemoryHandler() {
    }

    public MemoryHandler(String name) {
        super(name);
    }

    public void write(LogEvent event) {
        queue.enqueue(event);
    }
}
