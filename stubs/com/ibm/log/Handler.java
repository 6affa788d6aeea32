// Stand-in for the logging library's Handler (package com.ibm.log), which is not to be had here.
package com.ibm.log;

import com.ibm.log.util.LogUtil;

/** Takes the events that the host hands it and writes them somewhere. */
public abstract class Handler extends LogNode {
    protected final Object deviceLock = new Object();
    protected boolean open = false;
    private LogEventFormatter formatter = null;
    private Object errorProtocol = null;

    public Handler() {
    }

    public Handler(String name) {
        super(name);
    }

    public void open() throws Exception {
        synchronized (deviceLock) {
            open = true;
        }
    }

    public void close() {
        synchronized (deviceLock) {
            open = false;
        }
    }

    public abstract void write(LogEvent event) throws Exception;

    /** The host's call: hands the event to write and reports on standard error what it throws. */
    public void process(LogEvent event) {
        try {
            write(event);
        } catch (Exception e) {
            LogUtil.errorMsg(getName() + ": " + e);
        }
    }

    public LogEventFormatter getFormatter() {
        return formatter;
    }

    public void setFormatter(LogEventFormatter formatter) {
        this.formatter = formatter;
    }

    /** Kept and handed on; this stand-in reports every error through process whatever is set. */
    public Object getErrorProtocol() {
        return errorProtocol;
    }

    public void setErrorProtocol(Object errorProtocol) {
        this.errorProtocol = errorProtocol;
    }
}
