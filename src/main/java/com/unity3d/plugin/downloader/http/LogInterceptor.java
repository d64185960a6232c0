/*
 * Logs each outgoing HTTP request through the owning client's log settings. Those settings are
 * read from the client on every request rather than stored here.
 */
package com.unity3d.plugin.downloader.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class LogInterceptor implements HttpRequestInterceptor
{
    final DownloaderHttpClient client;

    LogInterceptor(DownloaderHttpClient client)
    {
        this.client = client;
    }

    public final void process(HttpRequest request, HttpContext context)
    {
        LogSettings settings = this.client.logSettings;
        // Requests that are not HttpUriRequest, and a null or non-loggable settings object, are
        // skipped silently.
        if ((settings != null) && settings.isLoggable() && (request instanceof HttpUriRequest)) {
            settings.println(DownloaderHttpClient.toLogString((HttpUriRequest) request));
        }
    }
}
