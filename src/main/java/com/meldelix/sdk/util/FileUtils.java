package com.meldelix.sdk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    static private final String LOG_TAG = "FileUtils";

    /**
     * Saves specified String to a file at the given location
     * 
     * @param dir Directory where the data will be stored
     * @param fileName Name of the file
     * @param data String to be written to file
     * @param toAppend If true, data will be appended to the existing file if one exists with same name.
     * If false, the file will be overwritten
     * @return True if data was written to file successfully.
     */
    static public boolean saveTextFile(File dir, String fileName, CharSequence data,
            boolean toAppend) {
        // Null data returns false without touching the file. Text is encoded with the platform
        // default charset.
        if (data != null) {
            return FileUtils.saveToFile(dir, fileName, data.toString().getBytes(), toAppend);
        } else {
            return false;
        }
    }

    static public boolean createDirectories(File path, String dirPath) {
        File dir = new File(path, dirPath);

        boolean success = false;
        try {
            // True if the directory already exists or mkdirs creates it along with any missing
            // parents.
            success = (dir.exists() && dir.isDirectory()) || dir.mkdirs();
        } catch (SecurityException se) {
            android.util.Log.e(LOG_TAG, "Security exception in FileUtils: via createDirectories()");
        }
        return success;
    }

    static public boolean saveToFile(File dir, String fileName, byte[] data, boolean toAppend) {
        File f = new File(dir, fileName);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f, toAppend));
            try {
                // Null or empty data returns false. The file has already been opened by then, so
                // with toAppend false an existing file is truncated to zero length.
                if ((bos != null) && (data != null) && (data.length > 0)) {
                    bos.write(data);
                    return true;
                }
            } finally {
                bos.close();
            }
        } catch (FileNotFoundException fne) {
            android.util.Log.e(LOG_TAG, "file not found: " + f.getAbsolutePath() + ", " + fne.getMessage());
        } catch (IOException io) {
            android.util.Log.e(LOG_TAG, "error writing file: " + f.getAbsolutePath() + ", " + io.getMessage());
        }
        return false;
    }

    static public String readTextFile(File file) {
        byte[] byteData = FileUtils.readFromFile(file);
        // Decoded with the platform default charset. Returns null when the file is null, missing,
        // empty or unreadable.
        return (byteData != null) ? new String(byteData) : null;
    }

    static public byte[] readFromFile(File file) {
        try {
            // Null, missing and zero-length files all return null rather than an empty array. The
            // whole file is read into one array sized from its length.
            if ((file != null) && (file.exists()) && (file.length() > 0)) {
                byte[] data = new byte[(int) file.length()];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                bis.read(data);
                bis.close();
                return data;
            }
        } catch (SecurityException se) {
            android.util.Log.e(LOG_TAG, "Security exception in FileUtils: via readFromFile()");
        } catch (FileNotFoundException fe) {
            android.util.Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + fe.getMessage());
        } catch (IOException io) {
            android.util.Log.e(LOG_TAG, "error reading file: " + file.getAbsolutePath() + ", " + io.getMessage());
        }
        return null;
    }
}
