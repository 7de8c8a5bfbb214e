package com.welreren.oms.invoker.rs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.rest.AbstractRestService;
import com.welreren.oms.util.FileUtils;
import com.welreren.oms.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.logging.Log;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the bundle fetchers. The bundle server answers metadata queries with JSON and serves a
 * bundle's data as a zip archive, which is unpacked into the bundle's folder. The data under an ID
 * never changes, so an existing bundle folder is a cache hit.
 */
public abstract class AbstractBundleFetcher extends AbstractRestService<BundleFetcherException> {
  /**
   * Bundle folders being filled by threads of this JVM; other processes are kept out by a lock
   * file beside the folder.
   */
  private static final Map<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

  private final boolean failOnConcurrentCacheUpdate;
  private Gson gson;

  protected AbstractBundleFetcher(@NotNull final HttpClientBuilderFactory aHttpClientBuilderFactory,
                                  @NotNull final URI aServiceUri,
                                  @NotNull final String aUser,
                                  @NotNull final String aPassword,
                                  boolean aFailOnConcurrentCacheUpdate) {
    super(aHttpClientBuilderFactory, aServiceUri, aUser, aPassword);
    this.failOnConcurrentCacheUpdate = aFailOnConcurrentCacheUpdate;
  }

  @NotNull
  protected abstract GsonBuilder createGsonBuilder();

  @NotNull
  protected abstract Log getLog();

  @NotNull
  private synchronized Gson getGson() {
    if (gson == null) {
      gson = createGsonBuilder().create();
    }
    return gson;
  }

  @Override
  protected void setEntity(@NotNull final BasicClassicHttpRequest aMethod, @NotNull final Object aEntity) {
    aMethod.setEntity(new StringEntity(getGson().toJson(aEntity), ContentType.APPLICATION_JSON));
  }

  @Override
  @NotNull
  protected <T> T readResponse(@NotNull final HttpEntity aEntity, @NotNull final Class<T> aResponseClass)
      throws IOException {
    try (Reader reader = new InputStreamReader(aEntity.getContent(), StandardCharsets.UTF_8)) {
      return getGson().fromJson(reader, aResponseClass);
    } catch (JsonParseException e) {
      throw new IOException("invalid bundle server response: " + e.getMessage(), e);
    }
  }

  /**
   * Keeps the status, so callers can tell a 404 (no bundle matched) from other failures.
   */
  @Override
  @NotNull
  protected BundleFetcherException createException(@NotNull final String aUrl, int aStatus, @NotNull final String aResponse) {
    return new BundleFetcherException(
        String.format("Request failed, url=\"%s\", response=[%s] %s", aUrl, aStatus, aResponse), aStatus);
  }

  @Override
  @NotNull
  protected BundleFetcherException createException(@NotNull final String aMessage) {
    return new BundleFetcherException(aMessage);
  }

  @Override
  @NotNull
  protected BundleFetcherException createException(@NotNull final Exception aException) {
    return new BundleFetcherException(aException);
  }

  /**
   * Makes sure the bundle data served at aUri is unpacked in aDir. The archive is unpacked into a
   * temporary folder beside aDir, which is renamed to aDir once complete.
   *
   * @return true on a cache hit: aDir was already there and nothing was downloaded.
   * @throws BundleFetcherException - HTTP errors, an interrupted download, or (when failing on
   *         concurrent cache updates) another thread or process filling the same folder.
   */
  protected boolean getBundleData(@NotNull final URI aUri,
                                  @NotNull final Path aDir,
                                  @NotNull final InterruptController aInterruptController)
      throws BundleFetcherException, IOException {
    final Path dir = aDir.toAbsolutePath().normalize();
    if (Files.isDirectory(dir)) {
      return true;
    }
    final ReentrantLock threadLock = LOCKS.computeIfAbsent(dir, aKey -> new ReentrantLock());
    if (!threadLock.tryLock()) {
      checkConcurrentFetch(dir);
      threadLock.lock();
    }
    try (FileChannel channel = FileChannel.open(dir.resolveSibling(dir.getFileName() + ".lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
      FileLock fileLock = channel.tryLock();
      if (fileLock == null) {
        checkConcurrentFetch(dir);
        fileLock = channel.lock();
      }
      try {
        // Another thread or process may have filled it while this one waited.
        if (Files.isDirectory(dir)) {
          return true;
        }
        download(aUri, dir, aInterruptController);
        return false;
      } finally {
        fileLock.release();
      }
    } finally {
      threadLock.unlock();
    }
  }

  private void checkConcurrentFetch(@NotNull final Path aDir) throws BundleFetcherException {
    if (failOnConcurrentCacheUpdate) {
      throw new BundleFetcherException("bundle " + aDir + " is being fetched by another thread or process");
    }
    getLog().info("waiting for another fetch of bundle " + aDir);
  }

  private void download(@NotNull final URI aUri, @NotNull final Path aDir,
                        @NotNull final InterruptController aInterruptController)
      throws BundleFetcherException, IOException {
    getLog().info("fetching bundle data " + aUri + " -> " + aDir);
    final Path tmp = Files.createTempDirectory(aDir.getParent(), aDir.getFileName() + ".part");
    try {
      final long size = execute(new HttpGet(aUri), aEntity -> unzip(aEntity.getContent(), tmp, aInterruptController));
      Files.move(tmp, aDir, StandardCopyOption.ATOMIC_MOVE);
      getLog().info("bundle data " + aDir + " fetched: " + Strings.readableFileSize(size));
    } finally {
      if (Files.exists(tmp)) {
        FileUtils.delete(tmp.toFile());
      }
    }
  }

  /**
   * Unpacks a zip archive into aDir, asking the controller before each entry. The archive is kept in
   * a file beside aDir meanwhile: the entries' Unix modes stand in its central directory only, and
   * an entry stored executable comes out executable.
   *
   * @return the number of bytes unpacked
   */
  private static long unzip(@NotNull final InputStream aIn, @NotNull final Path aDir,
                            @NotNull final InterruptController aInterruptController) throws IOException {
    long size = 0;
    final Path archive = Files.createTempFile(aDir.getParent(), aDir.getFileName().toString(), ".zip");
    try {
      Files.copy(aIn, archive, StandardCopyOption.REPLACE_EXISTING);
      try (ZipFile zip = ZipFile.builder().setPath(archive).get()) {
        for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
          if (aInterruptController.isInterrupted()) {
            throw new InterruptedIOException("bundle download interrupted");
          }
          final Path file = aDir.resolve(entry.getName()).normalize();
          if (!file.startsWith(aDir)) {
            throw new IOException("invalid entry name in bundle archive: " + entry.getName());
          }
          if (entry.isDirectory()) {
            Files.createDirectories(file);
          } else {
            Files.createDirectories(file.getParent());
            try (InputStream in = zip.getInputStream(entry)) {
              size += Files.copy(in, file);
            }
            if ((entry.getUnixMode() & 0100) != 0) {
              file.toFile().setExecutable(true);
            }
          }
        }
      }
    } finally {
      Files.deleteIfExists(archive);
    }
    return size;
  }
}
