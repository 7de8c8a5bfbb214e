// Stand-in for the outside servers the worker node calls, written from the project's callers: the
// EOMS storage (/rest/v1/storage, EOMSResourceProducer and EOMSResourceConsumerService), the
// spooler (/oms/eoms/..., the SpoolerHTTP producers and SpoolerHTTPResourceConsumerService, which
// sign their parameters with SecureSignatureService) and the IP lookup of WorkerMonitorService
// (/ip). It stores uploaded data in a folder and serves it back. Other stand-ins join the same
// server through addHandler. Usage: StubServer <port> <folder> [signature-secret]
package com.welreren.oms.stubs;

import com.welreren.oms.invoker.service.security.SecureSignatureService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StubServer {
    private static final Log log = LogFactory.getLog("eoms.stubs.server");

    private final HttpServer server;
    private final File folder;
    private final SecureSignatureService signatureService;

    public StubServer(int aPort, File aFolder, String aSignatureSecret) throws IOException {
        folder = aFolder;
        signatureService = new SecureSignatureService(aSignatureSecret);
        server = HttpServer.create(new InetSocketAddress("localhost", aPort), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        addHandler("/ip", aExchange -> respond(aExchange, 200,
                ("<ip>" + aExchange.getRemoteAddress().getAddress().getHostAddress() + "</ip>").getBytes(StandardCharsets.UTF_8)));
        addHandler("/rest/v1/storage", this::storage);
        addHandler("/oms/eoms/upload-job-data-by-parts", this::uploadByParts);
        addHandler("/oms/eoms/upload-job-data", this::upload);
        addHandler("/oms/eoms/download-job-data", this::download);
        new BundleServer(aFolder).register(this);
    }

    /**
     * Serves aPath and every path below it; a failing handler answers 500 with the error.
     */
    public void addHandler(String aPath, HttpHandler aHandler) {
        server.createContext(aPath, aExchange -> {
            try {
                aHandler.handle(aExchange);
            } catch (Throwable t) {
                log.warn(aExchange.getRequestMethod() + " " + aExchange.getRequestURI() + " failed", t);
                respond(aExchange, 500, String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public File getFolder() {
        return folder;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
        log.info("serving " + folder.getAbsolutePath() + " at http://localhost:" + getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "change-me").start();
    }

    // EOMS storage: POST a multipart part "data" -> {"id"}; GET /{id} the data, or {"filename"}
    // for Accept: application/json; DELETE /{id}.
    private void storage(HttpExchange aExchange) throws IOException {
        String id = aExchange.getRequestURI().getPath().substring("/rest/v1/storage".length()).replaceAll("^/+", "");
        File items = new File(folder, "storage");
        switch (aExchange.getRequestMethod()) {
            case "POST": {
                Part data = parseMultipart(aExchange).get("data");
                String newID = UUID.randomUUID().toString();
                store(new File(new File(items, newID), data.fileName), data.content);
                respond(aExchange, 200, ("{\"id\":\"" + newID + "\"}").getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "GET": {
                File[] files = new File(items, id).listFiles();
                if (id.isEmpty() || files == null || files.length != 1) {
                    respond(aExchange, 404, new byte[0]);
                } else if (String.valueOf(aExchange.getRequestHeaders().getFirst("Accept")).contains("json")) {
                    respond(aExchange, 200, ("{\"filename\":\"" + files[0].getName() + "\"}").getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(aExchange, 200, Files.readAllBytes(files[0].toPath()));
                }
                break;
            }
            case "DELETE":
                respond(aExchange, delete(new File(items, id)) ? 200 : 404, new byte[0]);
                break;
            default:
                respond(aExchange, 405, new byte[0]);
        }
    }

    // Spooler, whole file: POST ?action=transfer with the fields info-job-id, job-id, file, folder
    // and the data as the part named after the file -> token; ?action=commit|rollback&token=...
    private void upload(HttpExchange aExchange) throws IOException {
        Map<String, String> query = parseForm(aExchange.getRequestURI().getRawQuery());
        if (!checkSignature(aExchange, query)) return;
        File pending = new File(folder, "spooler-pending");
        String token = query.get("token");
        switch (String.valueOf(query.get("action"))) {
            case "transfer": {
                Map<String, Part> parts = parseMultipart(aExchange);
                String fileName = parts.get("file").text();
                token = UUID.randomUUID().toString();
                store(new File(new File(pending, token), "data"), parts.get(fileName).content);
                store(new File(new File(pending, token), "target"), getSpoolerFile(parts.get("info-job-id").text(),
                        parts.get("job-id").text(), fileName).getPath().getBytes(StandardCharsets.UTF_8));
                respond(aExchange, 200, token.getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "commit": {
                File upload = new File(pending, token);
                File target = new File(new String(Files.readAllBytes(new File(upload, "target").toPath()), StandardCharsets.UTF_8));
                target.getParentFile().mkdirs();
                Files.move(new File(upload, "data").toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                delete(upload);
                respond(aExchange, 200, new byte[0]);
                break;
            }
            case "rollback":
                respond(aExchange, delete(new File(pending, token)) ? 200 : 404, new byte[0]);
                break;
            default:
                respond(aExchange, 400, new byte[0]);
        }
    }

    // Spooler, by parts: POST (fields info-job-id, job-id, file, folder) -> upload id;
    // PUT /{id}/part/{n} (the part's bytes) -> md5 of the part; PUT /{id} joins the parts in order
    // -> md5 of the file; DELETE /{id} drops the upload.
    private void uploadByParts(HttpExchange aExchange) throws IOException {
        if (!checkSignature(aExchange, parseForm(aExchange.getRequestURI().getRawQuery()))) return;
        String[] path = aExchange.getRequestURI().getPath().substring("/oms/eoms/upload-job-data-by-parts".length())
                .replaceAll("^/+", "").split("/");
        File uploads = new File(folder, "spooler-parts");
        File upload = new File(uploads, path[0]);
        if ("POST".equals(aExchange.getRequestMethod())) {
            Map<String, Part> parts = parseMultipart(aExchange);
            String id = UUID.randomUUID().toString();
            store(new File(new File(uploads, id), "target"), getSpoolerFile(parts.get("info-job-id").text(),
                    parts.get("job-id").text(), parts.get("file").text()).getPath().getBytes(StandardCharsets.UTF_8));
            respond(aExchange, 200, id.getBytes(StandardCharsets.UTF_8));
        } else if ("PUT".equals(aExchange.getRequestMethod()) && path.length == 3) {
            byte[] content = aExchange.getRequestBody().readAllBytes();
            store(new File(upload, "part." + Integer.parseInt(path[2])), content);
            respond(aExchange, 200, md5(content).getBytes(StandardCharsets.UTF_8));
        } else if ("PUT".equals(aExchange.getRequestMethod()) && upload.isDirectory()) {
            File target = new File(new String(Files.readAllBytes(new File(upload, "target").toPath()), StandardCharsets.UTF_8));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (int i = 1; new File(upload, "part." + i).exists(); i++) {
                content.write(Files.readAllBytes(new File(upload, "part." + i).toPath()));
            }
            store(target, content.toByteArray());
            delete(upload);
            respond(aExchange, 200, md5(content.toByteArray()).getBytes(StandardCharsets.UTF_8));
        } else if ("DELETE".equals(aExchange.getRequestMethod())) {
            respond(aExchange, delete(upload) ? 200 : 404, new byte[0]);
        } else {
            respond(aExchange, 404, new byte[0]);
        }
    }

    // Spooler download: POST form fields info-job-id, job-id, file, signature -> the file.
    private void download(HttpExchange aExchange) throws IOException {
        Map<String, String> form = parseForm(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!checkSignature(aExchange, form)) return;
        File file = getSpoolerFile(form.get("info-job-id"), form.get("job-id"), form.get("file"));
        if (file.isFile()) {
            respond(aExchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            respond(aExchange, 404, new byte[0]);
        }
    }

    /**
     * A download names no folder, so the spooler keeps a job's files by info job, job and name.
     */
    private File getSpoolerFile(String aInfoJob, String aJob, String aFileName) {
        return new File(new File(new File(new File(folder, "spooler"), aInfoJob), aJob), aFileName);
    }

    /**
     * The parameter "signature" must be the signature of all other parameters; else 403.
     */
    private boolean checkSignature(HttpExchange aExchange, Map<String, String> aParameters) throws IOException {
        Map<String, String> signed = new HashMap<>(aParameters);
        String signature = signed.remove("signature");
        try {
            if (signature != null && signature.equals(signatureService.getToken(signed).getSignatureWithHeader())) {
                return true;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        respond(aExchange, 403, "bad signature".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private static Map<String, String> parseForm(String aEncoded) {
        Map<String, String> result = new HashMap<>();
        if (aEncoded != null && !aEncoded.isEmpty()) {
            for (String next : aEncoded.split("&")) {
                int idx = next.indexOf('=');
                result.put(URLDecoder.decode(idx < 0 ? next : next.substring(0, idx), StandardCharsets.UTF_8),
                        idx < 0 ? "" : URLDecoder.decode(next.substring(idx + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static class Part {
        String fileName;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a multipart/form-data body into its parts by name.
     */
    private static Map<String, Part> parseMultipart(HttpExchange aExchange) throws IOException {
        String contentType = aExchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] body = aExchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> result = new HashMap<>();
        // The body starts with "--boundary"; prefixing CRLF lets every delimiter look the same.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(data, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            part.content = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
            if (headers.matches("(?is).*filename=\"([^\"]*)\".*")) {
                part.fileName = headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
            }
            result.put(headers.replaceAll("(?is).*[^e]name=\"([^\"]*)\".*", "$1"), part);
            start = next;
        }
        return result;
    }

    private static int indexOf(byte[] aData, byte[] aPattern, int aFrom) {
        outer:
        for (int i = aFrom; i <= aData.length - aPattern.length; i++) {
            for (int j = 0; j < aPattern.length; j++) {
                if (aData[i + j] != aPattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String md5(byte[] aContent) {
        try {
            return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(aContent));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void store(File aFile, byte[] aContent) throws IOException {
        aFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(aFile)) {
            out.write(aContent);
        }
    }

    private static boolean delete(File aFile) {
        File[] children = aFile.listFiles();
        if (children != null) {
            for (File next : children) delete(next);
        }
        return aFile.delete();
    }

    private static void respond(HttpExchange aExchange, int aStatus, byte[] aBody) throws IOException {
        aExchange.sendResponseHeaders(aStatus, aBody.length == 0 ? -1 : aBody.length);
        if (aBody.length > 0) {
            try (OutputStream out = aExchange.getResponseBody()) {
                out.write(aBody);
            }
        }
        aExchange.close();
    }
}
