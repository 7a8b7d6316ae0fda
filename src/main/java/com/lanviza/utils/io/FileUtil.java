/*
 * Whole-file helpers. readBytes copies a file into memory, and readFile and read decode that as
 * UTF-8. readObject and writeObject use Java serialization. write replaces a file's bytes, and
 * writeString and writeBytes go through it. Each method closes the stream it opened in a finally
 * block, so the stream is closed even when reading or writing throws.
 */
package com.lanviza.utils.io;

import android.util.Log;

import com.lanviza.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole files. Reads and write/writeString throw on failure; writeBytes and
 * writeObject log the failure instead.
 */
public class FileUtil {

    public static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The chunk size only sets how much is copied per read; a file of any length is read,
            // and all of it is held in memory.
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream and may fill less than the buffer, so only the
            // n bytes it reports are copied.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String readFile(File file) throws IOException {
        // Decoded as UTF-8, the same charset writeString encodes with, so a string written there
        // reads back unchanged.
        return new String(readBytes(file), "UTF-8");
    }

    public static String read(String path) throws IOException {
        return readFile(new File(path));
    }

    public static Object readObject(String path) throws IOException, ClassNotFoundException {
        // Reads only the first object in the file; a class not loadable in this process gives
        // ClassNotFoundException.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static void write(String path, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void writeString(File file, String text) throws IOException {
        write(file.getPath(), text.getBytes("UTF-8"));
    }

    public static void writeBytes(File file, byte[] data) {
        try {
            write(file.getPath(), data);
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not write " + file, e);
        }
    }

    public static void writeObject(File file, Object object) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(Constants.TAG, "Could not write " + file, e);
        }
    }
}
