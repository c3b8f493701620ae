package tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the remote map tile server, which cannot be reached here. GET /xyz/TYPE/Z/X/Y.png
 * answers a 256x256 PNG that it makes for that tile, one solid colour taken from Z, X and Y; any
 * other path, or X or Y outside 0..2^Z-1, answers 404. The app is pointed at it with the system
 * property remote.server.address. Run alone: java stubs/tiles/TileServer.java PORT
 */
public class TileServer implements HttpHandler {
    private static final Pattern TILE = Pattern.compile("/xyz/[a-z]+/(\\d{1,2})/(\\d+)/(\\d+)\\.png");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new TileServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        byte[] png = m.matches() ? tile(Integer.parseInt(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3))) : null;
        if (png == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            OutputStream out = exchange.getResponseBody();
            out.write(png);
            out.close();
        }
        exchange.close();
    }

    static byte[] tile(int z, long x, long y) throws IOException {
        if (z > 30 || x >= 1L << z || y >= 1L << z) {
            return null;
        }
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color((int) (64 + x * 37 % 160), (int) (64 + y * 53 % 160), 64 + z * 5));
        g.fillRect(0, 0, 256, 256);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
