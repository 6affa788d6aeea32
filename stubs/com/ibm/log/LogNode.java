// Stand-in for the logging library's LogNode (package com.ibm.log), which is not to be had here.
package com.ibm.log;

import java.util.Properties;

/** A named, configurable part of the logging set-up. */
public class LogNode {
    private String name;

    public LogNode() {
    }

    public LogNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The settings of this node; subclasses add theirs. */
    public Properties getConfig() {
        Properties p = new Properties();
        if (name != null)
            p.put("name", name);
        return p;
    }

    /** Applies the settings given; a key that is absent leaves its value as it is. */
    public void setConfig(Properties config) {
        String s = config.getProperty("name");
        if (s != null)
            name = s;
    }
}
