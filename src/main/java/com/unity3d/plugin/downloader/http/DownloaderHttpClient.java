package com.unity3d.plugin.downloader.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;

/**
 * This class wraps a DefaultHttpClient. Every request passes through a LogInterceptor that reads
 * this client's log settings when the request is sent.
 */
public final class DownloaderHttpClient
{
    final DefaultHttpClient delegate;
    LogSettings logSettings;

    public DownloaderHttpClient()
    {
        this.delegate = new DefaultHttpClient();
        // The interceptor holds this client rather than a copy of its settings, so enableLogging
        // called after construction still takes effect.
        this.delegate.addRequestInterceptor(new LogInterceptor(this));
    }

    public final void enableLogging(String tag, int level)
    {
        LogSettings settings = new LogSettings();
        settings.tag = tag;
        settings.level = level;
        // Calling this again replaces the earlier tag and level.
        this.logSettings = settings;
    }

    public final HttpResponse execute(HttpUriRequest request) throws IOException
    {
        return this.delegate.execute(request);
    }

    static String toLogString(HttpUriRequest request)
    {
        URI uri = request.getURI();
        // the request being sent is a wrapper holding a relative URI: log the absolute one of the original
        if (request instanceof RequestWrapper) {
            HttpRequest original = ((RequestWrapper) request).getOriginal();
            if (original instanceof HttpUriRequest) {
                uri = ((HttpUriRequest) original).getURI();
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(request.getMethod()).append(' ').append(uri);
        for (Header header : request.getAllHeaders()) {
            builder.append(" [").append(header.toString().trim()).append(']');
        }
        return builder.toString();
    }
}
