package com.welreren.oms.invoker.rs;

import com.welreren.oms.invoker.rs.registry.ServerDescriptor;

import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Utility factory bean that "manufactures" {@link BundleFetcherFactory}
 * instances. This factory bean contains candidate properties to create the
 * BundleFetcherFactory with.
 */
public class BundleFetcherFactoryFactoryBean
    implements FactoryBean<BundleFetcherFactory>, ApplicationContextAware {

  private ConfigurableApplicationContext applicationContext;
  private BundleFetcherFactory bundleFetcherFactory;
  private final ServerDescriptor defaultDescriptor;
  private final String jsonRegistryFilename;
  private final BundleMetadataCache bundleMetadataCache;

  /**
   * Create a BundleFetcherFactoryFactoryBean with the following properties.
   *
   * @param aDefaultDescriptor
   *    The Server Descriptor that is used as defaults and the base
   *    configuration for all created BundleFetchers.
   * @param aJSONRegistryFilename
   *    The filename of the registry.
   * @param aBundleMetadataCache The Metadata cache.
   */
  public BundleFetcherFactoryFactoryBean(@NotNull final ServerDescriptor aDefaultDescriptor,
                                         @NotNull final String aJSONRegistryFilename,
                                         @NotNull final BundleMetadataCache aBundleMetadataCache) {
    this.defaultDescriptor = aDefaultDescriptor;
    this.jsonRegistryFilename = aJSONRegistryFilename;
    this.bundleMetadataCache = aBundleMetadataCache;
  }

  @Override
  public BundleFetcherFactory getObject() {
    // Built on the first call and returned on every later call, so all callers of this factory
    // bean share one BundleFetcherFactory.
    if (this.bundleFetcherFactory == null) {
      // The registry is handed over as a supplier, so the resource is resolved only when the
      // factory invokes it. The application context must be set by then. Each invocation opens a
      // new reader.
      this.bundleFetcherFactory = new BundleFetcherFactory(
          this.defaultDescriptor,
          () -> new InputStreamReader(
              this.applicationContext.getResource(this.jsonRegistryFilename)
                  .getInputStream()),
          this.bundleMetadataCache
      );
    }

    return this.bundleFetcherFactory;
  }

  @Override
  public Class<?> getObjectType() {
    return BundleFetcherFactory.class;
  }

  @Override
  public void setApplicationContext(@NotNull final ApplicationContext aApplicationContext)
      throws BeansException {
    // Throws ClassCastException if the context is not a ConfigurableApplicationContext.
    this.applicationContext = (ConfigurableApplicationContext)aApplicationContext;
  }
}
