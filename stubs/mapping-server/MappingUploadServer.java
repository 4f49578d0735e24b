/*
 * Stand-in for the Belmetor dashboard's mapping endpoint, which cannot be reached from here.
 * A small HTTP server on this machine (loopback only) that takes the crash plugin's multipart upload
 * at POST /api/web/public/mappings, checks its fields and token, keeps the zip and the fields beside
 * it in a folder, prints one line per upload, and answers with a real status:
 * 400 for a missing part, 401 for a token other than the one it was started with, 200 otherwise.
 *
 * Start:  java stubs/mapping-server/MappingUploadServer.java <port, 0 for a free one> <token> <folder>
 * Its first line names the port it listens on.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MappingUploadServer {
    static final String PATH = "/api/web/public/mappings";
    static final List<String> REQUIRED = List.of("os", "app_version_code", "app_version_name", "application_token", "mapping_file");
    static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    record Part(String fileName, byte[] content) {
        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java MappingUploadServer.java <port> <token> <folder>");
            System.exit(2);
        }
        String token = args[1];
        Path folder = Files.createDirectories(Path.of(args[2]));
        AtomicInteger uploads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(PATH, exchange -> {
            try (exchange) {
                handle(exchange, token, folder, uploads);
            }
        });
        server.start();
        System.out.println("mapping server listening on port " + server.getAddress().getPort() + ", keeping uploads in " + folder);
    }

    static void handle(HttpExchange exchange, String token, Path folder, AtomicInteger uploads) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals(PATH)) {
            respond(exchange, 404, "not found");
            return;
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
            respond(exchange, 400, "multipart/form-data expected");
            return;
        }
        Map<String, Part> parts = parse(exchange.getRequestBody().readAllBytes(), boundary.group(1).trim());
        for (String name : REQUIRED) {
            if (!parts.containsKey(name)) {
                System.out.println("upload refused (400): no " + name + " part");
                respond(exchange, 400, "missing part: " + name);
                return;
            }
        }
        if (!parts.get("application_token").text().equals(token)) {
            System.out.println("upload refused (401): wrong application token");
            respond(exchange, 401, "wrong application token");
            return;
        }
        Part file = parts.get("mapping_file");
        String stem = "upload-" + uploads.incrementAndGet();
        Files.write(folder.resolve(stem + ".zip"), file.content());
        Properties fields = new Properties();
        for (String name : REQUIRED) {
            fields.setProperty(name, name.equals("mapping_file") ? file.fileName() : parts.get(name).text());
        }
        try (var out = Files.newBufferedWriter(folder.resolve(stem + ".properties"))) {
            fields.store(out, null);
        }
        System.out.println("upload accepted (200): " + file.fileName() + ", " + file.content().length + " bytes, os "
            + parts.get("os").text() + ", version " + parts.get("app_version_name").text()
            + " (" + parts.get("app_version_code").text() + "), kept as " + folder.resolve(stem + ".zip"));
        respond(exchange, 200, "ok");
    }

    /** Splits a multipart/form-data body into its parts, by name (RFC 7578). */
    static Map<String, Part> parse(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 2 > body.length || (body[headersStart] == '-' && body[headersStart + 1] == '-')) break;
            headersStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Matcher fileName = FILE_NAME.matcher(headers);
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
                parts.put(name.group(1), new Part(fileName.find() ? fileName.group(1) : null, content));
            }
            start = next + 2;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static void respond(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
