/*
 * Copies the contents of a source folder into a destination folder, recursing into subfolders and
 * overwriting files of the same name while leaving other destination entries in place. mergeFolder
 * checks both folders, creating the destination if needed, and then hands each top-level entry to
 * doMerge. doMerge recreates subfolders and calls copy for files, which first clears the target
 * with delete and then streams the bytes in 64 KB chunks.
 */
package com.welreren.oms.invoker.rs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Simple copy of a folder
 * */
public class FolderMerger {

    public void mergeFolder(@NotNull final File aSource,
                            @NotNull final File aDestination) throws Exception {

        if (!aSource.exists()) {
            throw new IllegalArgumentException("source does not exist[" + aSource.getAbsolutePath() + "]");
        }

        // The destination is created before the directory checks, so an existing regular file at
        // that path passes here and is rejected further down.
        if (!aDestination.exists() && !aDestination.mkdirs()) {

            throw new IllegalArgumentException("destination does not exist[" +
                                               aDestination.getAbsolutePath() +
                                               "] and can not be created");

        }

        if (!aSource.isDirectory()) {
            throw new IllegalArgumentException("source is not a directory[" + aSource.getAbsolutePath() + "]");
        }

        if (!aDestination.isDirectory()) {

            throw new IllegalArgumentException("destination is not a directory[" +
                                               aDestination.getAbsolutePath() +
                                               "]");
        }

        // listFiles returns null on an I/O error, in which case nothing is copied and no exception
        // is thrown.
        File[] sourceFiles = aSource.listFiles();
        if (sourceFiles != null) {

            for (File next : sourceFiles) {

                doMerge(next, aDestination);
            }
        }
    }

    private void doMerge(File aSource, File aDestination) throws Exception {

        if (aSource.isDirectory()) {
            File destDir = new File(aDestination, aSource.getName());
            // A mkdir failure is detected by checking existence again rather than by its return
            // value.
            if (!destDir.exists()) {
                destDir.mkdir();
                if (!destDir.exists()) {
                    throw new Exception("can not create folder[" + destDir.getAbsolutePath() + "]");
                }
            }

            File[] sourceFiles = aSource.listFiles();
            if (sourceFiles != null) {

                for (File next : sourceFiles) {

                    doMerge(next, destDir);
                }
            }
        } else {
            File destFile = new File(aDestination, aSource.getName());
            copy(aSource, destFile);
        }
    }

    public static int KB_64 = 64 * 1024;

    private static void copy(@NotNull final File source, @NotNull final File dest) {

        // A folder with the same name as the file is removed recursively so the file can take its
        // place; the result of the delete is ignored.
        delete(dest);

        try (
            FileInputStream in = new FileInputStream(source);
            FileOutputStream out = new FileOutputStream(dest)
        ) {
            byte[] buffer = new byte[KB_64];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
            // The executable bit goes along, e.g. for a bundle's run script.
            if (source.canExecute()) {
                dest.setExecutable(true);
            }

        } catch (Exception e) {

            // Copy failures end the merge, so mergeFolder throws for them.
            throw new IllegalStateException("could not copy file " + source + " -  to file " + dest + " :" + e, e);
        }
    }

    /**
     * Children are removed before their folder; the first failure, or a folder that cannot be
     * listed, returns false and leaves the remaining entries in place.
     */
    private static boolean delete(File f) {

        if (f.isDirectory()) {
            String[] children = f.list();
            if (children == null) {

                return false;
            }

            for (String child : children) {
                boolean success = delete(new File(f, child));
                if (!success) {

                    return false;
                }
            }
        }

        return f.delete();

    }
}
