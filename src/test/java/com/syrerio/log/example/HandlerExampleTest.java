/*
 * Runs HandlerExample.main in the test JVM and checks the copies and snap files it leaves under a
 * temporary base directory.
 */
package com.syrerio.log.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandlerExampleTest {

    @Test
    void leavesCopiesAndSnapFiles(@TempDir File tmp) throws Exception {
        File app = new File(tmp, "app.log");
        Files.writeString(app.toPath(), "app");
        File base = new File(tmp, "ffdc");
        // Two arguments keep main away from its System.exit path, which would end the test JVM.
        HandlerExample.main(new String[] { base.getPath(), app.getPath() });

        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        String[] copies = new File(base, today).list();
        // Expects exactly the timestamped app.log copy from the copier and copies.zip from the
        // zipper.
        assertTrue(copies.length == 2 && String.join(" ", copies).matches(".*app\\.log\\.\\d{6}.*")
                   && String.join(" ", copies).contains("copies.zip"), String.join(" ", copies));
        String snap = Files.readString(new File(base, "snaps/snap1.log").toPath());
        assertTrue(snap.contains("Write to the database failed") && !snap.contains("Service stopped"), snap);
        String user = Files.readString(new File(base, "user/" + today + "/userSnap1.log").toPath());
        assertTrue(user.contains("Service stopped"), user);
    }
}
