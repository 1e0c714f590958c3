import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the style server (a neural renderer, which no served package can be): a plain
 * local HTTP program, JDK only. Start it as {@code java stubs/server/StyleServer.java <port>}; it
 * listens on 127.0.0.1.
 *
 * POST /<session>/<style>/<package>: an image body is kept for that session and used; the body
 * "nopic" uses the session's kept photo, or, when the session has none, is answered with a short
 * text that is no image, so that the app sends the photo again. A style other than style<number>
 * answers 404. The answer is a JPEG of the photo's size, computed from the photo by a simple
 * transform that the style number picks: a tint, posterize, invert or greyscale.
 */
public class StyleServer {
    private static final Pattern PATH = Pattern.compile("/([^/]+)/style(\\d+)/[^/]+");
    private static final Map<String, BufferedImage> photos = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StyleServer::handle);
        server.start();
        System.out.println("Style server listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            answer(exchange, 404, "text/plain", "unknown style".getBytes());
            return;
        }
        String session = matcher.group(1);
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(body));
        if (photo != null) photos.put(session, photo);
        else photo = photos.get(session);
        if (photo == null) {
            answer(exchange, 200, "text/plain", "send the photo".getBytes());
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(transform(photo, Integer.parseInt(matcher.group(2))), "jpg", out);
        answer(exchange, 200, "image/jpeg", out.toByteArray());
    }

    static BufferedImage transform(BufferedImage photo, int style) {
        BufferedImage result = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int rgb = photo.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                switch (style % 4) {
                    case 0: // tint: each style its own colour
                        r = (r + (style * 53 % 256)) / 2;
                        g = (g + (style * 97 % 256)) / 2;
                        b = (b + (style * 151 % 256)) / 2;
                        break;
                    case 1: // posterize to four levels
                        r = r / 64 * 85;
                        g = g / 64 * 85;
                        b = b / 64 * 85;
                        break;
                    case 2: // invert
                        r = 255 - r;
                        g = 255 - g;
                        b = 255 - b;
                        break;
                    default: // greyscale
                        r = g = b = (r * 30 + g * 59 + b * 11) / 100;
                }
                result.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return result;
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
