// Stand-in for the image search site, which can't be reached here: a small HTTP server that the
// app reaches as its HTTP proxy (http.proxyHost / http.proxyPort). It answers a search for any
// word p with a result page of links to .jpg images on this server, made from the word, and
// serves each image as a small JPEG whose solid colour is computed from its word and number.
package imagesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class ImageSearchServer {

    private static final int RESULTS = 6;
    private static HttpServer server;

    /** Starts the server on localhost:port, once per loaded copy of this class. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ImageSearchServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/images/") && path.endsWith(".jpg")) {
            send(exchange, "image/jpeg", jpeg(path));
        } else {
            String word = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("p=")) {
                    word = param.substring(2);
                }
            }
            int port = server.getAddress().getPort();
            StringBuilder page = new StringBuilder("<html><body><h2>Images</h2><div class=\"results\">\n");
            for (int i = 1; i <= RESULTS; i++) {
                page.append("<a href=\"http://localhost:").append(port).append("/images/")
                        .append(word).append('/').append(i).append(".jpg\"><img alt=\"")
                        .append(i).append("\"></a>\n");
            }
            page.append("</div></body></html>\n");
            send(exchange, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 64x64 JPEG of one colour, taken from the hash of its path (word and number). */
    private static byte[] jpeg(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode() & 0xFFFFFF).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
