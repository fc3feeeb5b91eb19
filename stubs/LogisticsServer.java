// Stand-in for the game's logistics server, which can't be had here. It answers the app's sign-in
// (auth) and token (token) POSTs on this machine, at the address that logistics_url names:
//   java stubs/LogisticsServer.java [port]      (default 8942)
// A request missing a field the app sends gets a _logistics_error header saying so; a complete one
// is accepted, and the WebView's complete=true sign-in is sent on to its frontend_url.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LogisticsServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8942;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/auth", exchange -> answer(exchange, "id_token"));
        server.createContext("/token", exchange -> answer(exchange, "id_token", "server_auth_code"));
        server.start();
        System.out.println("Logistics server stand-in on http://localhost:" + port + "/");
    }

    private static void answer(HttpExchange exchange, String... required) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + fields.keySet());
        int status = 200;
        for (String name : required) {
            if (fields.getOrDefault(name, "").isEmpty()) {
                exchange.getResponseHeaders().add("_logistics_error", "missing " + name);
                status = 400;
            }
        }
        if (status == 200 && "true".equals(fields.get("complete")) && fields.containsKey("frontend_url")) {
            exchange.getResponseHeaders().add("Location", fields.get("frontend_url"));
            status = 303;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
