// Stand-in for the retired weather service that YahooWeather spoke to: the JDK's HTTP server answering
// from stubs/server/places.txt. From the project's root: java stubs/server/stub/WeatherServer.java [port]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WeatherServer {
    static final int[] CODES = {32, 30, 26, 11};
    static final String[] CONDITIONS = {"Sunny", "Partly Cloudy", "Cloudy", "Showers"};
    static final int[] COLOURS = {0xFFC83A, 0xB8C4D0, 0x7A8898, 0x3060C0};

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    /** GET /weather?place=NAME or ?lat=..&lon=.., in Celsius; GET /image?code=CODE. */
    public static HttpServer start(int port) throws IOException {
        List<String> places = Files.readAllLines(Paths.get("stubs/server/places.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather", x -> answer(x, weather(places, query(x))));
        server.createContext("/image", x -> answer(x, image(Integer.parseInt(query(x).get("code")))));
        server.start();
        return server;
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> query = new HashMap<>();
        for (String pair : x.getRequestURI().getQuery().split("&")) {
            query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
        }
        return query;
    }

    static void answer(HttpExchange x, byte[] body) throws IOException {
        x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    /** The place named (case and spaces aside) or nearest the coordinates; nothing for an unknown name. */
    static byte[] weather(List<String> places, Map<String, String> q) {
        String[] p = null;
        String name = q.get("place");
        double best = Double.MAX_VALUE;
        for (String line : places.subList(1, places.size())) {
            String[] place = line.split("\\|");
            double d = name != null ? (normal(place[0]).equals(normal(name)) ? 0 : best)
                    : Math.hypot(Double.parseDouble(q.get("lat")) - Double.parseDouble(place[2]),
                            Double.parseDouble(q.get("lon")) - Double.parseDouble(place[3]));
            if (d < best) {
                best = d;
                p = place;
            }
        }
        if (p == null) return new byte[0];
        int t = Integer.parseInt(p[4]), k = index(Integer.parseInt(p[5]));
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            days.append(i > 0 ? "," : "").append(String.format("{\"date\":\"%s\",\"high\":%d,\"low\":%d,\"code\":%d}",
                    LocalDate.now().plusDays(i), t + 4 - i % 3, t - 5 + i % 2, CODES[(k + i) % 4]));
        }
        String address = name != null ? "" : ",\"address\":\"" + p[0] + ", " + p[1] + "\"";
        return String.format("{\"city\":\"%s\"%s,\"temperature\":%d,\"condition\":\"%s\",\"humidity\":\"%s%%\","
                + "\"windChill\":\"%s°C\",\"windDirection\":\"%s°\",\"windSpeed\":\"%s km/h\",\"visibility\":\"%s km\","
                + "\"pressure\":\"%s mb\",\"forecast\":[%s]}", p[0], address, t, CONDITIONS[k], p[6],
                p[11], p[8], p[7], p[9], p[10], days).getBytes(UTF_8);
    }

    static String normal(String place) {
        return place.replace(" ", "").toLowerCase();
    }

    static int index(int code) {
        int k = 0;
        while (CODES[k] != code) k++;
        return k;
    }

    /** A plain PNG in the colour of the condition code. */
    static byte[] image(int code) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(COLOURS[index(code)]));
        g.fillRect(0, 0, 32, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
