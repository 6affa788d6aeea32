// Stand-in for the logging library's CircularEventQueue (package com.ibm.log.util), which is not to be had here.
package com.ibm.log.util;

import com.ibm.log.LogEvent;

/** A queue of fixed size; when it is full, the oldest event is dropped to make room. */
public class CircularEventQueue {
    private final LogEvent[] events;
    private int first = 0;
    private int count = 0;

    public CircularEventQueue(int size) {
        events = new LogEvent[size];
    }

    public synchronized void enqueue(LogEvent event) {
        events[(first + count) % events.length] = event;
        if (count < events.length)
            count++;
        else
            first = (first + 1) % events.length;
    }

    /** The oldest event, taken out of the queue, or null when it is empty. */
    public synchronized LogEvent dequeue() {
        if (count == 0)
            return null;
        LogEvent event = events[first];
        events[first] = null;
        first = (first + 1) % events.length;
        count--;
        return event;
    }

    public synchronized int getQueueCount() {
        return count;
    }
}
