/*
 * Tests DownloadTask against a local HTTP server that serves a fixed body at one path and counts
 * its requests. Each test runs a task on its own thread and joins it. The listener's callbacks are
 * recorded as strings. The tests then check the file under a temporary cache folder, the
 * properties record in the temp directory, and the list of callbacks.
 */
package com.callarex.ad.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] body = "game assets".getBytes(StandardCharsets.UTF_8);
    private final AtomicInteger requests = new AtomicInteger();
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /assets.zip has a handler; any other path gets the HTTP server's 404.
        server.createContext("/assets.zip", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void run(String url, String fileName) throws Exception {
        File cacheDir = folder.getRoot();
        // The cache directory is given as a lambda returning the temporary folder.
        DownloadTask task = new DownloadTask(() -> cacheDir, url, fileName);
        task.setListener(new DownloadListener() {
            public void onSuccess(String name) {
                calls.add("success " + name);
            }

            public void onFailure(String name, DownloadException e) {
                calls.add("failure " + name + " " + e.getCause().getClass().getSimpleName());
            }
        });
        // Joining waits for the task to end, so calls is complete before the assertions read it.
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
    }

    @Test
    public void downloadsIntoTheCacheOnceAndRecordsIt() throws Exception {
        String url = base + "/assets.zip";
        // The file is expected at cache/name/name, for example assets/assets for the name assets.
        File file = new File(folder.getRoot(), "assets/assets");

        run(url, "assets");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        Properties records = new Properties();
        // Reads the real record file that DownloadCacheDb writes in java.io.tmpdir, not one in the
        // temporary folder.
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.io.tmpdir"),
                "download_cache.properties"))) {
            records.load(in);
        }
        assertEquals(file.getAbsolutePath(), records.getProperty(url));

        // The second run makes no request, as the count of one shows, yet it still reports
        // success.
        run(url, "assets");
        assertEquals(List.of("success assets", "success assets"), calls);
        assertEquals(1, requests.get());
    }

    @Test
    public void httpErrorFailsAndLeavesNoFile() throws Exception {
        run(base + "/missing.zip", "missing");

        // The 404 reaches the listener as a DownloadException whose cause is the IOException
        // thrown for a status outside 2xx.
        assertEquals(List.of("failure missing IOException"), calls);
        assertFalse(new File(folder.getRoot(), "missing/missing").exists());
    }

    @Test
    public void nullUrlIsRefused() {
        // The constructor refuses the null url before any thread runs.
        assertThrows(NullPointerException.class, () -> new DownloadTask(() -> folder.getRoot(), null, "assets"));
    }
}
