// Part of the stand-in for the app's backend server, which can't be had here.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameters of one request: text fields of an urlencoded or multipart body,
 * and the paths of uploaded file parts, saved to a temp folder.
 */
final class Params {

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static Path uploadDir;

    /** Text fields by name. */
    final Map<String, String> fields = new HashMap<>();
    /** File parts by name: path of the saved copy. */
    final Map<String, String> files = new HashMap<>();

    /** Value of a text field, or null. */
    String get(String name) {
        return fields.get(name);
    }

    /** Reads the request body as multipart or urlencoded, after its Content-Type, and the URL's query. */
    static Params read(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        Params params = new Params();
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(type);
            if (m.find()) {
                params.parseMultipart(body, m.group(1));
            }
        } else {
            params.parseForm(new String(body, StandardCharsets.UTF_8));
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            params.parseForm(query);
        }
        return params;
    }

    private void parseForm(String body) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private void parseMultipart(byte[] body, String boundary) throws IOException {
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
            int partStart = start + delimiter.length();
            int next = text.indexOf("\r\n" + delimiter, partStart);
            int headersEnd = text.indexOf("\r\n\r\n", partStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(text.substring(partStart, headersEnd)
                    .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (name != null && filename == null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else if (name != null) {
                files.put(name, save(filename, content));
            }
            start = next + 2;
        }
    }

    /** A quoted attribute of the part's Content-Disposition header, or null. */
    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** Saves an uploaded file into the upload folder and returns its path. */
    private static synchronized String save(String filename, byte[] content) throws IOException {
        if (uploadDir == null) {
            uploadDir = Files.createTempDirectory("backend-uploads");
        }
        String safeName = filename.replaceAll("[^A-Za-z0-9._-]", "_");
        Path file = Files.createTempFile(uploadDir, "upload-", "-" + safeName);
        Files.write(file, content);
        return file.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
