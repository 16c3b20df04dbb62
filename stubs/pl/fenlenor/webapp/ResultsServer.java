/*
 * Stand-in for the web app's results API (POST /api/results), which is not part of this
 * repository. A small JDK HttpServer on this machine (loopback): it takes HTTP Basic credentials,
 * refuses a request without them or with an empty user (401), appends "user<TAB>JSON body" to a
 * file and prints it, and answers with the stored JSON. It does not check the password, validate
 * the JSON, or serve anything else of the web app.
 * Start: java -cp target/classes pl.fenlenor.webapp.ResultsServer PORT FILE
 */
package pl.fenlenor.webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ResultsServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("results API stand-in on http://localhost:" + server.getAddress().getPort() + "/api/results, file " + args[1]);
    }

    /** Port 0 picks a free port; the file gets a header line when it is empty. */
    public static HttpServer start(int port, File file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/results", exchange -> handle(exchange, file));
        server.start();
        return server;
    }

    private static synchronized void handle(HttpExchange exchange, File file) throws IOException {
        String user = null;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            user = pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : pair;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
        } else if (user == null || user.isEmpty()) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"results\"");
            exchange.sendResponseHeaders(401, -1);
            System.out.println("401: no credentials");
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String line = user + "\t" + body.replace("\n", " ");
            boolean header = file.length() == 0;
            try (Writer w = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                if (header) {
                    w.write("# Results stored by the stand-in of the web app's results API: user<TAB>JSON body\n");
                }
                w.write(line + "\n");
            }
            System.out.println(line);
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }
}
