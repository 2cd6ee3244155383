// Stand-in for the settings server and the content files of cross-promotion kits, which cannot be
// had here: a small HTTP server on this machine that serves the files of one folder. The settings of
// a manager id are the file "<id>.json"; content is any other file. Point the SDK at it with the
// system property cas.settings.root=http://127.0.0.1:<port>/ and kit addresses on that root.
package com.cleversolutions.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    private final File root;

    /**
     * Starts serving the folder on a free port of the loopback address.
     */
    public LocalServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address of the folder's root, ending with "/".
     */
    public String getRoot() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * Stores the settings JSON of a manager id.
     */
    public void putSettings(String managerId, String json) throws IOException {
        Files.write(new File(root, managerId + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8");
        File file = new File(root, path).getCanonicalFile();
        boolean found = file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
