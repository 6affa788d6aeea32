package com.syrerio.log.util;

import java.io.FilePermission;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Helpers shared by the FFDC handlers.
 */
public class FFDCUtil {

    private static final ResourceBundle messages =
        ResourceBundle.getBundle("com.syrerio.log.util.ffdcmsg");

    /**
     * The text of the key in the FFDC message bundle, with the inserts in place of {0}, {1} ...
     */
    public static String getLogMsg(String key, String... inserts) {
        return MessageFormat.format(messages.getString(key), (Object[]) inserts);
    }

    /**
     * Throws SecurityException when a security manager refuses read or write access to the path;
     * without a security manager it does nothing.
     */
    public static void checkFilePermissions(String dir) throws SecurityException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new FilePermission(dir, "read,write"));
    }
}
