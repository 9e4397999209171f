/*
 * Builds a multipart/form-data POST body in memory and sends it in one request. addFormField and
 * addFilePart append parts separated by the boundary, and addHeaderField collects extra request
 * headers. finish appends the closing boundary, sends the request and returns the response lines.
 * Parts and headers therefore have to be added before finish, since anything written after the
 * closing boundary falls outside the form.
 */
package rw.vw.communitycarsharing.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    /**
     * A millisecond timestamp wrapped in "===" marks part limits; the same text must not occur
     * inside any field value or file.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final URL url;
    private final String charset;
    /**
     * Buffers the whole body, files included, so finish can state the exact length; a file's size
     * is bounded by available memory.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Keeps headers in insertion order; adding the same name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public MultipartUtility(String requestURL, String charset, Context context) throws IOException {
        this.url = new URL(requestURL);
        this.charset = charset;
    }

    public void addFormField(String name, String value) throws IOException {
        // Each field part holds the boundary line, its name, a text/plain type with the charset, a
        // blank line, then the value.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // Guessed from the file extension; an unknown extension gives null, which is sent as
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);
        try (InputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies the file into the buffer in 4096-byte chunks until read returns -1.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, bytesRead);
            }
        }
        // The CRLF ends the file's bytes before the next boundary line.
        write(LINE_FEED);
    }

    public void addHeaderField(String name, String value) {
        headers.put(name, value);
    }

    public List<String> finish() throws IOException {
        // The trailing "--" after the boundary marks the end of the form.
        write("--" + boundary + "--" + LINE_FEED);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Declares the exact byte count, so the body is sent in one piece instead of chunked.
        connection.setFixedLengthStreamingMode(body.size());
        try (OutputStream outputStream = connection.getOutputStream()) {
            body.writeTo(outputStream);
        }

        List<String> response = new ArrayList<>();
        // getInputStream throws an IOException for error statuses (400 and up), so those reach the
        // caller as exceptions rather than lines; the finally block still disconnects.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        } finally {
            connection.disconnect();
        }
        return response;
    }

    private void write(String text) throws IOException {
        // Every header and value is encoded with the same charset given to the constructor; an
        // unknown charset name fails here as an IOException.
        body.write(text.getBytes(charset));
    }
}
