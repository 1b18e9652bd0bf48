package com.calnerio.scadaalarm.io;

import android.graphics.drawable.Drawable;

import com.calnerio.scadaalarm.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class IOUtils {
    /**
     * Copies the body fetched from the URL into the app cache directory under the given name. Null
     * or empty arguments do nothing, and IO errors are only printed, so callers get no signal of
     * failure.
     */
    public static void cacheUrlToFile(String url, String filename) {
        if (url == null || filename == null || url.isEmpty() || filename.isEmpty()) {
            return;
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            File file = new File(Application.getContext().getCacheDir(), filename);
            input = (InputStream) new URL(url).getContent();
            output = new FileOutputStream(file.getPath());

            int read = 0;
            byte[] bytes = new byte[1024];
            // Only the count returned by read is written, because the last chunk is usually
            // shorter than the 1024-byte buffer.
            while ((read = input.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failed close of the input still lets the
            // output close.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /*
     * Retrieves the given filename from internal package cache and returns a Drawable.
     */
    public static Drawable drawableFromFileCache(String filename) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        File file = new File(Application.getContext().getCacheDir(), filename);
        // Android returns null here when the file is missing or cannot be decoded as an image.
        return Drawable.createFromPath(file.getPath());
    }

    /*
     * Retrieves the given filename from internal package cache and returns a File.
     */
    public static File fileFromFileCache(String filename) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        return new File(Application.getContext().getCacheDir(), filename);
    }

    /*
     * Utility function that converts a File object into a byte array.
     * Returns null if it is unable to read the file.
     */
    public static byte[] convertFileToByteArray(File f)
    {
        if (f == null) {
            return null;
        }
        byte[] byteArray = null;
        InputStream inputStream = null;
        try {
            // The inner finally closes the stream; the outer catch handles failures from both
            // reading and closing. If only the close fails, the bytes already read are still
            // returned.
            try
            {
                inputStream = new FileInputStream(f);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] b = new byte[8192];
                int bytesRead = 0;

                while ((bytesRead = inputStream.read(b)) != -1)
                {
                    bos.write(b, 0, bytesRead);
                }

                byteArray = bos.toByteArray();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return byteArray;
    }

    /*
    * Given a full filename with extension, returns its extension
    */
    public static String getFileExtension(String filename) {
        String fileExtension = "";
        if (filename == null || filename.isEmpty()) {
            return fileExtension;
        }

        // Takes the text after the last dot. For "a.tar.gz" the result is "gz"; for "readme" the
        // split yields the whole name, which the check below turns into "". Trailing empty parts
        // are kept, so "name." also gives "".
        String[] filenameArray = filename.split("\\.", -1);
        fileExtension = filenameArray[filenameArray.length - 1];
        if (fileExtension.equals(filename)) {
            fileExtension = "";
        }
        return fileExtension;
    }
}
