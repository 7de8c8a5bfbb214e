/*
 * Builds Apache HttpClient 5 client builders that share one TLS setup. The constructor turns a
 * comma-separated TLS version list into an optional socket factory and creates one pooled
 * connection manager. The no-argument getHttpClientBuilder returns builders over that shared pool
 * with an optional response timeout. The two-argument variant creates a new pool on each call and
 * uses the stored timeout as the connection time-to-live. Both variants mark the manager as
 * shared, so closing a built client leaves its pool open.
 */
package com.welreren.oms.invoker.http;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory of http client builders, each builder gets its own connection manager
 */
public class HttpClientBuilderFactory {
	
	// socket factory can be null
	@Nullable
	private final SSLConnectionSocketFactory socketFactory;
	
	/**
	 * Created once in the constructor; every builder from getHttpClientBuilder() reuses it, so its
	 * limits cap all of those clients together.
	 */
	@NotNull
	private final HttpClientConnectionManager sharedConnectionManager;
	
	/**
	 * Used two ways: as the response timeout of shared-pool builders and as the connection
	 * time-to-live of per-call pools.
	 */
	private final long connectionTimeoutMs;
	
	public HttpClientBuilderFactory(@NotNull String aTlsVersions, int aMaxConnectionsTotal, int aMaxConnectionsPerRoute, long aConnectionTimeoutMs) {
		// A blank or whitespace-only list skips socket factory creation, and both kinds of pool
		// then keep the library's default SSL setup.
		socketFactory = aTlsVersions.trim().isEmpty() ? null : createSocketFactory(aTlsVersions);
		sharedConnectionManager = buildWithSSL(PoolingHttpClientConnectionManagerBuilder.create()
			.setMaxConnTotal(aMaxConnectionsTotal)
			.setMaxConnPerRoute(aMaxConnectionsPerRoute)
		);
		connectionTimeoutMs = aConnectionTimeoutMs;
	}
	
	/**
	 * One limit for the whole pool and for each route; a TLS list of null means the default SSL
	 * setup.
	 */
	public HttpClientBuilderFactory(int aMaxConnections, long aConnectionTimeoutMs, @Nullable String aTlsVersions) {
		this(aTlsVersions == null ? "" : aTlsVersions, aMaxConnections, aMaxConnections, aConnectionTimeoutMs);
	}
	
	@Nullable
	private static SSLConnectionSocketFactory createSocketFactory(@NotNull String aTlsVersions) {
		try {
			// default trust store and hostname verification
			SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
			SSLConnectionSocketFactoryBuilder sslSocketFactoryBuilder = SSLConnectionSocketFactoryBuilder.create()
				.setSslContext(sslcontext);
			boolean hasTlsVersion = false;
			// Entries are compared case-insensitively exactly as split, without trimming; an entry
			// that names none of the four versions is skipped.
			for (String version : aTlsVersions.split(",")) {
				if (version.equalsIgnoreCase("TLSv1")) {
					sslSocketFactoryBuilder.setTlsVersions(TLS.V_1_0);
					hasTlsVersion = true;
				} else if (version.equalsIgnoreCase("TLSv1.1")) {
					sslSocketFactoryBuilder.setTlsVersions(TLS.V_1_1);
					hasTlsVersion = true;
				} else if (version.equalsIgnoreCase("TLSv1.2")) {
					sslSocketFactoryBuilder.setTlsVersions(TLS.V_1_2);
					hasTlsVersion = true;
				} else if (version.equalsIgnoreCase("TLSv1.3")) {
					sslSocketFactoryBuilder.setTlsVersions(TLS.V_1_3);
					hasTlsVersion = true;
				}
			}
			// If no entry matched, the result is null and the pools fall back to the default SSL
			// setup, the same as for a blank list.
			return hasTlsVersion ? sslSocketFactoryBuilder.build() : null;
		} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
			// The checked SSL setup failures are wrapped as an unchecked exception, so a failing
			// environment makes the constructor throw.
			throw new IllegalStateException("can't create socket factory", e);
		}
	}
	
	@NotNull
	private PoolingHttpClientConnectionManager buildWithSSL(@NotNull PoolingHttpClientConnectionManagerBuilder aBuilder) {
		// This reads socketFactory, so the constructor must assign that field before it builds the
		// shared pool.
		if (socketFactory != null) aBuilder.setSSLSocketFactory(socketFactory);
		return aBuilder.build();
	}
	
	@NotNull
	public HttpClientBuilder getHttpClientBuilder(int aMaxConnections, long aKeepAliveMs) {
		// A new pool per call: aMaxConnections caps total connections, no per-route limit is set
		// here, and connectionTimeoutMs becomes the pooled connections' time-to-live rather than a
		// request timeout.
		HttpClientConnectionManager connectionManager = buildWithSSL(PoolingHttpClientConnectionManagerBuilder.create()
			.setMaxConnTotal(aMaxConnections)
			.setConnectionTimeToLive(TimeValue.ofMilliseconds(connectionTimeoutMs))
		);
		// aKeepAliveMs becomes the default keep-alive in the request config; the shared flag stops
		// a client close from closing this pool.
		return HttpClients.custom()
			.setConnectionManager(connectionManager)
			.setDefaultRequestConfig(RequestConfig.custom().setDefaultKeepAlive(aKeepAliveMs, TimeUnit.MILLISECONDS).build())
			.setConnectionManagerShared(true);
	}

	/**
	 * Builders over the one shared pool of this factory. A positive timeout bounds the wait for a
	 * response.
	 */
	@NotNull
	public HttpClientBuilder getHttpClientBuilder() {
		HttpClientBuilder builder = HttpClients.custom()
			.setConnectionManager(sharedConnectionManager)
			.setConnectionManagerShared(true);
		// Zero or a negative value sets no request config, leaving the library's default response
		// timeout.
		if (connectionTimeoutMs > 0)
			builder.setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(Timeout.ofMilliseconds(connectionTimeoutMs)).build());
		return builder;
	}
}
