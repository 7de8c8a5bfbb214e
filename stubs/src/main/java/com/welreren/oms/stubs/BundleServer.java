// Stand-in for the bundle server that the worker's bundle fetchers (rs.HttpBundleFetcher,
// rs.CachingBundleFetcher) call, written from those callers. It serves bundles stored as files:
//   <folder>/bundles/{production|binary}/<id>.json  the metadata as the server sends it, plus the
//       keys the bundle is found by: "contract" and/or "link" (production), "name", "version",
//       "platform" (binary)
//   <folder>/bundles/{production|binary}/<id>.zip   the bundle's data, a zip archive
// GET production/bundle/?contract=..|?link=..  -> the first matching production bundle's metadata
// GET binary/bundle/?name=..&version=..&platform=..  -> an array of all matching binary bundles
//     (by file name; the fetcher uses the last)
// GET {production|binary}/bundle/{id}  -> the bundle's data. Nothing found answers 404.
package com.welreren.oms.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class BundleServer {
    private final File folder;

    public BundleServer(File aFolder) {
        folder = new File(aFolder, "bundles");
    }

    public void register(StubServer aServer) {
        aServer.addHandler("/production/bundle/", aExchange -> handle(aExchange, "production", false));
        aServer.addHandler("/binary/bundle/", aExchange -> handle(aExchange, "binary", true));
    }

    private void handle(HttpExchange aExchange, String aKind, boolean aArray) throws IOException {
        File dir = new File(folder, aKind);
        String id = aExchange.getRequestURI().getPath().substring(("/" + aKind + "/bundle/").length());
        if (!id.isEmpty()) {
            File data = new File(dir, id + ".zip");
            respond(aExchange, data.isFile() ? Files.readAllBytes(data.toPath()) : null, "application/zip");
            return;
        }
        JsonObject query = new JsonObject();
        String rawQuery = aExchange.getRequestURI().getRawQuery();
        for (String next : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = next.split("=", 2);
            query.addProperty(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        JsonArray found = new JsonArray();
        File[] files = dir.listFiles((aDir, aName) -> aName.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files);
            for (File next : files) {
                JsonObject bundle = JsonParser.parseString(Files.readString(next.toPath())).getAsJsonObject();
                // Every parameter of the query must equal the bundle's key of that name.
                if (query.entrySet().stream().allMatch(aEntry -> aEntry.getValue().equals(bundle.get(aEntry.getKey())))) {
                    found.add(bundle);
                }
            }
        }
        JsonElement answer = found.isEmpty() ? null : aArray ? found : found.get(0);
        respond(aExchange, answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /**
     * Answers 200 with aBody, or 404 if it is null.
     */
    private static void respond(HttpExchange aExchange, byte[] aBody, String aContentType) throws IOException {
        if (aBody == null) {
            aExchange.sendResponseHeaders(404, -1);
        } else {
            aExchange.getResponseHeaders().set("Content-Type", aContentType);
            aExchange.sendResponseHeaders(200, aBody.length == 0 ? -1 : aBody.length);
            try (OutputStream out = aExchange.getResponseBody()) {
                out.write(aBody);
            }
        }
        aExchange.close();
    }
}
