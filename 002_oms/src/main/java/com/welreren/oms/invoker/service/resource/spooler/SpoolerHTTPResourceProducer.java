/*
 * Uploads one file to a spooler endpoint in a single multipart POST and then confirms or cancels
 * it with signed commit or rollback requests, acting as a small state machine. transfer must
 * succeed before commit, and its response body becomes a token that buildURI adds to every later
 * request. Once rollback has been called or commit has succeeded, the state checks reject further
 * transfer, commit, rollback and interrupt calls. interrupt may run on another thread to cancel a
 * running upload, which is why the interrupt flag and the cancellable request are volatile; each
 * request builds and closes its own client from the shared builder.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.security.SecureSignatureService;
import com.welreren.oms.util.URIs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.jetbrains.annotations.NotNull;

public class SpoolerHTTPResourceProducer
	implements ResourceProducer {
	/**
	 * Resource producer generates resources and makes them
	 * accessible to resource consumers within one data channel
	 * using `http` protocol. The file is uploaded in a single request.
	 */

	//
	// statics
	//
	private final static Log log = LogFactory.getLog("eoms.invoker.http-resource-producer");

	//
	// members
	//
	@NotNull
	private final HttpClientBuilder httpClientBuilder;
	@NotNull
	private final SecureSignatureService signatureService;

	/**
	 * Base resource end points uri
	 */
	@NotNull
	private final URI baseUri;

	@NotNull
	private final String infoJobId;
	@NotNull
	private final String spoolJobId;
	@NotNull
	private final String folderName;

	private boolean rollbackMarked = false;
	private boolean commitMarked = false;
	/**
	 * Set only after an upload returns a success status and its token has been read; commit
	 * refuses to run without it, and rollback contacts the server only when it is set.
	 */
	private boolean transferMarked = false;
	private volatile boolean interrupted = false;
	/**
	 * The in-flight upload request, kept so interrupt can cancel it; transfer assigns it just
	 * before executing.
	 */
	private volatile Cancellable fileTransfer;
	private String dataFilename;
	private String token;


	//
	// public
	//
	public SpoolerHTTPResourceProducer( @NotNull HttpClientBuilder aHttpClientBuilder,
										@NotNull SecureSignatureService aSecureSignatureService,
										@NotNull URI aBaseUri,
										@NotNull String aInfoJobId,
										@NotNull String aSpoolJobId,
										@NotNull String aFolderName
	) {
		this.httpClientBuilder = aHttpClientBuilder;
		this.signatureService = aSecureSignatureService;
		try {
			// Appends upload-job-data to the given path, so a base ending in /oms/eoms becomes
			// /oms/eoms/upload-job-data; action and token are added per request by buildURI.
			baseUri = new URIBuilder(aBaseUri)
					.appendPathSegments("upload-job-data")
					.build();
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}

		infoJobId = aInfoJobId;
		spoolJobId = aSpoolJobId;
		folderName = aFolderName;
	}


	//
	// base
	//
	@NotNull
	@Override
	public ResourceLocator commit()
		throws IOException {
		if (rollbackMarked) {
			throw new IllegalStateException("producer already marked as rollback");
		}
		if (commitMarked) {
			throw new IllegalStateException("producer already marked as committed");
		}
		if (interrupted) {
			throw new IllegalStateException("producer already interrupted");
		}
		if (!transferMarked) {
			throw new IllegalStateException("data not transferred");
		}

		// The commit URI carries the token stored by transfer.
		URI uri = buildURI("commit");
		try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
			try (CloseableHttpResponse response = httpClient.execute(new HttpPost(uri))) {
				int status = response.getCode();
				// A status of 400 or above throws IllegalStateException and leaves commitMarked
				// false, so commit can be called again; I/O errors from execute propagate as
				// IOException.
				if (status >= HttpStatus.SC_CLIENT_ERROR) {
					throw new IllegalStateException(String.format("Commit failed for token[%s] to uri[%s], response [%d]: \"%s\"",
							token, uri, status, response.getReasonPhrase()));
				}

				commitMarked = true;
				log.debug("committed token[" + token + "]");
				// The returned locator has no spooler set and names the file by the uploaded
				// file's own name.
				return new SpoolerHTTPResourceLocator (infoJobId, spoolJobId, dataFilename);
			}
		}
	}

	@Override
	public void interrupt()
		throws IllegalStateException {
		if (rollbackMarked) {
			throw new IllegalStateException("producer already marked as rollback");
		}
		if (commitMarked) {
			throw new IllegalStateException("producer already marked as committed");
		}
		// The flag is raised before cancelling, so a later transfer or commit is rejected even
		// when no upload is running.
		interrupted = true;
		if (fileTransfer != null) {
			fileTransfer.cancel();
			fileTransfer = null;
		}
	}

	@Override
	public void rollback()
		throws IllegalStateException {
		if (rollbackMarked) {
			throw new IllegalStateException("producer already marked as rollback");
		}
		if (commitMarked) {
			throw new IllegalStateException("producer already marked as committed");
		}

		// Marked before contacting the server, so the producer counts as rolled back even if the
		// request below fails.
		rollbackMarked = true;
		// Without a completed transfer no token has been received, so no rollback request is sent
		// and only the local flag changes.
		if (transferMarked) {
			URI uri;
			uri = buildURI("rollback");

			try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
				try (CloseableHttpResponse response = httpClient.execute(new HttpPost(uri))) {
					int status = response.getCode();
					if (status >= HttpStatus.SC_CLIENT_ERROR) {
						throw new IOException(String.format("rollback failed for token[%s] uri[%s], response (%d): %s",
								token, uri, status, response.getReasonPhrase()));
					}
					log.debug(String.format("rolled back token[%s]", token));
				}
			}
			catch (IOException e) {
				// Failures, including error statuses turned into IOException above, are logged
				// here rather than thrown to the caller.
				log.warn(e.getMessage(), e);
			}
		}

	}

	@Override
	public void transfer(@NotNull File aFile)
		throws IOException {
		if (rollbackMarked) {
			throw new IllegalStateException("producer already marked as rollback");
		}
		if (commitMarked) {
			throw new IllegalStateException("producer already marked as committed");
		}
		if (interrupted) {
			throw new IllegalStateException("producer already interrupted");
		}
		if (transferMarked) {
			throw new IllegalStateException("producer already marked as transfer-complete");
		}

		// url params
		Map<String, String> urlParameters = new HashMap<String, String>();
		// buildURI puts action=transfer into urlParameters itself; token is still null here, since
		// it is assigned only just before transferMarked is set.
		URI uri = buildURI("transfer", urlParameters);

		// multi-part params
		Map<String, String> multiPartParameters = new HashMap<String, String>();

		dataFilename = aFile.getName();

		multiPartParameters.put("info-job-id", infoJobId);
		multiPartParameters.put("job-id", spoolJobId);
		multiPartParameters.put("file", this.dataFilename);
		multiPartParameters.put("folder", folderName);

		MultipartEntityBuilder builder = URIs.getBuilder(multiPartParameters);

		// The signature is computed over the union of the URL parameters and the multipart fields,
		// so both sets are covered by one token.
		Map<String, String> allParameters = new HashMap<String, String>(urlParameters);
		allParameters.putAll(multiPartParameters);
		try {
			builder.addPart("signature", new StringBody(
					signatureService.getToken(allParameters).getSignatureWithHeader(),
					ContentType.TEXT_PLAIN));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		String fileName = aFile.getName();
		// The file part is named after the file itself, the same value sent in the file field.
		builder.addPart(fileName, new FileBody(aFile, ContentType.DEFAULT_BINARY, fileName));

		HttpPost request = new HttpPost(uri);
		request.setEntity(builder.build());
		// Published before execution so a concurrent interrupt can cancel this request.
		fileTransfer = request;
		
		try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
			try (CloseableHttpResponse response = httpClient.execute(request)) {
				int status = response.getCode();

				// An error status throws IOException, which the catch below logs and rethrows;
				// transferMarked stays false, so transfer may be attempted again.
				if (status >= HttpStatus.SC_CLIENT_ERROR) {
					throw new IOException(String.format("transfer failed for file[%s] uri[%s], response (%d): %s",
							aFile.getAbsolutePath(), uri, status, response.getReasonPhrase()));
				}

				try {
					// The response body is the token that later commit and rollback URIs carry.
					token = EntityUtils.toString(response.getEntity());
				} catch (ParseException e) {
					throw new IOException(e);
				}
				this.transferMarked = true;

				log.debug("file-transfer complete: file[" + aFile.getAbsolutePath() + "], token[" + token + "]");
			}
		}
		catch (IOException e) {
			log.warn(e.getMessage(), e);
			throw e;
		}
	}

	//
	// privates
	//


	@NotNull
	private URI buildURI(@NotNull String aAction) {
		return buildURI(aAction, new HashMap<String, String>());
	}

	@NotNull
	private URI buildURI(@NotNull String aAction, @NotNull Map<String, String> aUriParams) {
		// Writes into the caller's map, which is how transfer's urlParameters come to hold the
		// action used for signing; the token is added once transfer has stored one.
		aUriParams.put("action", aAction);
		if (token != null) {
			aUriParams.put("token", token);
		}
		return URIs.buildURI(signatureService, baseUri, aUriParams);
	}

}
