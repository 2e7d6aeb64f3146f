/*
 * Appends timestamped entries to per-day text files in a fixed folder on external storage, with
 * responses and exceptions going to separately named files. logResponse and logException format
 * their text and hand it to writeLog, which creates the folder and file when needed and appends in
 * UTF-8. Any I/O error is swallowed, so logging never throws to the caller.
 */
package app.log;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    /**
     * Starts false, so logException writes nothing until setEnabled(true) is called.
     */
    static boolean enabled;
    static boolean stackTraceEnabled = true;
    static boolean responseEnabled = true;

    public static void logResponse(String message){
        if(responseEnabled){
            writeLog("Response", message, "Spender response %s.txt");
        }
    }

    static void writeLog(String title, String message, String fileNameFormat){
        // Gated on responseEnabled rather than enabled, so exception entries reach the file only
        // when both flags are true.
        if(responseEnabled){
            String rootPath = Environment.getExternalStorageDirectory() + "/Spender";
            File dir = new File(rootPath);
            if(!dir.exists()){
                // mkdir creates only the last folder level and its result is ignored; if it fails,
                // createNewFile throws and the catch below drops the entry.
                dir.mkdir();
            }
            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // The name format's %s takes the yyyy-MM-dd stamp, so each kind of log starts a new
            // file every day.
            File file = new File(dir, String.format(fileNameFormat, date));
            try {
                if(!file.exists()){
                    file.createNewFile();
                }
                String messageDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
                // Opened in append mode; closing the BufferedWriter in try-with-resources flushes
                // it and closes the whole writer chain.
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                try (BufferedWriter writer = new BufferedWriter(osw)) {
                    // Each entry ends with two CRLF pairs, which leaves a blank line between
                    // entries.
                    writer.append(String.format("%s: %s - %s\r\n\r\n", messageDate, title, message));
                }
            } catch(IOException e){
                // do nothing
            }
        }
    }

    public static void logException(Throwable ex){
        if(isEnabled()){
            if(stackTraceEnabled){
                ex.printStackTrace();
            }
            // getMessage may return null, and String.format then writes "null" in its place, as it
            // does for stackTrace if capturing it failed.
            String exceptionMessage = ex.getMessage();
            String stackTrace = null;
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                stackTrace = sw.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            writeLog("Exception", String.format("%s\r\nStacktrace: %s", exceptionMessage, stackTrace), "Spender log %s.txt");
        }
    }

    public static void setEnabled(boolean value){
        enabled = value;
    }

    public static boolean isEnabled(){
        return enabled;
    }
}
