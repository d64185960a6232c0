/*
 * Wraps HttpURLConnection so that every request carries the tracking-id header and fixed timeouts,
 * and reduces each outcome to a Response. post writes the body, then reads the status and body;
 * any IOException becomes an error Response that isRetryable reports as retryable. get returns
 * status -1 and no body on IOException. Response classifies outcomes by the hundreds digit of the
 * status code.
 */
package jp.co.privonia.sdk.dmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

class HttpClient {
    private String trackingId;
    private int connectTimeout;
    private int readTimeout;

    public HttpClient(String trackingId, int connectTimeout, int readTimeout) {
        this.trackingId = trackingId;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    private String readResponse(HttpURLConnection conn) throws IOException {
        // エラーストリームがなければ通常の InputStream を読みます。
        InputStream stream = conn.getErrorStream();
        // getErrorStream is non-null for error statuses, so 4xx bodies can be read and logged.
        // Lines are concatenated without separators, so newlines are dropped.
        if (stream == null) {
            stream = conn.getInputStream();
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Sent on both GET and POST, so the server can identify the tracking id on every call.
        conn.setRequestProperty("X-Tracking-ID", trackingId);
        conn.setConnectTimeout(connectTimeout);
    	conn.setReadTimeout(readTimeout);
        return conn;
    }

    public Response post(String url, String data) {
        try {
            HttpURLConnection conn = openConnection(new URL(url));
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The data is written exactly as given; callers pass an already URL-encoded query.
            PrintStream out = new PrintStream(conn.getOutputStream());
            out.print(data);
            out.flush();
            out.close();
            // Asked only after the output stream is closed, so the request is complete before the
            // response is read.
            int statusCode = conn.getResponseCode();
            String body = readResponse(conn);
            conn.disconnect();
            return new Response(statusCode, body);
        } catch (IOException e) {
            return new Response(e);
        }
    }

    public Response get(URL url) {
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setRequestMethod("GET");
            StringBuilder builder = new StringBuilder();
            // HttpURLConnection throws IOException from getInputStream on an error status, so such
            // responses come back as status -1, not their real code.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                    Charset.forName("UTF-8")))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            int statusCode = conn.getResponseCode();
            conn.disconnect();
            String body = builder.toString();
            return new Response(statusCode, body);
        } catch (IOException e) {
            return new Response(-1, null);
        }
    }

    static class Response {
        private int statusCode;
        private String body;
        /**
         * Set only by the IOException constructor; statusCode then stays 0.
         */
        private Throwable error;

        public Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public Response(Throwable error) {
            this.error = error;
        }

        public String getBody() {
            return body;
        }

        public boolean isClientError() {
            // For example, 404 / 100 == 4 gives true. An error Response has status 0, so it is
            // never a client error.
            return statusCode / 100 == 4;
        }

        public boolean isRetryable() {
            // For example, 503 / 100 == 5 gives true, as does any response built from an
            // IOException.
            return error != null || statusCode / 100 == 5;
        }
    }
}
