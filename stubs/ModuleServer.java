/*
 * Stand-in for the module server www.principia-modules.example, which can not be had here.
 * Start it from the project root: java stubs/ModuleServer.java PORT
 * It listens on 127.0.0.1 and answers a GET with the file below stubs/modules/ at the request's
 * path, or 404. Requests sent to it as a proxy (an absolute request address) are answered the
 * same way, so -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT points the tools' addresses here.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files below stubs/modules/.
 */
public class ModuleServer {

    /**
     * Starts the server.
     *
     * @param   args    The port.
     * @throws  IOException The port could not be opened.
     */
    public static void main(String[] args) throws IOException {
        final File root = new File("stubs/modules");
        final HttpServer server = HttpServer.create(new InetSocketAddress(
            InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                final String path = exchange.getRequestURI().getPath();
                final File file = new File(root, path);
                final boolean found = exchange.getRequestMethod().equals("GET")
                    && path.indexOf("..") < 0 && file.isFile();
                final byte[] data = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                System.err.println((found ? "200 " : "404 ") + exchange.getRequestURI());
                exchange.sendResponseHeaders(found ? 200 : 404, found ? data.length : -1);
                final OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
        System.err.println("module server on 127.0.0.1:" + args[0] + " serves " + root);
    }

}
