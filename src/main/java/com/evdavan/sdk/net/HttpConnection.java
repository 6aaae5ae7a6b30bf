/*
 * Sends the SDK's HTTP requests and returns their bodies. getContent and getByteArray take an
 * HttpRequest, send it through open and read the answer through readBody, which turns any non-2xx
 * status into an IOException. getResultContentWithMultiFormData writes a multipart POST by hand.
 * Every public method catches IOException, logs it, returns its failure value and disconnects any
 * opened connection in finally.
 */
package com.evdavan.sdk.net;

import com.evdavan.sdk.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends HttpRequests over java.net.HttpURLConnection, which follows the system proxy settings
 * (http.proxyHost / http.proxyPort). Failures give "" for text and null for bytes.
 */
public class HttpConnection {

    private static final String TAG = "HttpConnection";

    /**
     * In milliseconds; unlike open, the multipart upload does not take its timeouts from an
     * HttpRequest.
     */
    private static final int MULTIPART_CONNECT_TIMEOUT = 10000;
    private static final int MULTIPART_READ_TIMEOUT = 60000;

    /**
     * Multipart lines end with CR LF, as the format requires.
     */
    private static final String LINE_END = "\r\n";

    /**
     * The response body as text (charset from the response, UTF-8 by default), or "" on failure.
     */
    public String getContent(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = open(request);
            byte[] body = readBody(connection);
            return new String(body, responseCharset(connection));
        } catch (IOException e) {
            LogUtil.e(TAG, "request failed: " + request.getUrl() + " " + e);
            // A non-2xx status arrives here too, because readBody throws for it, so "" also stands
            // for any HTTP error.
            return "";
        } finally {
            if (connection != null) {
                // Releases the connection once the body has been read in full or the request has
                // failed.
                connection.disconnect();
            }
        }
    }

    /**
     * The response body as bytes, or null on failure.
     */
    public byte[] getByteArray(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = open(request);
            return readBody(connection);
        } catch (IOException e) {
            LogUtil.e(TAG, "request failed: " + request.getUrl() + " " + e);
            // null rather than an empty array, so callers can tell a failure from an empty 2xx
            // body.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs the params as multipart/form-data, with the file at filePath under fileField when the
     * file exists (no file part otherwise), and the cookie header when cookie is not null. Returns
     * the response text, or "" on failure.
     */
    public String getResultContentWithMultiFormData(String url, HashMap<String, String> params,
            String fileField, String filePath, String cookie) {
        // The boundary is four dashes followed by the hex of System.nanoTime and the hex of a
        // random double's bits. It must not occur inside any part, and such a value makes that
        // unlikely.
        String boundary = "----" + Long.toHexString(System.nanoTime()) + Long.toHexString(Double.doubleToLongBits(Math.random()));
        HttpURLConnection connection = null;
        try {
            LogUtil.d(TAG, "POST multipart " + url);
            connection = openHttp(url);
            connection.setConnectTimeout(MULTIPART_CONNECT_TIMEOUT);
            connection.setReadTimeout(MULTIPART_READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // An empty cookie is skipped as well as a null one.
            if (cookie != null && cookie.length() > 0) {
                connection.setRequestProperty("Cookie", cookie);
            }
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            try {
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Entries with a null key or value are left out rather than sent as the
                        // text "null".
                        if (entry.getKey() == null || entry.getValue() == null) {
                            continue;
                        }
                        // Each field is one part: the boundary line, its Content-Disposition and
                        // Content-Type headers, a blank line, then the value and CR LF, all
                        // encoded as UTF-8.
                        out.write(("--" + boundary + LINE_END
                                + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                                + "Content-Type: text/plain; charset=UTF-8" + LINE_END
                                + LINE_END
                                + entry.getValue() + LINE_END).getBytes(StandardCharsets.UTF_8));
                    }
                }
                File file = filePath == null ? null : new File(filePath);
                // No file part is written when fileField is null or the path does not name a
                // regular file; the other fields are still sent.
                if (fileField != null && file != null && file.isFile()) {
                    // Guessed from the file name's extension, e.g. image/png for a.png; an unknown
                    // extension falls back to application/octet-stream.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    }
                    out.write(("--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                            + "Content-Type: " + contentType + LINE_END
                            + LINE_END).getBytes(StandardCharsets.UTF_8));
                    // copy closes the FileInputStream; the file's bytes are followed by CR LF
                    // before the closing boundary.
                    copy(new FileInputStream(file), out);
                    out.write(LINE_END.getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                // The part stream is closed before the status is read, so the body is complete
                // when readBody asks for the answer.
                out.close();
            }
            byte[] body = readBody(connection);
            return new String(body, responseCharset(connection));
        } catch (IOException e) {
            LogUtil.e(TAG, "multipart request failed: " + url + " " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the connection and sends the request: for GET the encoded parameters go into the
     * query string (after "&" when the URL already has one), for POST into a form body.
     */
    private HttpURLConnection open(HttpRequest request) throws IOException {
        String url = request.getUrl();
        String params = request.getEncodedParams();
        boolean post = request.isPost();
        if (!post && params != null && url != null) {
            String separator;
            if (url.indexOf('?') < 0) {
                separator = "?";
            } else if (url.endsWith("?") || url.endsWith("&")) {
                separator = "";
            } else {
                separator = "&";
            }
            url = url + separator + params;
        }
        LogUtil.d(TAG, (post ? "POST " : "GET ") + url + (post && params != null ? " body: " + params : ""));
        HttpURLConnection connection = openHttp(url);
        connection.setConnectTimeout(request.getConnectTimeOut());
        connection.setReadTimeout(request.getReadTimeOut());
        connection.setUseCaches(false);
        connection.setRequestMethod(post ? "POST" : "GET");
        // Caller headers are set first, so for a POST the Content-Type set below replaces any
        // Content-Type given here.
        Map<String, String> headers = request.getHeaderParams();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        if (post) {
            // A POST without params still sends an empty body of length 0.
            byte[] body = params == null ? new byte[0] : params.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The exact length is known in advance, so the body streams with a Content-Length
            // header instead of being buffered.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
                out.flush();
            } finally {
                out.close();
            }
        }
        // For a GET the connection is only prepared here; getResponseCode in readBody sends the
        // request.
        return connection;
    }

    private HttpURLConnection openHttp(String url) throws IOException {
        if (url == null) {
            throw new IOException("no url");
        }
        // new URL throws MalformedURLException, an IOException, for a malformed URL; a non-HTTP
        // scheme such as file: is refused below.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("not an http url: " + url);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * The body of a successful (2xx) response; an IOException for any other status.
     */
    private byte[] readBody(HttpURLConnection connection) throws IOException {
        // Reading the status sends a request that has not gone out yet and waits for the answer.
        int code = connection.getResponseCode();
        // E.g. 200 and 204 pass while 404 and 500 throw, and the body of an error status is never
        // read.
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(connection.getInputStream(), out);
        return out.toByteArray();
    }

    private Charset responseCharset(HttpURLConnection connection) {
        String contentType = connection.getContentType();
        if (contentType != null) {
            // E.g. for text/html; Charset="ISO-8859-1" the lower-cased test matches, and the name
            // is taken from the original part with its quotes stripped, leaving ISO-8859-1.
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    String name = part.substring("charset=".length()).replace("\"", "").trim();
                    try {
                        return Charset.forName(name);
                    } catch (IllegalArgumentException e) {
                        LogUtil.e(TAG, "unknown charset " + name);
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Copies the input to the output and closes the input; the output stays open.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Closing in finally releases the input even when a write fails.
            in.close();
        }
    }
}
