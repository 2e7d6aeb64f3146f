/*
 * Reads an asset into a string in chunks of 4096 characters, logging the error and returning null
 * when opening or reading fails.
 */
package com.alreren.spender.utils;

import android.content.Context;

import app.log.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads text files from the app's assets.
 */
public class AssetUtils {
    /** Returns the asset's text as UTF-8, or null when it cannot be read. */
    public static String readAsset(String fileName, Context context) {
        StringBuilder builder = new StringBuilder();
        // try-with-resources closes the reader and the stream even when reading throws.
        try (InputStream stream = context.getAssets().open(fileName);
             Reader reader = new InputStreamReader(stream, "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = reader.read(buffer)) > 0)
                builder.append(buffer, 0, count);
        } catch (IOException e) {
            FileLogger.logException(e);
            return null;
        }
        return builder.toString();
    }
}
