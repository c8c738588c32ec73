/*
 * Downloads one URL per intent on IntentService's worker thread. It writes to TO_PATH plus ".part"
 * and renames that file to TO_PATH only after a full read, so TO_PATH appears only complete. Every
 * broadcast copies the request's extras, so listeners can tell downloads apart.
 */
package com.fenvirel.lesti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI to TO_PATH with the ACCEPT_HEADER given and refuses the
 * UNACCEPTABLE_MIME_TYPES. Each reply carries the extras it was started with; it broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, or CANCELLED when stopped mid-way.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by onDestroy, and checked before each read so that a download stops between chunks.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final File to = new File(intent.getStringExtra("com.fenvirel.lesti.extra.TO_PATH"));
        final File part = new File(to.getPath() + ".part");
        try {
            // A malformed URL throws MalformedURLException, an IOException, which ends in an ERROR
            // reply.
            final URLConnection connection = new URL(intent.getStringExtra("com.fenvirel.lesti.extra.FROM_URI")).openConnection();
            final String accept = intent.getStringExtra("com.fenvirel.lesti.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.fenvirel.lesti.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before the check. For example, "audio/mpeg; charset=x" is
            // compared as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable MIME type: " + type);
            }
            // This is -1 when the server sends no length, and it is still passed on as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            send(reply(intent, "DOWNLOADING"));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[65536];
                long done = 0;
                int n;
                // read returns -1 at the end of the stream; the test for more than 0 also stops on
                // a zero-length read.
                while (!stopped && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per chunk of up to 64 KiB. For example, 150000 bytes
                    // read in full buffers report 65536, 131072 and then 150000.
                    send(reply(intent, "PROGRESS").putExtra("com.fenvirel.lesti.extra.PROGRESS_BYTES", done)
                            .putExtra("com.fenvirel.lesti.extra.TOTAL_BYTES", total));
                }
            }
            if (stopped) {
                // The partial file is removed when the download is stopped.
                part.delete();
                send(reply(intent, "CANCELLED"));
            } else if (part.renameTo(to)) {
                send(reply(intent, "DOWNLOADED"));
            } else {
                // A failed rename goes down the ERROR path below, which deletes the part file.
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            send(reply(intent, "ERROR").putExtra("com.fenvirel.lesti.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    private static Intent reply(Intent request, String what) {
        // Copies the request's extras; any putExtra made afterwards adds to them.
        return new Intent("com.fenvirel.lesti.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
