package com.unity3d.plugin.downloader.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class DownloaderHttpClientTest {
    StandInServers server;
    String url;

    @Before
    public void setUp() {
        server = StandInServers.start();
        // The query string is part of the URL, so the logged line has to carry the absolute URI of
        // the original request, not the relative one of the wrapper.
        url = "http://127.0.0.1:" + Integer.getInteger("standin.port") + "/api/v1/configs?os=a&app-id=b";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> logged(DownloaderHttpClient client) throws Exception {
        assertEquals(200, client.execute(new HttpGet(url)).getStatusLine().getStatusCode());
        // ShadowLog collects logs from every source, so only lines containing this URL are kept.
        return ShadowLog.getLogs().stream().map(item -> item.msg).filter(msg -> msg.contains(url)).collect(Collectors.toList());
    }

    @Test
    public void logsEachRequestWhenOn() throws Exception {
        DownloaderHttpClient client = new DownloaderHttpClient();
        client.enableLogging("Downloader", Log.INFO);
        List<String> lines = logged(client);
        assertEquals(1, lines.size());
        // The headers follow the URL, so only the start of the line is compared.
        assertTrue(lines.get(0), lines.get(0).startsWith("GET " + url));
        assertEquals(1, ShadowLog.getLogsForTag("Downloader").size());
    }

    @Test
    public void logsNothingWhenOffOrNotLoggable() throws Exception {
        assertTrue(logged(new DownloaderHttpClient()).isEmpty());
        DownloaderHttpClient client = new DownloaderHttpClient();
        // A level below what the tag allows logs nothing, even though logging was enabled.
        client.enableLogging("Downloader", Log.DEBUG);
        assertTrue(logged(client).isEmpty());
    }
}
