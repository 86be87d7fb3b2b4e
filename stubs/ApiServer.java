/*
 * Stand-in for the quiz server, which can't be had here. Run it from the project root with
 * `java stubs/ApiServer.java [port]`; its default port is the one in Static.API_URL.
 * It answers the app's request {"module":"api","count":n,"lvl":level} with n distinct items picked
 * at random from those of that level in stubs/items.csv (level,title,colour), serves each item's
 * image as a solid PNG in its colour and its page as a short text naming it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ApiServer {
    record Item(int level, String title, Color color) {
    }

    static final Map<String, Item> items = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (String line : Files.readAllLines(Paths.get("stubs", "items.csv"))) {
            String[] field = line.split(",");
            items.put(field[1], new Item(Integer.parseInt(field[0]), field[1], Color.decode("#" + field[2])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("Quiz server stand-in on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Item item = items.get(path.substring(path.lastIndexOf('/') + 1).replace(".png", ""));
        if (exchange.getRequestMethod().equals("POST")) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!request.matches("(?s).*\"module\"\\s*:\\s*\"api\".*")) {
                send(exchange, 404, "text/plain", "unknown module".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", question(number(request, "count"), number(request, "lvl"),
                    "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
        } else if (item != null && path.startsWith("/image/")) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(item.color());
            graphics.fillRect(0, 0, 256, 256);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (item != null && path.startsWith("/page/")) {
            send(exchange, 200, "text/plain; charset=utf-8", (item.title() + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static int number(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    static String question(int count, int level, String base) {
        List<Item> level_items = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.level() == level) {
                level_items.add(item);
            }
        }
        Collections.shuffle(level_items);
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = 0; i < Math.min(count, level_items.size()); i++) {
            String title = level_items.get(i).title();
            json.append(i > 0 ? "," : "").append(String.format("{\"title\":\"%s\",\"image\":\"%s/image/%s.png\",\"url\":\"%s/page/%s\"}",
                    title, base, title, base, title));
        }
        return json.append("],\"level\":").append(level).append("}").toString();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
