package com.welreren.oms.invoker.rs;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides caching functionality for {@link Bundle} metadata.
 *
 * <p>This is quite a 'dumb' cache in the sense that it doesn't
 * actually interact with the eOMS service to determine if information
 * present in metadata has changed. Instead it simply stores metadata per
 * query and uses a <em>fixed expiration time</em> to determine if a given
 * metadata object should be considered expired or not.
 * This expiration time can be set to any number of milliseconds with
 * negative values meaning 'unlimited'.
 *
 * <p>The cache works by writing all of the metadata returned for any
 * query to files defined as follows:
 * <code>
 *   &lt;cache folder&gt;/&lt;md5 sum of the query's unique key&gt;
 * </code>
 */
public class BundleMetadataCache {

  private final Path workingDirectory;
  private final long expirationTime;
  private final Gson gson;

  /**
   * Constructor and the only way to instantiate an object of this class.
   *
   * @param aWorkingDirectory
   *    The directory to use as a cache. If the folder does not exist, it will be created.
   *    If not specified, a temporary folder will be created.
   * @param aExpirationTime
   *    The time in milliseconds for which a metadata is considered valid. If an object was
   *    last modified longer ago than this value, it is considered expired.
   *    Negative values mean the cached values do not expire.
   * @param aClearOnShutdown
   *    If true, the cache directory will be wiped out when the JVM terminates.
   */
  BundleMetadataCache(@Nullable final Path aWorkingDirectory, final long aExpirationTime,
                      final boolean aClearOnShutdown) {
    // Resolved, and created if needed, before the shutdown hook is registered, because the hook
    // deletes exactly this path.
    this.workingDirectory = getWorkingDirectory(aWorkingDirectory);
    this.expirationTime = aExpirationTime;
    this.gson = BundleFetcherFactory.createGsonBuilder().create();

    if (aClearOnShutdown) {
        // One hook is registered per instance. It runs at JVM exit and removes the folder with
        // everything in it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (Files.exists(workingDirectory)) {
                    // Delete the contents first and the folder itself last
                    try (Stream<Path> paths = Files.walk(workingDirectory)) {
                        // Reverse path order puts children before their parents, so every folder
                        // is already empty when it is deleted. For example, /c/a/b comes before
                        // /c/a, which comes before /c.
                        for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                            Files.deleteIfExists(path);
                        }
                    }
                }
            } catch (IOException e) {
                // Thrown inside the hook thread, so it only ends that hook and does not stop the
                // JVM from exiting.
                throw new IllegalStateException(
                    "Can't delete cache folder " + workingDirectory, e
                );
            }
        }));
    }
  }

  /**
   * Figure out the working directory. If the given path is null, a temporary folder
   * is created. The folder will be deleted on exit, but only if it still exists.
   *
   * @param aWorkingDirectory The Metadata cache's directory.
   * @return The working directory to be used.
   */
  @NotNull
  private static Path getWorkingDirectory(@Nullable final Path aWorkingDirectory) {

    // If it's a temporary folder, then create it...
    if (aWorkingDirectory == null) {
      return createTempDirectory();
    }

    // Assert it exists...
    if (!Files.exists(aWorkingDirectory)) {
      try {
        // Creates any missing parent folders too.
        Files.createDirectories(aWorkingDirectory);
      } catch (IOException e) {
        throw new IllegalStateException(
            "Can't create cache folder " + aWorkingDirectory, e
        );
      }
    }
    return aWorkingDirectory;
  }

  @NotNull
  private static Path createTempDirectory() {
    Path tmpDir;
    try {
      tmpDir = Files.createTempDirectory("eoms-bundle-metadata-cache");
    } catch (IOException e) {
      throw new IllegalStateException(
          "Can't create temp folder for the cache", e
      );
    }
    // deleteOnExit only succeeds on an empty folder. If cache files are still inside at exit, the
    // folder stays unless the clear-on-shutdown hook emptied it.
    tmpDir.toFile().deleteOnExit();
    return tmpDir;
  }

  /**
   * Store fetched bundle metadata.
   *
   * <p>If there is already a metadata for the given query, it will be overwritten
   * without any warnings.
   *
   * @param aBundleQuery The bundle query
   * @param aBundle The fetched {@link Bundle}.
   * @throws BundleFetcherException - problems writing to the cache file.
   */
  <Q extends BundleQuery<M, ?>, M extends Bundle>
  void write(@NotNull final Q aBundleQuery,
             @NotNull final M aBundle)
      throws BundleFetcherException {
    // The file name depends only on the query's unique key, so queries with equal keys share one
    // cache file.
    final Path cacheFile = this.workingDirectory.resolve(getCacheKey(aBundleQuery));
    try {
      // Default options create the file or truncate an existing one, so the new metadata replaces
      // the old.
      Files.write(
          cacheFile,
          this.gson.toJson(aBundle).getBytes(StandardCharsets.UTF_8)
      );
    } catch (IOException e) {
      // The code 500 means callers treat this like a server error, not like a 404.
      throw new BundleFetcherException(
          "can't write cache file " + cacheFile + ": " + e.getMessage()
          , 500
      );
    }
  }

  /**
   * Attempt to read the {@link Bundle} object from cache. Check for expiration
   * is encoded in the method implementation.
   *
   * @param aBundleQuery The bundle query
   * @return The {@link Bundle} object or null if none could be read from cache or
   * if the cache is expired.
   * @throws BundleFetcherException - caused by problems reading the cache file.
   */
  @Nullable
  <Q extends BundleQuery<M, ?>, M extends Bundle>
  M read(@NotNull final Q aBundleQuery)
      throws BundleFetcherException {
    final Path cacheFile = this.workingDirectory.resolve(getCacheKey(aBundleQuery));
    // isExpired also deletes an expired file, so the next read finds no file at all.
    if (!Files.exists(cacheFile) || isExpired(cacheFile, this.expirationTime)) {
      return null;
    }

    try {
      // Deserialized with the same Gson configuration that wrote the file, as the query's bundle
      // class.
      return gson.fromJson(
          new String(Files.readAllBytes(cacheFile), StandardCharsets.UTF_8),
          aBundleQuery.getBundleClass()
      );
    } catch (IOException e) {
      throw new BundleFetcherException(
          "can't read cache file " + cacheFile + ": " + e.getMessage()
          , 500
      );
    }
  }

  /**
   * Figure out if an existing metadata cache file is expired, as defined by
   * the present expiration time. Metadata is expired when the expiration
   * time is not more than the number of milliseconds since a metadata file was
   * last modified or created.
   * If caching settings indicate metadata should not expire, the result will
   * not be expired.
   *
   * @param aPath The cache file.
   * @param aExpirationTime The Metadata Expiration Time
   * @return True, if the result is considered expired.
   */
  private static boolean isExpired(@NotNull final Path aPath, long aExpirationTime) {
    // A negative time means entries never expire. Zero means every entry is already expired,
    // because t + 0 <= now always holds.
    if (aExpirationTime < 0) {
      return false;
    }

    try {
      final BasicFileAttributes attr = Files.readAttributes(aPath, BasicFileAttributes.class);
      // Uses the later of the modification and creation times. Example: last written at 10000 ms
      // with an expiration of 5000 ms means expired from 15000 ms on, inclusive.
      boolean result = Math.max(attr.lastModifiedTime().toMillis(), attr.creationTime().toMillis())
          + aExpirationTime <= System.currentTimeMillis();

      // If result is expired, delete the file since it's not needed anymore.
      if (result) {
        // If another thread or process removes the file first, there is nothing left to delete.
        Files.deleteIfExists(aPath);
      }
      return result;

    } catch (NoSuchFileException e) {
      // Removed by another thread or process since the exists check: a cache miss.
      return true;
    } catch (IOException e) {
      // Unchecked, so attribute and delete failures reach callers of read as
      // IllegalStateException, not as BundleFetcherException.
      throw new IllegalStateException(
          "can't read file attributes for " + aPath + ": " + e.getMessage()
      );
    }
  }

  /**
   * Determine the cache key name for a query. It uses an MD5 digest
   * of the query's unique key.
   *
   * @param aBundleQuery The bundle query
   * @return Cache key for the query
   */
  @NotNull
  static String getCacheKey(@NotNull final BundleQuery<?, ?> aBundleQuery) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // MD5 always yields 16 bytes, giving a 32-character lowercase hex file name.
      byte[] hashInBytes = md.digest(aBundleQuery.getUniqueKey().getBytes(StandardCharsets.UTF_8));

      StringBuilder sb = new StringBuilder();
      for (byte b : hashInBytes) {
        // %02x keeps the leading zero, so 0x0a gives "0a". A negative byte such as -1 prints
        // unsigned as "ff".
        sb.append(String.format("%02x", b));
      }

      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Should not happen
      throw new IllegalStateException("Could not find MD5 algorithm", e);
    }
  }
}
