/*
 * Checks the database backup and restore round trip under Robolectric. writeBackup writes
 * Backup.txt into the activity's files. BackupTask uploads that file, and RestoreTask downloads
 * into Restore.txt and applies it. Both tasks go through a stub service set up as the proxy. Each
 * helper starts its task and then polls isTaskRunning until it turns false, so the assertions
 * after it see the finished work.
 */
package com.ellarix.ilearnmore_campus.database;

import static com.ellarix.ilearnmore_campus.AppTestSupport.waitFor;
import static com.ellarix.ilearnmore_campus.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ellarix.ilearnmore_campus.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import servicestub.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerBackupTest {
    private static final String DATE = "1403\\10\\11";
    private static final String SESSION = "{C3..9.1.50781}";
    private static final String LOG = "{.5.50781}";

    /**
     * Started fresh for every test and stopped after it, so no request carries over from one test
     * to the next.
     */
    private ServiceStub server;
    private DatabaseManager database;
    private Activity screen;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        server = ServiceStub.start();
        server.useAsProxy();
        screen = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void upload() {
        // The task is stored on the manager before it runs, since isTaskRunning is what the wait
        // below polls.
        database.backupTask = database.new BackupTask(screen, DATE);
        database.backupTask.execute("https://service.example/ILMBP.aspx",
                screen.getFileStreamPath("Backup.txt").getAbsolutePath());
        waitFor(() -> !database.isTaskRunning());
    }

    private void restore() {
        database.restoreTask = database.new RestoreTask(screen);
        database.restoreTask.execute("https://service.example/ILMRP.aspx",
                screen.getFileStreamPath("Restore.txt").getAbsolutePath());
        waitFor(() -> !database.isTaskRunning());
    }

    private String item(int id) {
        // The six columns follow updateItem's argument order: box, correct count, wrong count,
        // total time, a fifth date column, then the next review key.
        return rows("SELECT BDACL, B1844R, B18A8R, B1BE1E, B1FFAE, B1BCBE FROM B3FAK WHERE I719D=" + id);
    }

    @Test
    public void backupWritesTheDateThenReversedHexRecords() throws IOException {
        database.updateItem(1, 2, 3, 0, 26, 20250105);
        database.sessionTable.insertSession(20250101, 1, 9, 0, 60);
        database.dailyLogTable.insertLog(20250101, 5, 0);

        // writeBackup reports success with true; the file is then read back whole as UTF-8.
        assertTrue(database.writeBackup(DATE));
        String backup;
        try (FileInputStream in = screen.openFileInput("Backup.txt")) {
            backup = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The date leads the file with no separator and is followed at once by brace-delimited
        // records, the first of them built from the item just changed.
        assertTrue(backup.startsWith(DATE + "{90781..A1..3.2.1}{......2}{......3}"));
        assertTrue(backup.endsWith("{......046}" + SESSION + LOG));
        // Each record opens with one brace, so counting the pieces after splitting on it counts
        // records: 1600 + 2, the last two being the session and log records named in the end
        // check.
        assertEquals(1600 + 2, backup.split("\\{").length - 1);
    }

    @Test
    public void restoreTellsRecordsByFieldCountAndAddsTheDateOffset() throws IOException {
        try (FileOutputStream out = screen.openFileOutput("Backup.txt", 0)) {
            // The item record here has one more dotted field than the one writeBackup produced
            // above, and the records after the log have still other field counts.
            out.write((DATE + "{90781.50781.A1..3.2.1}" + SESSION + LOG + "{1.1.1.2}{1.3}{1.1.1.1.1.3}{.1.1.1.1.1.1.4}").getBytes());
        }
        // The upload comes first; the restore then reads back through the same stub.
        upload();
        // Added after the upload, so its absence after restore shows the session table ends up
        // holding only the backed-up rows.
        database.sessionTable.insertSession(20250202, 2, 1, 1, 10);
        // Saved before restore so the check below can require item 4 to come out unchanged.
        String item4 = item(4);

        restore();

        // Item 1 now carries 20250101 in its fifth column, while the next test, whose file lacks
        // the extra field, ends with 0 there.
        assertEquals("2,3,0,26,20250101,20250105;", item(1));
        assertEquals(item4, item(4));
        assertEquals("20250101,1,9,0,60;", rows("SELECT * FROM P29CAG"));
        assertEquals("20250101,5,0;", rows("SELECT * FROM P2A37G"));
    }

    @Test
    public void restoreKeepsADateThatWasNeverSetAtZero() {
        database.updateItem(1, 2, 3, 0, 26, 20250105);
        assertTrue(database.writeBackup(DATE));
        upload();
        restore();
        // The fifth column was never set for this item, so after a full round trip it must still
        // read 0.
        assertEquals("2,3,0,26,0,20250105;", item(1));
    }
}
