/*
 * Copies the open SQLite database file byte for byte into a fixed folder on external storage and
 * reports the outcome through a listener. exportDatabase starts a background thread for the copy
 * and calls onStarted on the calling thread. The worker posts onSaved or onFailed to the main
 * looper through mainHandler, so those two callbacks always run on the main thread. The copy reads
 * the file at the connection's own path while the connection stays open.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseExporter {
    String databaseName;
    SQLiteDatabase database;
    Handler mainHandler;

    public DatabaseExporter(Context context, SQLiteDatabase database, String databaseName) {
        this.databaseName = databaseName;
        this.database = database;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public interface ExportListener {
        void onStarted();
        void onSaved(String path);
        void onFailed();
    }

    /**
     * Returns without calling any listener method when no database was supplied.
     */
    public void exportDatabase(ExportListener listener) {
        if (database==null) {
            return;
        }

        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                // The source is the file behind the open connection, found from its path.
                File dbFile = new File(database.getPath());

                // Export directory on external storage
                String exportDirPath = Environment.getExternalStorageDirectory() + "/" + "Spender";
                File exportDir = new File(exportDirPath);

                // If the folder is still missing after this, opening the output stream throws
                // FileNotFoundException and onFailed is posted.
                if (!exportDir.exists()) {
                    exportDir.mkdir();
                }
                // An existing file with the same name is overwritten.
                String path = exportDirPath + "/" + databaseName + ".db";

                try (FileInputStream fis = new FileInputStream(dbFile);
                     FileOutputStream output = new FileOutputStream(path)) {
                    byte[] buf = new byte[1024];
                    int i;
                    // Copies in 1024-byte chunks until read signals the end of the stream.
                    while ((i = fis.read(buf)) > 0) {
                        output.write(buf, 0, i);
                    }

                    output.flush();
                } catch (FileNotFoundException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed();
                        }
                    });

                    e.printStackTrace();
                    // Returning here skips the success callback.
                    return;
                } catch (IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed();
                        }
                    });
                    e.printStackTrace();
                    return;
                }

                final String iPath = path;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onSaved receives a full sentence that contains the path, not the bare
                        // path.
                        String path = String.format("Database successfully saved to the path %s", iPath);
                        listener.onSaved(path);
                    }
                });
            }
        };

        Thread thread = new Thread(saveRunnable);
        thread.start();

        // Runs after the thread starts. When exportDatabase is called on the main thread,
        // onStarted still comes before onSaved or onFailed, because those are queued to the main
        // looper.
        listener.onStarted();
    }
}
