/*
 * File helpers for moving and recursive deletion. move clears the destination with the recursive
 * delete, tries a rename, and if that fails copies the bytes and deletes the source; delete
 * exposes the same recursive helper.
 */
package com.welreren.oms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    public static boolean move(File aSource, File aDestination) throws IOException {
        boolean result = false;
        // The destination's deletion result is ignored; this clears the way for the rename.
        doDelete(aDestination);
        result = aSource.renameTo(aDestination);

        // When rename fails, the code falls back to copy then delete; the result then comes from
        // deleting the source, so a completed copy whose source remains still returns false.
        if (!result) {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(aSource);
                out = new FileOutputStream(aDestination);
                Streams.copyStream(in, out);
                // Closing before deleting the source releases the file handles; the finally block
                // closes them again, which file streams allow.
                out.close();
                in.close();
                result = doDelete(aSource);
            } catch (Throwable t) {
                // Any failure is rethrown as an IOException built from the message text only,
                // without the cause.
                throw new IOException(
                        "can not move file " +
                                aSource.getAbsolutePath() +
                                " -> " +
                                aDestination.getAbsolutePath() +
                                "  reason: " +
                                t.getMessage()
                );
            } finally {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            }
        }
        return result;
    }

    public static boolean delete(File aFile) {
        return doDelete(aFile);
    }

    /**
     * Deletes depth first: a directory's children go before the directory itself, and the first
     * child that fails stops the walk with false, leaving later children in place. A null listing
     * also returns false. Plain files and missing paths fall through to File.delete, which returns
     * false for a missing path.
     */
    private static boolean doDelete(File aFile) {
        if (aFile.isDirectory()) {
            File[] children = aFile.listFiles();
            if (children == null) {
                return false;
            } else {
                for (int i = 0; i < children.length; i++) {
                    boolean success = doDelete(children[i]);
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // A directory is now empty so it can be deleted
        return aFile.delete();
    }
}
