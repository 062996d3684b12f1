/*
 * Stand-in for the cloud storage (an S3 bucket) that holds the ammo library, the firmware list and
 * the firmware files: a small HTTP server on 127.0.0.1 that serves the files under stubs/storage.
 * The app reaches it once its "StorageBaseUrl" setting holds getBaseUrl().
 */
package us.galtenor.revicops.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StorageServer {
    private final HttpServer server;

    /** Serves the files under root on a free port of 127.0.0.1. */
    public StorageServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.getPath().startsWith(root.getCanonicalPath()) && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type",
                    file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
            // A missing file gives 404 with no body, where S3 answers with an XML error document,
            // and with 403 instead of 404 when listing the bucket is not allowed.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The folder of stubs/storage in this checkout. */
    public static File defaultRoot() {
        return new File(System.getProperty("user.dir"), "stubs/storage");
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
