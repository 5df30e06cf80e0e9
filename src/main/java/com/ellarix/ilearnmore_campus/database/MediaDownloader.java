/*
 * Handles the completion of a DownloadManager download of a packed media archive and unpacks the
 * archive into the app's files directory. The receiver acts only on the completion broadcast for
 * the stored downloadId. It unregisters itself, dismisses progressDialog and checks the status. On
 * success it opens the downloaded file, and a background thread reads records of name length, data
 * length, encoded name and encoded data, writing each one as a file through resolveInFilesDir.
 * Every finishing path clears installing and stores MediaInstalled in RegistryPrefs, true only
 * after a full unpack. All paths except the missing-file one then remove every Campus Media entry
 * from DownloadManager.
 */
package com.ellarix.ilearnmore_campus.database;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.config.RegistryPrefs;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class MediaDownloader {
    /**
     * Context given by the caller. The copy dialog, the worker thread's toast and RegistryPrefs
     * use it, while unregisterReceiver and the receiver's own toasts use the context passed to
     * onReceive.
     */
    Context context;
    DownloadManager downloadManager;
    /**
     * Id of the download this instance waits for; broadcasts that carry any other id are ignored.
     */
    long downloadId;

    /**
     * Matches ACTION_DOWNLOAD_COMPLETE, the only action the receiver acts on.
     */
    private IntentFilter intentFilter = new
            IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
    /**
     * Cleared on each finishing path of the receiver, whatever the outcome.
     */
    boolean installing = false;

    public MediaDownloader(Context context) {

        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Must already be set when the matching completion arrives, because the receiver dismisses it
     * without a null check.
     */
    ProgressDialog progressDialog;

    /**
     * Canonicalises both paths so that .. segments and symbolic links are resolved, then requires
     * the result to lie strictly inside the files directory. For example, "a/b.mp3" passes, while
     * "../x", or a name that resolves to the directory itself, throws IOException, which the
     * unpack thread treats as a failed install.
     */
    private File resolveInFilesDir(String name) throws IOException {
        File base = context.getFilesDir().getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid media entry name: " + name);
        }
        return target;
    }

    @SuppressWarnings("StringConcatenationInLoop")
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Defaults to 0 when the extra is missing, which matches only if downloadId is
                // also 0.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadId == MediaDownloader.this.downloadId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(MediaDownloader.this.downloadId);
                    Cursor c = downloadManager.query(query);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            // Unregisters as soon as the row is found and before the status is
                            // checked, so only one completion is handled per registration.
                            context.unregisterReceiver(receiver);
                            progressDialog.dismiss();
                            int columnIndex = c
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == c
                                    .getInt(columnIndex)) {
                                int columnIndexFileName = c
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                                String downloadFilePath = c
                                        .getString(columnIndexFileName);
                                // Start installation
                                FileInputStream input;
                                try {
                                    // Opened on the receiver's thread, so a missing file goes
                                    // straight to the FileNotFoundException branch before any copy
                                    // dialog is shown.
                                    input = new FileInputStream(downloadFilePath);
                                    final ProgressDialog dialog = new ProgressDialog(MediaDownloader.this.context);
                                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    dialog.setMessage("Copying Media files...");
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                    // Unpacking runs off the main thread; on failure, the toast is
                                    // posted back to the main looper.
                                    Thread p = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            OutputStream out = null;
                                            try {
                                                int len;
                                                int nData, nFulData, nName;
                                                int total = 0;
                                                byte [] buffer = new byte[4];
                                                // For a file stream, available() gives the bytes
                                                // left to read, so max is the file size in
                                                // thousandths: a 5,000,000-byte file gives max 5000,
                                                // and total / max reaches 1000 at the end, matching
                                                // setMax(1000).
                                                len = input.available();
                                                final int max = len / 1000;
                                                dialog.setMax(1000);
                                                // Skips the 4-byte header in front of the first
                                                // record; these bytes are not added to total.
                                                input.read(buffer);
                                                // Each record is a 4-byte name length, a 4-byte data
                                                // length, the name bytes and then the data bytes.
                                                do {
                                                    len = input.read(buffer);
                                                    if (len == 4) {
                                                        nName = 0;
                                                        // Builds the int from buffer[3] down to buffer[0],
                                                        // so lengths are little-endian: hex bytes 10 00 00
                                                        // 00 give 16. A short read leaves the length at 0.
                                                        for (int i=3;i>=0;i--) {
                                                            nName = (nName<<8) | (buffer[i] & 0xFF);
                                                        }
                                                        total += 4;
                                                    } else nName = 0;
                                                    len = input.read(buffer);
                                                    if (len == 4) {
                                                        nFulData = 0;
                                                        for (int i=3;i>=0;i--) {
                                                            nFulData = (nFulData<<8) | (buffer[i] & 0xFF);
                                                        }
                                                        total += 4;
                                                    } else nFulData = 0;
                                                    String fName = "";
                                                    byte[] nameBuffer = new byte[nName];
                                                    len = input.read(nameBuffer);
                                                    if (len == nName) {
                                                        for (int i = 0; i < nName; i++) {
                                                            // Each name byte is bitwise complemented (~) and
                                                            // taken as one char; if fewer than nName bytes
                                                            // arrive, fName stays empty.
                                                            fName = fName + (char)~nameBuffer[i];
                                                        }
                                                        total += nName;
                                                    }
                                                    // A record overwrites any existing file with the
                                                    // same name, and a name outside the files directory
                                                    // raises IOException, which ends the whole unpack.
                                                    out = new FileOutputStream(resolveInFilesDir(fName));
                                                    int maxBuffer = 1024;
                                                    nData = 0;
                                                    while (nData < nFulData) {
                                                        byte[] dataBuffer;
                                                        // Reads in chunks of at most 1024 bytes and sizes
                                                        // the last chunk to what is left, so the next
                                                        // record's header is not consumed; e.g. 2500 bytes
                                                        // are read as 1024, 1024 and 452.
                                                        if ((nData + maxBuffer) <= nFulData) {
                                                            dataBuffer = new byte[maxBuffer];
                                                        } else {
                                                            dataBuffer = new byte[nFulData - nData];
                                                        }
                                                        // read may return fewer bytes than asked, so only
                                                        // len bytes are decoded, written and counted; -1
                                                        // means the file ended early and becomes an
                                                        // EOFException.
                                                        len = input.read(dataBuffer);
                                                        if (len < 0) throw new EOFException();
                                                        for (int i = 0; i < len; i++) {
                                                            int b = dataBuffer[i];
                                                            // Swaps the two 4-bit halves of each byte, e.g. 0x3A
                                                            // becomes 0xA3; masking with 0xF and 0xF0 first
                                                            // keeps the sign bits of a negative byte out of the
                                                            // result.
                                                            b = ((b & 0xF) << 4) | ((b & 0xF0) >> 4);
                                                            dataBuffer[i] = (byte) b;
                                                        }
                                                        out.write(dataBuffer, 0, len);
                                                        nData += len;
                                                        total += len;
                                                        dialog.setProgress(total / max);
                                                    }
                                                    out.flush();
                                                    out.close();
                                                } while (input.available() > 32);
                                                // Reached once 32 or fewer bytes remain, so a
                                                // trailing block of up to 32 bytes is never read as
                                                // a record.
                                                input.close();
                                                dialog.dismiss();
                                                installing = false;
                                                RegistryPrefs persistent = new RegistryPrefs(MediaDownloader.this.context);
                                                // Set to true only here, after every record has been
                                                // written.
                                                persistent.putBoolean("MediaInstalled", true);
                                                DownloadManager.Query query1 = new DownloadManager.Query();
                                                // Finds finished and failed downloads and removes
                                                // those titled Campus Media, ignoring case;
                                                // DownloadManager.remove also deletes a completed
                                                // download's file, which discards the archive.
                                                query1.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL);
                                                Cursor oldDownloads = downloadManager.query(query1);
                                                if (oldDownloads != null) {
                                                    if (oldDownloads.moveToFirst()) {
                                                        // moveToFirst has returned true, so the do-while
                                                        // visits each row until the cursor passes the last
                                                        // one.
                                                        do {
                                                            String title = oldDownloads.getString(oldDownloads.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                                            if (title.compareToIgnoreCase("Campus Media") == 0) {
                                                                long id = oldDownloads.getLong(oldDownloads.getColumnIndex(DownloadManager.COLUMN_ID));
                                                                downloadManager.remove(id);
                                                            }
                                                            oldDownloads.moveToNext();
                                                        } while (!oldDownloads.isAfterLast());
                                                    }
                                                    oldDownloads.close();
                                                }
                                            } catch (IOException e) {
                                                // Closes the streams before reporting; out is null
                                                // if the failure came before the first output file
                                                // was created.
                                                try {
                                                    input.close();
                                                    if (out != null) out.close();
                                                } catch (IOException closeError) {
                                                    closeError.printStackTrace();
                                                }
                                                dialog.dismiss();
                                                installing = false;
                                                RegistryPrefs persistent = new RegistryPrefs(MediaDownloader.this.context);
                                                // Files already written stay in place; only the flag
                                                // records that the install did not finish.
                                                persistent.putBoolean("MediaInstalled", false);
                                                DownloadManager.Query query1 = new DownloadManager.Query();
                                                query1.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL);
                                                Cursor oldDownloads = downloadManager.query(query1);
                                                if (oldDownloads != null) {
                                                    if (oldDownloads.moveToFirst()) {
                                                        do {
                                                            String title = oldDownloads.getString(oldDownloads.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                                            if (title.compareToIgnoreCase("Campus Media") == 0) {
                                                                long id = oldDownloads.getLong(oldDownloads.getColumnIndex(DownloadManager.COLUMN_ID));
                                                                downloadManager.remove(id);
                                                            }
                                                            oldDownloads.moveToNext();
                                                        } while (!oldDownloads.isAfterLast());
                                                    }
                                                    oldDownloads.close();
                                                }
                                                // Toast needs a thread with a looper, so this worker
                                                // thread posts it to the main looper.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(MediaDownloader.this.context, "Error Copying Data to Internal Memory...", Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    p.start();
                                } catch (FileNotFoundException e) {
                                    // Removes only this download, unlike the other failure paths,
                                    // which remove every Campus Media entry.
                                    e.printStackTrace();
                                    Toast.makeText(context, "Error Copying Data to Internal Memory...", Toast.LENGTH_LONG).show();
                                    installing = false;
                                    RegistryPrefs persistent = new RegistryPrefs(MediaDownloader.this.context);
                                    persistent.putBoolean("MediaInstalled", false);
                                    downloadManager.remove(MediaDownloader.this.downloadId);
                                }
                            } else {
                                // Things have got worse!!! Try later
                                Toast.makeText(context, "Downloading Failed.\nPlease retry later...", Toast.LENGTH_SHORT).show();
                                // The download ended with a status other than successful; the same
                                // title-based cleanup as after unpacking follows.
                                installing = false;
                                RegistryPrefs persistent = new RegistryPrefs(MediaDownloader.this.context);
                                persistent.putBoolean("MediaInstalled", false);
                                DownloadManager.Query query1 = new DownloadManager.Query();
                                query1.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL);
                                Cursor oldDownloads = downloadManager.query(query1);
                                if (oldDownloads != null) {
                                    if (oldDownloads.moveToFirst()) {
                                        do {
                                            String title = oldDownloads.getString(oldDownloads.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                            if (title.compareToIgnoreCase("Campus Media") == 0) {
                                                long id = oldDownloads.getLong(oldDownloads.getColumnIndex(DownloadManager.COLUMN_ID));
                                                downloadManager.remove(id);
                                            }
                                            oldDownloads.moveToNext();
                                        } while (!oldDownloads.isAfterLast());
                                    }
                                    oldDownloads.close();
                                }
                            }
                        }
                        // Closed whenever the id query returned a cursor, including when no row
                        // was found.
                        c.close();
                    }
                }
            }
        }

    };
}
