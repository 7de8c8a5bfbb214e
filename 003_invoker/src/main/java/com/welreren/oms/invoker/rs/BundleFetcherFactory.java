package com.welreren.oms.invoker.rs;

import com.google.gson.GsonBuilder;
import com.welreren.oms.ThrowingSupplier;
import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundle;
import com.welreren.oms.invoker.rs.production.RSProductionBundle;
import com.welreren.oms.invoker.rs.production.RSProductionBundleEnvironmentDescriptor;
import com.welreren.oms.invoker.rs.production.RSProductionBundleQuery;
import com.welreren.oms.invoker.rs.registry.JSONReader;
import com.welreren.oms.invoker.rs.registry.Registry;
import com.welreren.oms.invoker.rs.registry.ServerDescriptor;
import com.welreren.oms.invoker.rs.registry.ServerGroupDescriptor;
import com.welreren.oms.invoker.service.rest.json.RSBinaryBundleTypeAdapter;
import com.welreren.oms.invoker.service.rest.json.RSProductionBundleEnvironmentDescriptorTypeAdapter;
import com.welreren.oms.invoker.service.rest.json.RSProductionBundleTypeAdapter;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates {@link BundleFetcher}s for the bundle servers of the registry. The default server
 * ({@link ServerDescriptor#DEFAULT}) is always there; the registry JSON may add servers and groups.
 */
public class BundleFetcherFactory {
  private final JSONReader registryReader;
  private final BundleMetadataCache metadataCache;

  public BundleFetcherFactory(@NotNull final ServerDescriptor aDefaultDescriptor,
                              @NotNull final ThrowingSupplier<Reader, IOException> aRegistryReaderSupplier,
                              @NotNull final BundleMetadataCache aMetadataCache) {
    this.registryReader = new JSONReader(aRegistryReaderSupplier,
        Collections.singletonMap(aDefaultDescriptor.getID(), aDefaultDescriptor));
    this.metadataCache = aMetadataCache;
  }

  /**
   * The Gson configuration of the bundle server's JSON, shared by fetchers and the metadata cache.
   */
  @NotNull
  public static GsonBuilder createGsonBuilder() {
    return new GsonBuilder()
        .registerTypeAdapter(RSProductionBundle.class, new RSProductionBundleTypeAdapter())
        .registerTypeAdapter(RSBinaryBundle.class, new RSBinaryBundleTypeAdapter())
        .registerTypeAdapter(RSProductionBundleEnvironmentDescriptor.class,
            new RSProductionBundleEnvironmentDescriptorTypeAdapter());
  }

  /**
   * Creates a fetcher for one server. The registry is read again on every call; a missing
   * registry leaves the default server only.
   *
   * @param aServerIDs Comma separated IDs of servers or groups (a group stands for its servers);
   *                   null or blank means the default server.
   * @param aRandom    If true, a random one of the named servers is used, else the first.
   * @param aQuery     The fetcher's default production bundle query.
   */
  @NotNull
  public BundleFetcher createBundleFetcher(@Nullable final String aServerIDs,
                                           boolean aRandom,
                                           @NotNull final RSProductionBundleQuery aQuery) {
    final Registry registry = registryReader.readSilently();
    final List<ServerDescriptor> servers = new ArrayList<>();
    final String ids = aServerIDs == null || aServerIDs.trim().isEmpty() ? ServerDescriptor.DEFAULT : aServerIDs;
    for (String id : ids.split(",")) {
      final ServerDescriptor server = registry.getServers().get(id.trim());
      final ServerGroupDescriptor group = registry.getGroups().get(id.trim());
      if (server != null) {
        servers.add(server);
      } else if (group != null) {
        servers.addAll(group.getServers());
      } else {
        throw new IllegalArgumentException("unknown bundle server or group: '" + id.trim() + "'");
      }
    }
    final ServerDescriptor server = servers.get(aRandom ? ThreadLocalRandom.current().nextInt(servers.size()) : 0);
    return new CachingBundleFetcher(
        metadataCache,
        server.getID(),
        new HttpClientBuilderFactory(
            server.getMaxConnections(),
            server.getTimeout() == null ? -1 : server.getTimeout().toMillis(),
            server.getSSL()),
        server.getURI(),
        server.getUser(),
        server.getPassword(),
        server.getFailOnConcurrentFetch(),
        aQuery);
  }
}
