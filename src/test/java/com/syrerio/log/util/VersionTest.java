/*
 * Starts the Version main class in a new JVM and checks its exit status and the name and version
 * it prints.
 */
package com.syrerio.log.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.log.JavaRun;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void printsToolkitNameAndVersion() throws Exception {
        JavaRun r = JavaRun.run(new File("."), List.of(), "com.syrerio.log.util.Version");
        assertEquals(0, r.status);
        assertTrue(r.out.startsWith("First Failure Data Capture Toolkit"), r.out);
        assertTrue(r.out.contains(" " + Constants.FFDC_VERSION + " "), r.out);
    }
}
