/*
 * Tests BundleFetcherFactory against a StubServer that serves bundle metadata (.json) and zip
 * archives from a temporary folder. setUp writes production bundle p1 for contract "c 1" and two
 * binary bundles, b0 and b1, that match the same name, version and platform. It then builds a
 * factory whose registry supplier always throws FileNotFoundException and whose metadata cache
 * lives in a separate folder. Each test opens fetchers through fetcher() and checks what lands
 * under dest, whether the cache was hit, and how server failures come back as
 * BundleFetcherException.
 */
package com.welreren.oms.invoker.rs;

import com.welreren.oms.invoker.rs.bin.RSBinaryBundleFetchResult;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundleQuery;
import com.welreren.oms.invoker.rs.production.RSProductionBundleFetchResult;
import com.welreren.oms.invoker.rs.production.RSProductionBundleQuery;
import com.welreren.oms.invoker.rs.registry.ServerDescriptor;
import com.welreren.oms.stubs.StubServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Bundles fetched through the worker's BundleFetcherFactory from the bundle server stand-in.
 */
public class BundleFetcherTest {
    /**
     * JUnit creates and deletes this folder for each test, so the server files, the cache and dest
     * start empty every time.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private BundleFetcherFactory factory;
    private Path bundles;
    private Path dest;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port. getPort reads it back to build the server URL.
        server = new StubServer(0, tmp.newFolder("server"), "secret");
        server.start();
        bundles = server.getFolder().toPath().resolve("bundles");
        dest = tmp.newFolder("dest").toPath();
        // The environment descriptor asks for bin 1.0 on linux, the same triple that both binary
        // bundles carry.
        put("production/p1", "{\"id\":\"p1\",\"contract\":\"c 1\",\"txApiVersion\":\"0.0.2\",\"schemaName\":\"s\","
            + "\"environmentDescriptors\":[{\"name\":\"bin\",\"version\":\"1.0\",\"platform\":\"linux\",\"params\":\"\",\"commandLine\":\"run.sh\"}]}",
            "lib/main.txt", "production");
        // Each archive's run.sh holds its own bundle id as content, so the bundle the fetcher
        // chose can be told apart. The tests expect b1.
        for (String id : new String[] {"b0", "b1"}) {
            put("binary/" + id, "{\"id\":\"" + id + "\",\"name\":\"bin\",\"version\":\"1.0\",\"platform\":\"linux\",\"apiVersion\":\"0.0.2\","
                + "\"cmd\":\"${bin}/run.sh\",\"args\":\"\",\"supportedRuntimeEnvironments\":[\"linux\"]}", "run.sh", id);
        }
        // The second argument always throws FileNotFoundException, and fetching must still work
        // with only this descriptor.
        factory = new BundleFetcherFactory(
            new ServerDescriptor(URI.create("http://localhost:" + server.getPort() + "/"), "worker", "pw", -1, "5000", "", false),
            () -> { throw new FileNotFoundException("no registry"); },
            new BundleMetadataCache(tmp.newFolder("cache").toPath(), -1, false));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes aBundle.json with the metadata and aBundle.zip holding the single entry aFile with
     * aContent. createDirectories first makes the production/ or binary/ folder.
     */
    private void put(String aBundle, String aMetadata, String aFile, String aContent) throws IOException {
        Files.createDirectories(bundles.resolve(aBundle).getParent());
        Files.writeString(bundles.resolve(aBundle + ".json"), aMetadata);
        try (OutputStream out = Files.newOutputStream(bundles.resolve(aBundle + ".zip"));
             ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out)) {
            ZipArchiveEntry entry = new ZipArchiveEntry(aFile);
            // The octal modes are a regular file with rwxr-xr-x for .sh and rw-r--r-- otherwise.
            // The executable checks in the first test rely on this mode.
            entry.setUnixMode(aFile.endsWith(".sh") ? 0100755 : 0100644);
            zip.putArchiveEntry(entry);
            zip.write(aContent.getBytes(StandardCharsets.UTF_8));
            zip.closeArchiveEntry();
        }
    }

    private BundleFetcher fetcher(String aContract) {
        return factory.createBundleFetcher(null, false, new RSProductionBundleQuery.DocxworldContract(aContract));
    }

    @Test
    public void productionAndBinaryBundlesAreFetchedThenTakenFromTheCache() throws Exception {
        // Two passes over the same fetches. The first pass downloads, so cached is false. The
        // second pass must report cache hits and give the same files, because the cache and dest
        // persist between passes.
        for (boolean cached : new boolean[] {false, true}) {
            try (BundleFetcher fetcher = fetcher("c 1")) {
                RSProductionBundleFetchResult production = fetcher.fetchBundle(dest, InterruptController.NONE);
                assertEquals(cached, production.isCacheHit());
                assertEquals(dest.resolve("p1"), production.getBundleDir());
                assertEquals("production", Files.readString(production.getBundleDir().resolve("lib/main.txt")));
                assertEquals("run.sh", production.getBundle().getEnvironmentDescriptors().get(0).getCommandLine());

                // The binary query repeats the descriptor's triple, and b1 is expected of the two
                // matches.
                RSBinaryBundleFetchResult binary = fetcher.fetchBundle(dest, new RSBinaryBundleQuery("bin", "1.0", "linux"), InterruptController.NONE);
                assertEquals(cached, binary.isCacheHit());
                assertEquals("b1", binary.getBundle().getID());
                assertEquals("b1", Files.readString(binary.getBundleDir().resolve("run.sh")));
                assertTrue(Files.isExecutable(binary.getBundleDir().resolve("run.sh")));
                // FolderMerger must keep the execute bit when it copies into the new folder, which
                // the last assertion checks.
                Path merged = tmp.newFolder().toPath(); // as fetch-production-environment merges it
                new FolderMerger().mergeFolder(binary.getBundleDir().toFile(), merged.toFile());
                assertTrue(Files.isExecutable(merged.resolve("run.sh")));
            }
        }
    }

    @Test
    public void failuresOfTheBundleServer() throws Exception {
        // An interrupted download leaves no bundle folder behind.
        try (BundleFetcher fetcher = fetcher("c 1")) {
            // A controller that always answers true makes fetchBundle throw
            // BundleFetcherException, and dest/p1 must not be left behind.
            fetcher.fetchBundle(dest, () -> true);
            fail();
        } catch (BundleFetcherException e) {
            assertFalse(Files.exists(dest.resolve("p1")));
        }
        // A successful fetch fills the metadata cache for the checks that follow.
        try (BundleFetcher fetcher = fetcher("c 1")) {
            fetcher.fetchBundle(dest, InterruptController.NONE);
        }
        // Metadata the server no longer has (404) is not taken from the cache ...
        Files.move(bundles.resolve("production/p1.json"), bundles.resolve("p1.json"));
        // With production/p1.json moved aside the server answers 404. The fetcher surfaces that
        // code instead of falling back to the cached metadata.
        try (BundleFetcher fetcher = fetcher("c 1")) {
            fetcher.fetchBundle(dest, InterruptController.NONE);
            fail();
        } catch (BundleFetcherException e) {
            assertEquals(404, e.getHttpCode());
        }
        // ... but it is when the server can't be reached.
        Files.move(bundles.resolve("p1.json"), bundles.resolve("production/p1.json"));
        // Fetches again after restoring the file, so the cache is current before the server goes
        // down.
        try (BundleFetcher fetcher = fetcher("c 1")) {
            fetcher.fetchBundle(dest, InterruptController.NONE);
        }
        server.stop();
        // With the server stopped the connection fails. This time the cached metadata is used and
        // reported as a cache hit.
        try (BundleFetcher fetcher = fetcher("c 1")) {
            assertTrue(fetcher.fetchBundle(dest, InterruptController.NONE).isCacheHit());
        }
    }

    @Test
    public void fetchedMetadataIsReturnedWhenTheCacheCannotBeWritten() throws Exception {
        Path cache = tmp.newFolder("cache-gone").toPath();
        BundleFetcherFactory noCache = new BundleFetcherFactory(
            new ServerDescriptor(URI.create("http://localhost:" + server.getPort() + "/"), "worker", "pw", -1, "5000", "", false),
            () -> { throw new FileNotFoundException("no registry"); },
            new BundleMetadataCache(cache, -1, false));
        Files.delete(cache); // e.g. removed by a temp cleaner while the worker runs
        try (BundleFetcher fetcher = noCache.createBundleFetcher(null, false, new RSProductionBundleQuery.DocxworldContract("c 1"))) {
            assertEquals("p1", fetcher.fetchBundle(dest, InterruptController.NONE).getBundle().getID());
        }
    }
}
