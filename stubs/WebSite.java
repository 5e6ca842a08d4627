/*
 * STAND-IN for the app's web site (not part of the app), on the JDK's HTTP server at 127.0.0.1.
 * The app's URLs name hosts that have no address here: point the app's JVM at this server with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; it answers whatever host is asked.
 *   //pcc/AppIndex.jsp, //pcc/HowToUse, //pcc/AboutUs, //PCCGetFAQ -> the file of that name in the pages folder
 *   //SavePccFeedback (POST nm=..&mess=..) -> keeps the entry, answers "success"
 *   //PCCGetFeedback -> the entries kept, as a page
 * Start: java stubs/WebSite.java stubs/site 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSite {
    /** feedback entries kept, each {name, message} */
    public final List<String[]> feedback = Collections.synchronizedList(new ArrayList<>());
    private final File pages;
    private final HttpServer server;

    public WebSite(File pages, int port) throws IOException {
        this.pages = pages;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebSite site = new WebSite(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("web site stand-in on 127.0.0.1:" + site.port() + ", pages from " + args[0]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (page.equals("SavePccFeedback")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            feedback.add(new String[]{form.get("nm"), form.get("mess")});
            reply(exchange, 200, "success");
        } else if (page.equals("PCCGetFeedback")) {
            StringBuilder html = new StringBuilder("<html><body>");
            synchronized (feedback) {
                for (String[] entry : feedback) {
                    html.append("<p><b>").append(escape(entry[0])).append("</b>: ").append(escape(entry[1])).append("</p>");
                }
            }
            reply(exchange, 200, html.append("</body></html>").toString());
        } else {
            File file = new File(pages, page);
            if (!page.isEmpty() && file.isFile()) {
                reply(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "not found");
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
