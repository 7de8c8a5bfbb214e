/*
 * Builds HTTP request parts from string maps: a multipart body with one text/plain part per entry,
 * and a URI built from a base URI, appended path segments and query parameters. With a signature
 * service, buildURI first adds a "signature" parameter computed from the parameters themselves, so
 * the signature travels in the query.
 */
package com.welreren.oms.util;

import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.net.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class URIs {

    @NotNull
    public static MultipartEntityBuilder getBuilder(@NotNull Map<String, String> aParameters) {
        final MultipartEntityBuilder result = MultipartEntityBuilder.create();

        for (Iterator<Map.Entry<String, String>> it = aParameters.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> next = it.next();
            // Parts follow the map's iteration order, which is stable only for maps that define
            // one.
            result.addPart(next.getKey(), new StringBody(next.getValue(), ContentType.TEXT_PLAIN));
        }

        return result;
    }

    @NotNull
    public static URI buildURI(
            @Nullable SecureSignatureService aSignatureService,
            @NotNull URI aBaseUri,
            @NotNull Map<String, String> aUriParams,
            @NotNull String... aPathSegments
    ) {
        if (aSignatureService != null) {
            try {
                // getToken runs before put, so the token covers the parameters without the
                // signature entry; the entry is then written into the caller's map, which keeps it
                // after return.
                aUriParams.put("signature", aSignatureService.getToken(aUriParams).getSignatureWithHeader());
            } catch (Exception e) {
                // Any signing failure becomes an unchecked IllegalStateException with the original
                // as cause.
                throw new IllegalStateException(e);
            }
        }

        // Segments are appended after any path already in the base URI.
        final URIBuilder uriBuilder = new URIBuilder(aBaseUri).appendPathSegments(aPathSegments);

        for (Iterator<Map.Entry<String, String>> it = aUriParams.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> next = it.next();
            // addParameter appends, so parameters already in the base URI's query are kept
            // alongside these.
            uriBuilder.addParameter(next.getKey(), next.getValue());
        }
        try {
            // URISyntaxException is converted to IllegalStateException, so callers handle no
            // checked exception.
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("can't build url", e);
        }
    }
}
