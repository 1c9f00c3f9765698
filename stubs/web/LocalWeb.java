// Stand-in for the web: a local HTTP server (the JDK's) on 127.0.0.1 that serves the pages it is
// given at their paths, with or without the trailing "/" as real sites do, and answers
// "/search?q=..." as the web search behind the link screen's Tabelog and Gnavi buttons does: a
// result page with one div.yuRUbf (link and title) for each given page whose title or text holds
// every word of the query and whose URL holds its site: term.
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LocalWeb implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> pages;

    /** pages: path (such as "/tabelog.com/tokyo/A1/1/") to the page's HTML. */
    public LocalWeb(Map<String, String> pages) throws IOException {
        this.pages = pages;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The search's base URL; the words are appended to it. */
    public String searchUrl() {
        return url("/search?q=");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String html = path.equals("/search") ? search(exchange.getRequestURI().getRawQuery()) : page(path);
        byte[] body = (html == null ? "not found" : html).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(html == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String page(String path) {
        String html = pages.get(path);
        return html != null ? html : pages.get(path.endsWith("/") ? path.substring(0, path.length() - 1) : path + "/");
    }

    private String search(String rawQuery) {
        String query = URLDecoder.decode(rawQuery.substring(rawQuery.indexOf("q=") + 2), StandardCharsets.UTF_8);
        Document result = Document.createShell("");
        result.title(query + " - Search");
        for (Map.Entry<String, String> page : pages.entrySet()) {
            Document doc = Jsoup.parse(page.getValue());
            String url = url(page.getKey());
            boolean hit = true;
            for (String word : query.trim().split("\\s+")) {
                hit &= word.startsWith("site:") ? url.contains(word.substring(5))
                        : doc.title().contains(word) || doc.text().contains(word);
            }
            if (hit) {
                result.body().appendElement("div").addClass("yuRUbf")
                        .appendElement("a").attr("href", url).appendElement("h3").text(doc.title());
            }
        }
        return result.outerHtml();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
