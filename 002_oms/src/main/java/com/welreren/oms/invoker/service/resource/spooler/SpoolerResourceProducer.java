/*
 * Moves one file into the spooler in two phases: transfer copies the source into a fresh temp
 * file, then commit moves that temp file to baseDir/dataHome under the source's file name and
 * returns a locator for it, while rollback discards it. Three flags form a one-shot state machine:
 * once rolled back or committed, every further transfer, commit, rollback or interrupt throws
 * IllegalStateException. interrupt may come from another thread; it stops a running copy between
 * chunks and blocks transfer and commit, but rollback stays allowed so the temp file can be
 * cleaned up.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SpoolerResourceProducer implements ResourceProducer {

    private boolean rollbackMarked;

    private boolean commitMarked;

    /**
     * Volatile because the copy loop in transfer polls it while interrupt sets it from another
     * thread.
     */
    private volatile boolean interrupted;

    private File    baseDir;

    private String  dataHome;

    private String  dataFileName;

    private File    tempDir;

    private File    tempFile;

    public void setBaseDir(File aBaseDir) {
        baseDir = aBaseDir;
    }

    public void setDataHome(String aDataHome) {
        dataHome = aDataHome;
    }

    public void setTempDir(File aTempDir) {
        tempDir = aTempDir;
    }

    public ResourceLocator commit() throws IOException, IllegalStateException {
        if (rollbackMarked) throw new IllegalStateException("producer already marked as rollback");
        if (commitMarked) throw new IllegalStateException("producer already marked as commited");
        if (interrupted) throw new IllegalStateException("producer already interrupted");

        // Assigned only after the target is known not to exist, so the failure handlers never
        // delete a file that was already there.
        File destinationFile = null;
        try {
            if (tempFile == null || !tempFile.exists()) {
                throw new IllegalStateException("can not find transfered data");
            }
            File dataDir = new File(baseDir, dataHome);
            File targetFile = new File(dataDir, dataFileName);
            if (!isInside(baseDir, targetFile)) {
                throw new IllegalStateException("destination file is outside of base-dir: " + targetFile.getAbsolutePath());
            }
            if (!dataDir.exists() && !dataDir.mkdirs()) {
                throw new IllegalStateException("data-dir does not exist and can not be created: " + dataDir.getAbsolutePath());
            }
            if (targetFile.exists()) throw new IllegalStateException("destination file already exists: " + targetFile.getAbsolutePath());
            destinationFile = targetFile;
            if (!FileUtils.move(tempFile, destinationFile)) {
                throw new IllegalStateException("can not move temp file [" + tempFile.getAbsolutePath() + "] to destination file [" + destinationFile.getAbsolutePath() + "]");
            }
            SpoolerResourceLocator locator = new SpoolerResourceLocator(dataHome, dataFileName);
            // Set only on success; a failed commit leaves the flags unchanged, but the finally
            // block has already deleted the temp file, so a retry fails with "can not find
            // transfered data".
            commitMarked = true;
            return locator;
        }
        catch (IllegalStateException e) {
            deleteSilenly(destinationFile);
            throw e;
        }
        catch (IOException e) {
            deleteSilenly(destinationFile);
            throw e;
        }
        finally {
            // Runs on success as well, removing whatever remains at the temp path.
            deleteSilenly(tempFile);
        }
    }

    public void interrupt() throws IllegalStateException {
        if (rollbackMarked) throw new IllegalStateException("producer already marked as rollback");
        if (commitMarked) throw new IllegalStateException("producer already marked as commited");
        interrupted = true;
    }

    public void rollback() throws IllegalStateException {
        if (rollbackMarked) throw new IllegalStateException("producer already marked as rollback");
        if (commitMarked) throw new IllegalStateException("producer already marked as commited");
        rollbackMarked = true;
        deleteSilenly(tempFile);
    }

    public void transfer(File aFile) throws IOException, IllegalStateException {
        if (rollbackMarked) throw new IllegalStateException("producer already marked as rollback");
        if (commitMarked) throw new IllegalStateException("producer already marked as commited");
        if (interrupted) throw new IllegalStateException("producer already interrupted");
        // A non-null temp file marks the transfer as done, allowing one transfer per producer; the
        // field stays set even if the copy below fails.
        if (tempFile != null) throw new IllegalStateException("producer already marked as transfer-complete");
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new IllegalStateException("temp-dir does not exist and can not be created: " + tempDir.getAbsolutePath());
        }
        // Only the last path component is kept; commit uses it as the destination name inside the
        // data home.
        dataFileName = aFile.getName();

        try {
            tempFile = File.createTempFile("resource-oms", ".tmp", tempDir);
        }
        catch (Exception e) {
            throw new RuntimeException("can't create temp-time for resource-oms in the temp-dir: " + tempDir.getAbsolutePath(), e);
        }

        FileChannel inChannel = new FileInputStream(aFile).getChannel();
        FileChannel outChannel = new FileOutputStream(tempFile).getChannel();
        try {
            // Chunk size of 64 MiB minus 32 KiB, i.e. 67,076,096 bytes; transferTo may move fewer
            // bytes, so the position advances by what it reports and interrupted is rechecked
            // before each chunk.
            int maxCount = (64 * 1024 * 1024) - (32 * 1024);
            long size = inChannel.size();
            long position = 0;
            while (!interrupted && position < size) {
                position += inChannel.transferTo(position, maxCount, outChannel);
            }
        }
        finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }

        // The partly written temp file stays in place here; rollback deletes it.
        if (interrupted) throw new IllegalStateException("producer interrupted");
    }

    private static boolean isInside(File aBase, File aFile) throws IOException {
        String base = aBase.getCanonicalPath();
        String path = aFile.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private void deleteSilenly(File aFile) {
        try {
            if (aFile != null) FileUtils.delete(aFile);
        }
        catch (Throwable e) {
        }
    }

}
