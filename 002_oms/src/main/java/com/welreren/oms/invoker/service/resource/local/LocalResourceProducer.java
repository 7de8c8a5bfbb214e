/*
 * Stages a single file in a temp directory, then either moves it into the base directory under a
 * freshly generated id (commit) or discards it (rollback). Calls must follow the order transfer,
 * then commit or rollback, and each instance is used once. The flags rollbackMarked and
 * commitMarked make the terminal call final, and interrupted blocks a later transfer or commit.
 * tempFile records that a transfer happened, and dataFileName carries the source file's name into
 * the locator that commit builds.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.system.SystemServiceException;
import com.welreren.oms.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LocalResourceProducer implements ResourceProducer {
	private SystemService systemService;
	private File baseDir;
	private File tempDir;
	private File tempFile;
	private String dataFileName;
	private boolean rollbackMarked;
	private boolean commitMarked;
	/**
	 * volatile because interrupt may be called from another thread while transfer is still looping
	 * over chunks.
	 */
	private volatile boolean interrupted;

	/**
	 * sets the base-dir
	 * @param aBaseDir base-dir
	 */
	public void setBaseDir(File aBaseDir) {
		baseDir = aBaseDir;
	}

	/**
	 * sets the temp-dir
	 * @param aTempDir temp-dir
	 */
	public void setTempDir(File aTempDir) {
		tempDir = aTempDir;
	}

	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}

	/**
	 * Asks systemService for the next id and builds the locator from that id and the original file
	 * name. It then creates the home directory if needed, refuses to overwrite an existing file,
	 * and moves the temp file into place. The finally block deletes tempFile even when commit
	 * fails, and commitMarked stays false. A retry therefore finds no staged data and throws "can
	 * not find transfered data".
	 */
	public ResourceLocator commit() throws IOException, IllegalStateException {
		if(rollbackMarked){
			throw new IllegalStateException("producer already marked as rollback");
		}
		if(commitMarked){
			throw new IllegalStateException("producer already marked as commited");
		}
		if(interrupted){
			throw new IllegalStateException("producer already interrupted");
		}
		// destinationFile is assigned only after the existence check, so cleanup in the catch
		// blocks never deletes a file that was already there.
		File destinationFile = null;
		try {
			if(tempFile != null && tempFile.exists()) {
				LocalResourceLocator locator = new LocalResourceLocator(systemService.next(),dataFileName);
				File resourceHome = LocalResourceUtil.getHomeDir(baseDir,locator);
				if ( !resourceHome.exists() && !resourceHome.mkdirs() ) {
					throw new IllegalStateException("home-dir does not exist and can not be created: " + resourceHome.getAbsolutePath());
				}
				File candidateFile = LocalResourceUtil.getFile(baseDir,locator);
				if(candidateFile.exists()) {
					throw new IllegalStateException("destination file already exists: " + candidateFile.getAbsolutePath());
				}
				destinationFile = candidateFile;
				if(!FileUtils.move(tempFile,destinationFile)) {
					throw new IllegalStateException("can not move temp file [" + tempFile.getAbsolutePath() +"]" + " to destination file [" + destinationFile.getAbsolutePath() +"]");
				}
				commitMarked = true;
				return locator;
			}
			// Reached when transfer was never called or the staged temp file no longer exists.
			throw new IllegalStateException("can not find transfered data");
		}
		catch(IllegalStateException e){
			deleteSilenly(destinationFile);
			throw e;	
		}
		catch(IOException e){
			deleteSilenly(destinationFile);
			throw e;
		}
		catch(SystemServiceException e){
			deleteSilenly(destinationFile);
			throw new IOException("can not generate next id: " + e.getMessage());
		}
		finally {
			deleteSilenly(tempFile);
		}
	}

	/**
	 * Only a prior commit or rollback rejects an interrupt; repeated interrupts are accepted. It
	 * does not delete any staged file.
	 */
	public void interrupt() throws IllegalStateException {
		if(rollbackMarked){
			throw new IllegalStateException("producer already marked as rollback");
		}
		if(commitMarked){
			throw new IllegalStateException("producer already marked as commited");
		}
		interrupted = true;
	}

	public void transfer(File aFile) throws IOException, IllegalStateException {
		if(rollbackMarked){
			throw new IllegalStateException("producer already marked as rollback");
		}
		if(commitMarked){
			throw new IllegalStateException("producer already marked as commited");
		}
		if(interrupted){
			throw new IllegalStateException("producer already interrupted");
		}
		if(tempFile != null){
			throw new IllegalStateException("producer already marked as transfer-complete");
		}
		if(!tempDir.exists() && !tempDir.mkdirs() ){
			throw new IllegalStateException("temp-dir does not exist and can not be created: " + tempDir.getAbsolutePath());
		}
		// Only the name is kept, not the path, and commit uses it as the file name in the locator.
		dataFileName = aFile.getName();
		FileChannel inChannel;
		FileChannel outChannel;
		try {
			// A uniquely named file in tempDir. If creation fails, the error surfaces as an
			// unchecked RuntimeException and tempFile stays null.
			tempFile = File.createTempFile("resource-local",".tmp",tempDir);
			inChannel = null;
			outChannel = null;
		} catch (Exception e) {
			throw new RuntimeException("can't create temp-file for the local-resource in the temp-dir: " + tempDir.getAbsolutePath(), e);
		}
		try {
			inChannel = new FileInputStream(aFile).getChannel();
			outChannel = new FileOutputStream(tempFile).getChannel();
			// Each transferTo call asks for at most 64 MiB minus 32 KiB, which is 67,108,864 −
			// 32,768 = 67,076,096 bytes. Because transferTo may copy fewer bytes, position
			// advances by the count actually returned. For example, a 104,857,600-byte file needs
			// at least two calls.
			int maxCount = (64 * 1024 * 1024) - (32 * 1024);
			long size = inChannel.size();
			long position = 0;
			// interrupted is checked only between chunks, so an interrupt takes effect after the
			// current chunk finishes.
			while (!interrupted && (position < size)) {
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
		// After an interrupt, tempFile is set and the partial copy stays in tempDir. Commit then
		// throws, while rollback deletes the partial file.
		if(interrupted){
			throw new IllegalStateException("producer interrupted");
		}
	}

	/**
	 * Allowed after an interrupt. It marks the producer final and deletes the staged temp file, if
	 * there is one.
	 */
	public void rollback() throws IllegalStateException {
		if(rollbackMarked){
			throw new IllegalStateException("producer already marked as rollback");
		}
		if(commitMarked){
			throw new IllegalStateException("producer already marked as commited");
		}
		rollbackMarked = true;
		deleteSilenly(tempFile);
	}

	/**
	 * Ignores every error and the result of FileUtils.delete, so cleanup cannot replace the
	 * exception already being thrown.
	 */
	private void deleteSilenly(File aFile){
		try {
			if(aFile != null){
				FileUtils.delete(aFile);
			}
		} catch(Throwable ignore) {}
	}
	
	/**
	 * Stages "rw-input.rdi" from the working directory under rep-local/temp and commits it into
	 * rep-local. It prints the locator, using an inline SystemService whose first id is 1001.
	 */
	public static void main(String[] args) throws Exception {
		File base = new File("rep-local");
		File temp = new File(base, "temp");
		
		LocalResourceProducer producer = new LocalResourceProducer();
		producer.setBaseDir(base);
		producer.setTempDir(temp);
		producer.setSystemService(new SystemService() {
			private long cnt = 1000;
			
			@Override
			public long next() {
				return ++cnt;
			}
		});
		
		producer.transfer(new File("rw-input.rdi"));
		System.out.println(producer.commit());
	}
}
