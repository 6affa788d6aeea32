// Stand-in for the logging library's FileHandler (package com.ibm.log), which is not to be had here.
package com.ibm.log;

import com.ibm.log.util.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Appends the formatter's text for each event to one file, dir/name. */
public class FileHandler extends Handler {
    private String fileName;
    private String fileDir;
    private String encoding = "UTF-8";
    private Writer out = null;

    public void setFileNameAndDir(String name, String dir) {
        fileName = name;
        fileDir = dir;
    }

    /** This stand-in always writes the one file, which is what a count of 1 asks for. */
    public void setMaxFiles(int count) {
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** Creates the directory when it is missing and opens the file for appending. */
    public void open() throws Exception {
        synchronized (deviceLock) {
            if (!open) {
                File dir = new File(fileDir);
                dir.mkdirs();
                out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, fileName), true), encoding));
                open = true;
            }
        }
    }

    public void write(LogEvent event) throws Exception {
        synchronized (deviceLock) {
            open();
            out.write(getFormatter().format(event));
        }
    }

    public void close() {
        synchronized (deviceLock) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.errorMsg(fileName + ": " + e);
                }
                out = null;
            }
            open = false;
        }
    }
}
