package com.ellarix.ilearnmore_campus.database;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.main.MainActivity;
import com.ellarix.ilearnmore_campus.model.ItemCounts;
import com.ellarix.ilearnmore_campus.model.ItemGuideSummary;
import com.ellarix.ilearnmore_campus.model.WordItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Manages the SQLite database lifecycle and provides data access methods.
 *
 * <p>Each course database has its own file and minimum record count. Provides
 * item, session, daily log, and backup/restore operations over HTTP.
 */
@SuppressWarnings({"WeakerAccess", "unused", "ResultOfMethodCallIgnored", "TryFinallyCanBeTryWithResources", "AccessStaticViaInstance", "CharUsedInArithmeticContext", "StringConcatenationInLoop"})
public final class DatabaseManager {

    public static DatabaseManager instance;

    /** The currently selected database index. */
    public int selectedIndex;

    /** Table helper for the B3FAK item data table. */
    public ItemTable itemTable = new ItemTable(this);
    /** Table helper for the P29CAG test session table. */
    public SessionTable sessionTable = new SessionTable(this);
    /** Table helper for the P2A37G daily log table. */
    public DailyLogTable dailyLogTable = new DailyLogTable(this);

    /** Application context used for resource access and database operations. */
    public Context context;
    public ActivationManager decoder;
    DatabaseHelper dbHelper = null;

    public Activity activity;
    public BackupTask backupTask = null;
    public RestoreTask restoreTask = null;
    public SQLiteDatabase database;
    String dbName;
    private int minRecords;

    public DatabaseManager(ActivationManager decoderManager, Context appContext) {
        decoder = decoderManager;
        context = appContext;
    }

    public static DatabaseManager getInstance(ActivationManager decoderManager, Context appContext) {
        instance = new DatabaseManager(decoderManager, appContext);
        return instance;
    }

    public static int getIntColumn(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    // Zero is written as an empty string so that backup lines stay short; restore turns empty
    // fields back into 0.
    static String getHexColumn(Cursor cursor, String columnName) {
        final int value = getIntColumn(cursor, columnName);
        return value == 0 ? "" : Integer.toHexString(value).toUpperCase();
    }

    // Dates are stored as hex relative to 20150000
    static String getOffsetHexColumn(Cursor cursor, String columnName) {
        final int value = getIntColumn(cursor, columnName);
        return value == 0 ? "" : Integer.toHexString(value - 20150000).toUpperCase();
    }

    // The table name is placed into the SQL text directly, so it must be a plain identifier.
    private boolean tableExists(String tableName) {
        final String sql = "Select Count(*) From sqlite_master Where type='table' AND name='" + tableName + "';";
        Cursor cursor;
        int records = 0;

        // Open data table
        cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                records = cursor.getInt(0);
            }
            cursor.close();
        }

        return records > 0;
    }

    private List<WordItem> readWidgetItems() {
        final List<WordItem> savedItems = new ArrayList<>();
        InputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        WordItem wordItem;

        // Read from app folder
        try {
            inputStream = context.openFileInput("widget.txt");
            if (inputStream != null) {
                objectInputStream = new ObjectInputStream(inputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (objectInputStream != null) {
            // The loop ends at the first failed read, including end of file, and keeps every item
            // read before it.
            while (true) {
                try {
                    // Read saved items
                    wordItem = (WordItem) objectInputStream.readObject();
                    if (wordItem != null) {
                        savedItems.add(wordItem);
                    } else {
                        break;
                    }
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                    break;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    break;
                }
            }
        }
        try {
            if (objectInputStream != null)
                objectInputStream.close();
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return savedItems;
    }

    // Returns 0 when there are no rows; a NULL column value also reads as 0.
    public int queryInt(String sql, String columnName) {
        Cursor cursor;
        int value = 0;

        // Open data table
        cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = getIntColumn(cursor, columnName);
            }
            cursor.close();
        }
        return value;
    }

    public long insert(String tableName, ContentValues initialValues) {
        return database.insert(tableName, null, initialValues);
    }

    public Cursor query(String tableName, String[] columns, String whereClause, String orderBy) {
        Cursor cursor;

        cursor = database.query(false, tableName, columns, whereClause, null, null, null, null, orderBy);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
            } else {
                // An empty result is returned as null and not as an empty cursor, so callers must
                // check for null; a non-null result is already on its first row.
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    // A null column value makes encoded null and the length call throws, so every decoded column
    // must hold a string.
    public String getDecodedString(Cursor cursor, String columnName) {
        final String encoded = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        char character, decoded;
        int length, value, i;
        StringBuilder unicode = new StringBuilder();

        length = encoded.length();
        i = 0;
        // Decodes the stored text one character at a time: '}', '~' and char 127 are escapes
        // followed by one, two or three characters whose low 6 bits are packed into one char, and
        // every other character is mapped through the active character table.
        while (i < length) {
            character = encoded.charAt(i);
            switch (character) {
                case '}':
                    // 6 bits from the next character
                    value = character;
                    // When an escape is the last character, or has too few characters after it,
                    // the escape character itself is output unchanged.
                    if (i < length - 1) {
                        value = 0;
                        final char first = encoded.charAt(i + 1);
                        value = value | (first & 0x3F);
                        i += 1;
                    }
                    decoded = (char) value;
                    break;
                case '~':
                    // 12 bits from the next two characters
                    value = character;
                    if (i < length - 2) {
                        value = 0;
                        final char first = encoded.charAt(i + 1);
                        value = value | (first & 0x3F);
                        // Two following characters give 12 bits, the first in the high six; an
                        // 18-bit value from the char 127 escape is truncated to 16 bits by the
                        // char cast.
                        value = value << 6;
                        final char second = encoded.charAt(i + 2);
                        value = value | (second & 0x3F);
                        i += 2;
                    }
                    decoded = (char) value;
                    break;
                case 127:
                    // 18 bits from the next three characters
                    value = character;
                    if (i < length - 3) {
                        value = 0;
                        final char first = encoded.charAt(i + 1);
                        value = value | (first & 0x3F);
                        value = value << 6;
                        final char second = encoded.charAt(i + 2);
                        value = value | (second & 0x3F);
                        value = value << 6;
                        final char third = encoded.charAt(i + 3);
                        value = value | (third & 0x3F);
                        i += 3;
                    }
                    decoded = (char) value;
                    break;
                default:
                    // Map through the active character table, '?' if out of range
                    value = character;
                    // Characters at or beyond the length of the active table are replaced by 63,
                    // which is '?'.
                    if (value < decoder.charTables[decoder.tokenOffset].length)
                        value = decoder.charTables[decoder.tokenOffset][value];
                    else
                        value = 63;
                    decoded = (char) value;
                    break;
            }
            unicode.append(decoded);
            i += 1;
        }

        return unicode.toString();
    }

    /**
     * Updates an item row in the B3FAK table with the given values.
     *
     * @param itemId     item identifier
     * @param boxNumber  Leitner box number
     * @param correctCount correct answers
     * @param wrongCount   wrong answers
     * @param totalTime    time spent, in seconds
     * @param reviewDate   date key of the next review, stored in the B1BCBE column
     */
    public void updateItem(int itemId, int boxNumber, int correctCount, int wrongCount, int totalTime,
                           int reviewDate) {
        ContentValues values = new ContentValues();
        // Update user test results
        values.put("I719D", itemId);
        values.put("BDACL", boxNumber);
        values.put("B1844R", correctCount);
        values.put("B18A8R", wrongCount);
        values.put("B1BE1E", totalTime);
        values.put("B1BCBE", reviewDate);

        // The update matches on item id through whereItemId, and the id column is also set to the
        // same value.
        update("B3FAK", ItemTable.whereItemId(itemId), values);
    }

    // The install thread check needs dbHelper, so this must not be called before selectDatabase
    // has run.
    public boolean isTaskRunning() {
        return (restoreTask != null && restoreTask.getStatus() == AsyncTask.Status.RUNNING)
                || (backupTask != null && backupTask.getStatus() == AsyncTask.Status.RUNNING)
                || (dbHelper.installThread != null && dbHelper.installThread.isAlive());
    }

    /**
     * Selects and opens the database for the given course index.
     *
     * <p>Installs the database from assets if missing, and reinstalls it when it
     * holds too few items or lacks the log tables.
     *
     * @param dbIndex course database index
     * @return {@code true} always
     */
    public boolean selectDatabase(int dbIndex) {
        // The file name and minimum item count come from parallel arrays in AppConstants, so
        // dbIndex must be valid for both arrays.
        selectedIndex = dbIndex;

        // Get file name and minimum records
        dbName = AppConstants.dbFileNames[dbIndex];
        minRecords = AppConstants.dbVersions[dbIndex];

        // Install database if not exists
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabaseAndInstall();

        boolean update = false;

        if (dbHelper.isDatabaseInstalled()) {
            // Tables are counted only after any asset copy has finished; while the copy thread is
            // alive the counts would reflect a partial file, so no reinstall decision is made
            // then.
            if (dbHelper.installThread == null || !dbHelper.installThread.isAlive()) {
                // Open data table
                final int records = itemTable.countItems();

                // Update if needed
                if (records < minRecords) {
                    update = true;
                } else if (!tableExists("P2A37G")) {
                    update = true;
                } else if (!tableExists("P29CAG")) {
                    update = true;
                }
            }
        }

        // Replace the current database with the asset database of the same name
        if (update) {
            if (dbHelper.isDatabaseInstalled()) {
                // The helper is closed before the delete so no open handle points at the removed
                // file; the next getWritableDatabaseAndInstall then sees a first install and
                // starts a new copy thread.
                if (database.isOpen())
                    dbHelper.close();
                dbHelper.context.deleteDatabase(dbName);
            }
            database = dbHelper.getWritableDatabaseAndInstall();
        }

        return true;
    }

    /**
     * Deletes all rows from the specified table and vacuums the database.
     *
     * @param tableName the table to clear
     * @return {@code true} if rows were deleted
     */
    public boolean clearTable(String tableName) {
        // VACUUM runs even when no rows were deleted; the return value only reports whether rows
        // were removed.
        boolean dataCleared = (database.delete(tableName, null, null) != 0);

        // Clear database
        database.execSQL("VACUUM;");

        return dataCleared;
    }

    /**
     * Updates table rows matching the given where clause.
     *
     * @param tableName   the table to update
     * @param whereClause SQL where clause
     * @param values      column-value pairs to set
     * @return {@code true} if rows were updated
     */
    public boolean update(String tableName, String whereClause, ContentValues values) {
        return (database.update(tableName, values, whereClause, null) != 0);
    }

    boolean writeWidgetItems(List<ItemGuideSummary> selectedItems, int lastRestoreDate) {
        final RegistryPrefs appPrefs = new RegistryPrefs(context);
        OutputStream outStream;
        ObjectOutputStream objectOutputStream;
        List<WordItem> newItems;
        ItemGuideSummary itemGuide;
        WordItem wordItem;
        int totalItems = 0;

        // Existing widget items are kept only when the stored WidgetFileDate equals
        // lastRestoreDate; otherwise the file is rebuilt from the selected items alone.
        if (lastRestoreDate == appPrefs.getInt("WidgetFileDate", 0)) {
            // Read widget items
            newItems = readWidgetItems();
            // Assigns current total items
            totalItems = newItems.size();
        } else {
            newItems = new ArrayList<>();
        }

        if (selectedItems.size() > 0) {
            for (int i = 0; i < selectedItems.size(); i++) {
                itemGuide = selectedItems.get(i);

                // Read item
                wordItem = loadItem(itemGuide.id);

                // Add selected item again
                if (itemGuide.box == 1) {
                    totalItems++;
                    newItems.add(wordItem);
                }
            }
        }

        // Prepare output file
        try {
            // The file is rewritten in full each time; readWidgetItems reads objects until a read
            // fails or returns null.
            outStream = context.openFileOutput("widget.txt", Context.MODE_MULTI_PROCESS);
            objectOutputStream = new ObjectOutputStream(outStream);
            // Save items to the file one by one
            for (int i = 0; i < newItems.size(); i++) {
                final WordItem item = newItems.get(i);
                objectOutputStream.writeObject(item);
            }
            objectOutputStream.close();
            outStream.close();
        } catch (IOException e) {
            return false;
        }

        // Store restore date/ time in the Registry
        appPrefs.putInt("WidgetFileDate", lastRestoreDate);
        // Store widget total items in the Registry
        appPrefs.putInt("WidgetTotalItems", totalItems);

        return true;
    }

    /**
     * Returns the average time per test for the last 10 practice sessions.
     *
     * @return average time per test, or 0
     */
    public int getAverageTimePerTest() {
        // Uses the 10 most recent sessions by LACFE. Integer division truncates, and a zero total
        // of tests gives NULL in SQLite, which reads as 0.
        final String sql = "SELECT (SumOfTotalTime/SumOfTotalTests) As Result From (" +
                "   SELECT Sum(TotalTests) As SumOfTotalTests, Sum(T11FAE) As SumOfTotalTime From (" +
                "      SELECT (CBB6T+W643G) As TotalTests, T11FAE FROM P29CAG ORDER by LACFE DESC LIMIT 10" +
                "   )" +
                ");";
        return queryInt(sql, "Result");
    }

    /**
     * Returns the row count of the specified table, or -1 if the table does not exist.
     *
     * @param tableName the table to count
     * @return row count or -1
     */
    public int countRows(String tableName) {
        Cursor cursor;
        int rows = -1;

        if (tableExists(tableName)) {
            final String sql = "SELECT COUNT(*) As cnt FROM " + tableName + ";";
            cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    rows = getIntColumn(cursor, "cnt");
                }
                cursor.close();
            }
        }

        return rows;
    }

    /**
     * Checks whether the day's new items have been added: the date key stored when new items
     * were last added reaches the given one.
     *
     * @param dayKey date key of the day
     * @return {@code true} if new items were added on that day or later
     */
    public boolean hasNewItemsFor(int dayKey) {
        final UserSettings userData = UserSettings.getInstance();
        final SharedPreferences appPrefs = context.getSharedPreferences(userData.prefsName, Context.MODE_PRIVATE);
        final int newsLogKey = appPrefs.getInt("NewsLogKey", 0);

        return newsLogKey >= dayKey;
    }

    /**
     * Returns the overall score percentage across the last 10 test sessions.
     *
     * @return score as a percentage (0-100)
     */
    public int getScorePercent() {
        // For example 45 correct and 5 wrong give 4500 / 50 = 90. With no rows the division yields
        // NULL, which reads as 0.
        final String sql = "SELECT ((SumOfCorrect*100)/(SumOfCorrect+SumOfWrong)) As Result From (" +
                "   SELECT Sum(CBB6T) As SumOfCorrect, Sum(W643G) As SumOfWrong FROM (" +
                "      SELECT CBB6T, W643G FROM P29CAG ORDER by LACFE DESC LIMIT 10" +
                "   )" +
                ");";
        return queryInt(sql, "Result");
    }

    /**
     * Returns the number of items in the given Leitner box.
     *
     * @param boxNumber Leitner box number
     * @return item count in that box
     */
    public int countItemsInBox(int boxNumber) {
        // The HAVING filter on the grouped box means a box with no items returns no row, and
        // queryInt then returns 0.
        final String sql = "SELECT Count(I719D) AS CountOfItemID FROM B3FAK GROUP BY BDACL HAVING (BDACL=" + boxNumber + ");";
        return queryInt(sql, "CountOfItemID");
    }

    /**
     * Writes the current database state to a backup text file.
     *
     * @param backupDate timestamp for the backup header
     * @return {@code true} if the backup was written successfully
     */
    public boolean writeBackup(String backupDate) {
        OutputStream outputStream;
        OutputStreamWriter outputStreamWriter;
        boolean result = false;

        try {
            outputStream = context.openFileOutput("Backup.txt", Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(outputStream);

            outputStreamWriter.write(backupDate);

            // Item data table
            itemTable.writeBackup(outputStreamWriter);

            // Test session data table
            sessionTable.writeBackup(outputStreamWriter);

            // Daily log data table
            dailyLogTable.writeBackup(outputStreamWriter);

            // Close the file
            outputStreamWriter.flush();
            outputStreamWriter.close();

            result = true;
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Returns the accuracy percentage from the last 10 daily log entries.
     *
     * @return accuracy as a percentage (0-100)
     */
    public int getAccuracyPercent() {
        final String sql = "SELECT ((Sum(I844E)*100)/(Sum(I844E)+Sum(L3FEE))) As Result From (\n" +
                "   SELECT I844E, L3FEE FROM P2A37G ORDER by LACFE DESC LIMIT 10" +
                ");";
        return queryInt(sql, "Result");
    }

    /**
     * Returns the accuracy percentage for a specific difficulty level.
     *
     * @param level difficulty level
     * @return accuracy as a percentage (0-100)
     */
    public int getAccuracyForLevel(int level) {
        // Correct answers are multiplied by 100 before the integer division so the result is a
        // whole percentage and not 0 or 1.
        final String sql = "SELECT ((Sum(CBB6T)*100)/(Sum(W643G)+Sum(CBB6T))) As Result FROM P29CAG " +
                " Where (L628L=" + level + ");";
        return queryInt(sql, "Result");
    }

    /**
     * Returns the number of daily log entries.
     *
     * @return number of log dates
     */
    public int countLogDates() {
        final String sql = "SELECT count(LACFE) as CountOfLogDate from P2A37G;";
        return queryInt(sql, "CountOfLogDate");
    }

    /**
     * Loads a full word item by ID, including all text fields and Leitner data.
     *
     * @param itemId the item identifier
     * @return the populated word item
     */
    public WordItem loadItem(int itemId) {
        final WordItem wordItem = new WordItem();

        // Open P table
        Cursor cursor = itemTable.queryItem(itemId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                wordItem.id = itemId;
                wordItem.word = getDecodedString(cursor, "W43BD");
                wordItem.pronunciation = getDecodedString(cursor, "P1E7S");
                wordItem.meaning = getDecodedString(cursor, "P12D8S");
                wordItem.example = getDecodedString(cursor, "SB79D");
                wordItem.exampleMeaning = getDecodedString(cursor, "WE76E");
                wordItem.imageFile = getDecodedString(cursor, "PBD3E");
                wordItem.audioFile = getDecodedString(cursor, "E5B8N");
                wordItem.category = getDecodedString(cursor, "P5C3N");
                wordItem.sentence = getDecodedString(cursor, "EE98E");
                wordItem.sentenceMeaning = getDecodedString(cursor, "PEA3E");
                wordItem.box = getIntColumn(cursor, "BDACL");
                wordItem.level1 = getIntColumn(cursor, "B1844R");
                wordItem.level2 = getIntColumn(cursor, "B18A8R");
                wordItem.level3 = getIntColumn(cursor, "B1BE1E");
                wordItem.score = getIntColumn(cursor, "B1FFAE");
            }
            cursor.close();
        }

        return wordItem;
    }

    /**
     * Returns the largest box count among boxes 1-6.
     *
     * @return the maximum item count in any single box (1-6)
     */
    public int getMaxItemCount() {
        // Only boxes 1 to 6 are counted; box 0 and boxes above 6 are left out of the maximum.
        final String sql = "SELECT Max(CountOfItemID) As Result From (\n" +
                "   SELECT Count(I719D) AS CountOfItemID FROM B3FAK GROUP BY BDACL" +
                " HAVING ( (BDACL<7) AND (BDACL>0) )" +
                ");";
        return queryInt(sql, "Result");
    }

    /**
     * Loads the Leitner record for a single item without the full word fields.
     *
     * @param itemId the item identifier
     * @return an {@link ItemCounts} containing Leitner counters for the item
     */
    public ItemCounts loadRecord(int itemId) {
        final ItemCounts itemRecord = new ItemCounts();

        // Open P table
        Cursor cursor = itemTable.queryItem(itemId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                itemRecord.id = itemId;
                itemRecord.box = getIntColumn(cursor, "BDACL");
                itemRecord.correctCount = getIntColumn(cursor, "B1844R");
                itemRecord.wrongCount = getIntColumn(cursor, "B18A8R");
                itemRecord.totalTime = getIntColumn(cursor, "B1BE1E");
                itemRecord.startDate = getIntColumn(cursor, "B1FFAE");
                itemRecord.nextReview = getIntColumn(cursor, "B1BCBE");
            }
            cursor.close();
        }

        return itemRecord;
    }

    /**
     * Returns a composite status code for the user's best-performing level.
     *
     * @return composite status code combining level (tens digit) and grade (units digit)
     */
    public int getBestLevelStatus() {
        int bestAccuracy = 0;
        int bestLevel = 0;
        int accuracy;

        // Get Best accuracy percent
        for (int level = 1; level < 7; level++) {
            accuracy = getAccuracyForLevel(level);
            if (accuracy > bestAccuracy) {
                bestAccuracy = accuracy;
                bestLevel = level;
            }
        }

        int levelGrade = 0;
        if (bestAccuracy >= 70) {
            levelGrade = 1;
        }
        if (bestAccuracy >= 80) {
            levelGrade = 2;
        }
        if (bestAccuracy >= 90) {
            levelGrade = 3;
        }
        // Below 70 percent no level counts
        if (bestAccuracy < 70) {
            bestLevel = 0;
        }
        // Composite value
        return bestLevel * 10 + levelGrade;
    }

    public final class RestoreTask extends AsyncTask {
        private ProgressDialog waitDialog;
        private ProgressDialog progressDialog;
        private String responseText = "";
        private Context context;

        public RestoreTask(Context context) {
            this.context = context;
        }

        private Integer doRestore(String... params) {
            final String serverUrl = params[0];
            final String targetFileUri = params[1];
            FileOutputStream fileOutputStream = null;
            BufferedReader bufferedReader = null;
            HttpURLConnection connection = null;
            DataOutputStream dataOutputStream;
            InputStream fileInputStream;
            InputStreamReader fileInputStreamReader;
            BufferedReader bufferedFileReader;
            String line;
            StringTokenizer restoreTokenizer, fieldTokenizer;
            String restoreLogs, restoreData, token, hex;
            int i, totalRestore, progress, fieldIndex;
            int[] decodedValue = new int[10];
            int result = 0;

            try {
                URL url = new URL(serverUrl);

                // Create a HTTP request to the url
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                connection.setRequestMethod("POST");
                connection.setConnectTimeout(20000);

                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                try {
                    // The request body is form-encoded text without URL escaping, so the serial
                    // and dbName must contain no '&' or '='.
                    dataOutputStream.writeBytes("RequestID=" + decoder.getDisplaySerial() + "&DbName=" + dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                dataOutputStream.flush();

                responseText = "";
                // status "200" means file found and is going to be downloaded
                if (connection.getResponseCode() == 200) {
                    final File file = new File(targetFileUri);
                    // Response
                    fileOutputStream = new FileOutputStream(file);
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while (true) {
                        String responseLine = bufferedReader.readLine();
                        if (responseLine == null)
                            break;
                        responseText = responseText.concat(responseLine);
                        // readLine strips line breaks, so the saved file holds the whole response
                        // as a single line.
                        fileOutputStream.write(responseLine.getBytes());
                    }
                    bufferedReader.close();
                    fileOutputStream.close();
                    result = 1;
                }

                dataOutputStream.close();
            } catch (Exception e) {
                result = 0;
                e.printStackTrace();
            } finally {
                try {
                    if (bufferedReader != null) bufferedReader.close();
                    if (fileOutputStream != null) fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // An empty body or "No data" in a 200 answer yields -1, which the UI reports as no
            // backup; a failed connection or another status stays 0, a connection error.
            if (result > 0 && (responseText.isEmpty() || responseText.compareToIgnoreCase("No data") == 0)) {
                result = -1;
            }

            if (result > 0) {
                if (responseText.compareToIgnoreCase("Bad request") != 0) {
                    // Clear current test session data
                    clearTable("P29CAG");
                    // Clear past daily log records
                    clearTable("P2A37G");

                    // Reset News and Promo logs
                    UserSettings userData = UserSettings.getInstance();
                    SharedPreferences appPrefs = context.getSharedPreferences(userData.prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = appPrefs.edit();
                    // The news log key is removed so hasNewItemsFor starts again from 0 after a
                    // restore.
                    editor.remove("NewsLogKey");
                    editor.commit();

                    progress = 0;
                    publishProgress(new Integer[]{progress});

                    // Read restored data from reply file
                    try {
                        // Restore.txt is read from the app files folder, so targetFileUri must
                        // name that same file for the download to be picked up.
                        fileInputStream = context.openFileInput("Restore.txt");
                        if (fileInputStream != null) {
                            fileInputStreamReader = new InputStreamReader(fileInputStream);
                            bufferedFileReader = new BufferedReader(fileInputStreamReader);

                            // Each line has a 10-character prefix that is skipped, followed by
                            // brace-delimited records. Lines shorter than 10 characters are
                            // skipped.
                            while ((line = bufferedFileReader.readLine()) != null) {
                                if (line.length() < 10)
                                    continue;
                                hex = line.substring(0, 10);
                                restoreLogs = line.substring(10);

                                // Process progress
                                totalRestore = restoreLogs.length();
                                i = 0;

                                // Restore parts
                                restoreTokenizer = new StringTokenizer(restoreLogs, "{}");
                                while (restoreTokenizer.hasMoreElements()) {
                                    // Read data inside braces
                                    restoreData = restoreTokenizer.nextElement().toString();

                                    // Process progress
                                    i += restoreData.length() + 2;
                                    // Progress is the percentage of the line consumed so far;
                                    // publishing only on change keeps UI updates to at most about
                                    // 100 per line.
                                    progress = i * 100 / totalRestore;
                                    if (progressDialog.getProgress() != progress)
                                        publishProgress(new Integer[]{progress});

                                    // All in one
                                    token = restoreData;
                                    // Fields are stored reversed
                                    token = new StringBuilder(token).reverse().toString() + ".";
                                    // Fill empty tokens with ZERO
                                    while (token.contains("..")) {
                                        token = token.replace("..", ".0.");
                                    }
                                    fieldTokenizer = new StringTokenizer(token, ".");
                                    fieldIndex = 0;
                                    while (fieldTokenizer.hasMoreElements()) {
                                        token = fieldTokenizer.nextElement().toString();
                                        // Fields beyond ten are counted but not stored, so such a
                                        // record matches no known field count and is ignored.
                                        if (fieldIndex < decodedValue.length) {
                                            if (token.isEmpty()) {
                                                // Set '0' for empty fields
                                                decodedValue[fieldIndex] = 0;
                                            } else {
                                                // Hex field
                                                decodedValue[fieldIndex] = Integer.parseInt(token, 16);
                                            }
                                        }
                                        fieldIndex++;
                                    }

                                    // A seven-field item record updates an existing row only and
                                    // never inserts, so items missing from the current database
                                    // are skipped.
                                    if (fieldIndex == 7) {
                                        // Item data: the last two fields are offset dates
                                        // The last two item fields were written relative to
                                        // 20150000; an empty field was a 0 date and stays 0.
                                        if (decodedValue[5] != 0) decodedValue[5] += 20150000;
                                        if (decodedValue[6] != 0) decodedValue[6] += 20150000;
                                        ContentValues values = new ContentValues();
                                        values.put("I719D", decodedValue[0]);
                                        values.put("BDACL", decodedValue[1]);
                                        values.put("B1844R", decodedValue[2]);
                                        values.put("B18A8R", decodedValue[3]);
                                        values.put("B1BE1E", decodedValue[4]);
                                        // Restore writes field 5 to B1FFAE and field 6 to B1BCBE,
                                        // the same order the item backup wrote them in.
                                        values.put("B1FFAE", decodedValue[5]);
                                        values.put("B1BCBE", decodedValue[6]);
                                        update("B3FAK", ItemTable.whereItemId(decodedValue[0]), values);
                                    } else if (fieldIndex == 5) {
                                        // Session data: Date.Level.CorrectAnswers.WrongAnswers.Time
                                        decodedValue[0] += 20150000;
                                        sessionTable.insertSession(decodedValue[0], decodedValue[1], decodedValue[2], decodedValue[3], decodedValue[4]);
                                    } else if (fieldIndex == 3) {
                                        // Daily log data: Date.CorrectAnswers.WrongAnswers
                                        decodedValue[0] += 20150000;
                                        dailyLogTable.insertLog(decodedValue[0], decodedValue[1], decodedValue[2]);
                                    }
                                }
                            }

                            // Close the file
                            fileInputStream.close();
                        }
                    } catch (FileNotFoundException e) {
                        result = 0;
                    } catch (IOException e) {
                        result = 0;
                    } catch (NumberFormatException e) {
                        result = 0;
                    }
                    // Delete restore file
                    context.deleteFile("Restore.txt");
                } else {
                    result = 0;
                }
            }

            return result;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return doRestore(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected final void onPostExecute(Object result) {
            progressDialog.dismiss();
            waitDialog.dismiss();

            if (((Integer) result) == 0) {
                Toast.makeText(context, R.string.TEXT_CONNECTION_ERR,
                        Toast.LENGTH_LONG).show();
            } else if (((Integer) result) == -1) {
                Toast.makeText(context, R.string.TEXT_NO_BACKUP,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.TEXT_RESTORE_SUCCESSFUL,
                        Toast.LENGTH_LONG).show();

                // Restart the main screen so it reloads the restored database
                if (activity != null) {
                    // The restart is only done when activity is set; otherwise only the toast is
                    // shown.
                    final Intent mainMenu = new Intent(context, MainActivity.class);
                    mainMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(mainMenu);
                    // Close current viewer
                    activity.finish();
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // Wait dialog
            final String title = context.getString(R.string.MSG_CONNECTING);
            final String message = context.getString(R.string.MSG_RESTORE);
            waitDialog = ProgressDialog.show(context, title, message);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);

            // Progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(R.string.MSG_UPDATE_BANK));
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            // The wait dialog stays up until the first progress above zero, then the progress bar
            // replaces it.
            if (((Integer[]) values)[0] > 0) {
                waitDialog.dismiss();
                progressDialog.show();
            }
            progressDialog.setProgress(((Integer[]) values)[0]);
        }
    }

    public final class BackupTask extends AsyncTask {
        private ProgressDialog waitDialog;
        private String responseText = "";
        private String backupDate = "";
        private Context context;

        public BackupTask(Context context, String backupDate) {
            this.context = context;
            this.backupDate = backupDate;
        }

        private Integer uploadBackup(String... params) {
            final String serverUrl = params[0];
            final String sourceFileUri = params[1];
            File sourceFile;
            FileInputStream fileInputStream = null;
            DataOutputStream dataOutputStream;
            BufferedInputStream bufferedInputStream;
            HttpURLConnection connection = null;
            final int maxBufferSize = 1024;
            byte[] buffer;
            int bufferSize, bytesRead;
            int result = 0;

            try {
                sourceFile = new File(sourceFileUri);
                fileInputStream = new FileInputStream(sourceFile);

                URL url = new URL(serverUrl);

                // Open a HTTP  connection to  the URL
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                connection.setRequestMethod("POST");
                connection.setConnectTimeout(20000);

                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.writeBytes("RequestID=" + decoder.getDisplaySerial() + "&DbName=" + dbName + "&Chunk=");

                // create a buffer of maximum size
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                buffer = new byte[bufferSize];

                // read file and write it into form...
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    try {
                        dataOutputStream.write(buffer, 0, bufferSize);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        return 0;
                    }

                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                dataOutputStream.flush();
                dataOutputStream.close();
                fileInputStream.close();

                if (connection.getResponseCode() == 200) {
                    // Response
                    bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                    responseText = readStream(bufferedInputStream);
                    result = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileInputStream != null) fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        private static String readStream(InputStream is) throws IOException {
            final BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String total = "";
            String line;
            while ((line = r.readLine()) != null) {
                total += line;
            }
            is.close();
            return total;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return uploadBackup(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected final void onPostExecute(Object result) {
            waitDialog.dismiss();

            // Delete backup file
            context.deleteFile("Backup.txt");

            // Success needs both HTTP 200 and a body of exactly "OK" (case ignored); only then is
            // LastBackupDT saved. Backup.txt is deleted in either case.
            if (((Integer) result) == 0 || responseText.compareToIgnoreCase("OK") != 0) {
                // Error
                Toast.makeText(context, R.string.TEXT_CONNECTION_ERR,
                        Toast.LENGTH_LONG).show();
            } else {
                // Update backup date/ time in the Registry
                final UserSettings userData = UserSettings.getInstance();
                final SharedPreferences appPrefs = context.getSharedPreferences(userData.prefsName, Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = appPrefs.edit();
                editor.putString("LastBackupDT", backupDate);
                editor.commit();

                // Ok
                Toast.makeText(context, R.string.TEXT_BACKUP_SUCCESSFUL,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Wait dialog
            final String title = context.getString(R.string.MSG_CONNECTING);
            final String message = context.getString(R.string.MSG_BACKUP);
            waitDialog = ProgressDialog.show(context, title, message);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
        }
    }

    // Each selectDatabase call builds a new helper bound to the current dbName, and the version is
    // fixed at 3 with empty onCreate and onUpgrade, so schema and rows come only from the asset
    // file copied over the database path.
    final class DatabaseHelper extends SQLiteOpenHelper {
        public Thread installThread = null;
        final Context context;

        DatabaseHelper(Context context) {
            // Force version 3
            super(context, dbName, null, 3);
            this.context = context;
        }

        final String getDatabaseFilePath() {
            return this.context.getDatabasePath(dbName).getPath();
        }

        /**
         * Install the database from a file if it does not exist, then returns the
         * database.
         */
        public final SQLiteDatabase getWritableDatabaseAndInstall() {
            // Call isDatabaseInstalled before getWritableDatabase, which creates
            // the file, to detect a first installation
            final boolean firstTimeInstall = !isDatabaseInstalled();
            SQLiteDatabase db = super.getWritableDatabase();

            if (firstTimeInstall) {
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMessage(context.getString(R.string.MSG_INSTALL_DB));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // The asset is copied on a separate thread while the returned handle already
                // points at the file being overwritten, so callers must not read tables until
                // installThread has finished; selectDatabase and isTaskRunning both check it.
                installThread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            InputStream inputStream = context.getAssets().open(dbName);
                            int size = inputStream.available();
                            // Progress uses a 1000 scale with one step per 1 KB read; for a 500 KB
                            // asset total is 500 and index 250 gives 250 * 1000 / 500 = 500,
                            // halfway. An asset under 1 KB makes total zero and the division
                            // throws.
                            int total = size / 1024;
                            dialog.setMax(1000);
                            String outFileName = getDatabaseFilePath();
                            OutputStream outputStream = new FileOutputStream(outFileName);
                            byte[] buffer = new byte[1024];
                            int index = 0;
                            while (true) {
                                int length = inputStream.read(buffer);
                                if (length <= 0)
                                    break;
                                outputStream.write(buffer, 0, length);
                                int value = index * 1000 / total;
                                dialog.setProgress(value);
                                index += 1;
                            }
                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();
                            dialog.dismiss();
                        } catch (IOException e) {
                            // A copy failure is rethrown as an unchecked exception on the install
                            // thread, so it does not reach the caller of
                            // getWritableDatabaseAndInstall.
                            throw new RuntimeException(e);
                        }
                    }
                });

                // Start the thread
                installThread.start();
            }
            return db;
        }

        /**
         * Installed means the file at the database path opens read-only as SQLite; a missing or
         * unreadable file counts as not installed.
         */
        public final boolean isDatabaseInstalled() {
            try {
                final String databasePath = getDatabaseFilePath();
                SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY).close();
            } catch (SQLiteException e) {
                return false;
            }
            return true;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }


    /**
     * Provides operations for the B3FAK item data table.
     */
    public final class ItemTable {
        public final String[] columns = {"I719D", "W43BD", "P1E7S", "P12D8S", "SB79D", "WE76E", "PBD3E", "E5B8N", "P5C3N", "EE98E",
                "PEA3E", "F2005E", "WD8CN", "WBC5D", "WD60N", "T1286E", "BDACL", "B1844R", "B18A8R", "B1BE1E", "B1BCBE", "B1FFAE"};
        DatabaseManager database;

        ItemTable(DatabaseManager database) {
            this.database = database;
        }

        /**
         * The id is quoted as text; SQLite's column affinity is relied on to make it match an
         * integer column.
         */
        static String whereItemId(int itemId) {
            return "(I719D='" + itemId + "')";
        }

        /**
         * Returns the total number of items in the database.
         *
         * @return item count, or -1 if the table does not exist
         */
        public int countItems() {
            return countRows("B3FAK");
        }

        /**
         * Each item record is seven dot-separated hex fields written reversed inside braces.
         * Restore tells record kinds apart only by field count (7 item, 5 session, 3 log), so
         * changing a field count here breaks restore.
         */
        final void writeBackup(OutputStreamWriter outputStreamWriter) throws IOException {
            Cursor cursor;
            String backupData;

            String[] backupColumns = {"I719D", "BDACL", "B1844R", "B18A8R", "B1BE1E", "B1BCBE", "B1FFAE"};
            cursor = database.query("B3FAK", backupColumns, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        backupData = getHexColumn(cursor, "I719D") + "." +
                                getHexColumn(cursor, "BDACL") + "." +
                                getHexColumn(cursor, "B1844R") + "." +
                                getHexColumn(cursor, "B18A8R") + "." +
                                getHexColumn(cursor, "B1BE1E") + "." +
                                getOffsetHexColumn(cursor, "B1FFAE") + "." +
                                getOffsetHexColumn(cursor, "B1BCBE");

                        // Fields are written reversed inside braces
                        outputStreamWriter.write("{" + new StringBuilder(backupData).reverse().toString() + "}");

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        /**
         * Queries the item table for a single item by ID.
         *
         * @param itemId the item identifier
         * @return a {@link Cursor} positioned on the result, or null if not found
         */
        public final Cursor queryItem(int itemId) {
            return database.query("B3FAK", columns, whereItemId(itemId), null);
        }
    }

    /**
     * Provides operations for the P29CAG test session table.
     */
    public final class SessionTable {
        public final String[] columns = {"LACFE", "L628L", "CBB6T", "W643G", "T11FAE"};
        public DatabaseManager database;

        SessionTable(DatabaseManager database) {
            this.database = database;
        }

        public static ContentValues buildValues(int date, int difficultyLevel, int correctAnswers,
                                                int wrongAnswers, int timeInMinutes) {
            ContentValues values = new ContentValues();
            // Set test pairs
            values.put("LACFE", date);
            values.put("L628L", difficultyLevel);
            values.put("CBB6T", correctAnswers);
            values.put("W643G", wrongAnswers);
            values.put("T11FAE", timeInMinutes);
            return values;
        }

        public static String whereClause(int date, int level) {
            return "(LACFE='" + date + "') AND (L628L='" + level + "')";
        }

        public final void writeBackup(OutputStreamWriter outputStreamWriter) throws IOException {
            Cursor cursor;
            String backupData;

            cursor = database.query("P29CAG", columns, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        backupData = getOffsetHexColumn(cursor, "LACFE") + "." +
                                getHexColumn(cursor, "L628L") + "." +
                                getHexColumn(cursor, "CBB6T") + "." +
                                getHexColumn(cursor, "W643G") + "." +
                                getHexColumn(cursor, "T11FAE");

                        // Fields are written reversed inside braces
                        outputStreamWriter.write("{" + new StringBuilder(backupData).reverse().toString() + "}");
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        public final long insertSession(int date, int level, int correct, int wrong, int time) {
            final ContentValues values = buildValues(date, level, correct, wrong, time);
            return database.insert("P29CAG", values);
        }
    }

    /**
     * Provides operations for the P2A37G daily log table.
     */
    final class DailyLogTable {
        public final String[] columns = {"LACFE", "I844E", "L3FEE"};
        DatabaseManager database;

        DailyLogTable(DatabaseManager database) {
            this.database = database;
        }

        /**
         * Inserts a single daily log entry.
         *
         * @param date    the log date
         * @param correct number of correct answers on that date
         * @param wrong   number of wrong answers on that date
         * @return the row ID of the inserted record
         */
        public final long insertLog(int date, int correct, int wrong) {
            ContentValues values = new ContentValues();
            // Set test pairs
            values.put("LACFE", date);
            values.put("I844E", correct);
            values.put("L3FEE", wrong);
            return database.insert("P2A37G", values);
        }

        public final void writeBackup(OutputStreamWriter outputStreamWriter) throws IOException {
            Cursor cursor;
            String backupData;

            cursor = database.query("P2A37G", columns, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        backupData = getOffsetHexColumn(cursor, "LACFE") + "." +
                                getHexColumn(cursor, "I844E") + "." +
                                getHexColumn(cursor, "L3FEE");

                        // Fields are written reversed inside braces
                        outputStreamWriter.write("{" + new StringBuilder(backupData).reverse().toString() + "}");
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
    }
}
