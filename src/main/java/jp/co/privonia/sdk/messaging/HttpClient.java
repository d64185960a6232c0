/*
 * Sends JSON by POST over HttpURLConnection and returns the status code and response body as an
 * HttpResponse. post applies the timeouts given at construction and writes the body as UTF-8. It
 * then reads the error stream for status 400 and above, and the input stream otherwise. Any
 * IOException is logged and reported as status 0 with a null body, so callers check the status
 * instead of catching.
 */
package jp.co.privonia.sdk.messaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpClient {
    private int connectTimeout;
    private int readTimeout;

    HttpClient(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * A null stream yields an empty string. Lines are joined without their line breaks, so a body
     * of "a\nb" returns "ab".
     */
    private String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        reader.close();
        return result.toString();
    }

    /**
     * JSONをPOSTする
     * @param url 送信先URL
     * @param json 送信するJSON文字列
     * @return レスポンス。接続できなかった場合はステータスコード0
     */
    HttpResponse post(String url, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            int statusCode = conn.getResponseCode();
            String body = readBody(statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new HttpResponse(statusCode, body);
        } catch (IOException e) {
            MessagingHelper.logError(e);
            return new HttpResponse(0, null);
        }
    }

    static class HttpResponse {
        private int statusCode;
        private String body;

        HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        int getStatusCode() {
            return statusCode;
        }

        String getBody() {
            return body;
        }

        /**
         * Integer division groups codes by their hundreds digit. 204 gives 2, which is success. 0
         * from a failed connection gives 0, which is neither success nor client error.
         */
        boolean isSuccess() {
            return statusCode / 100 == 2;
        }

        boolean isClientError() {
            return statusCode / 100 == 4;
        }
    }
}
