// Stand-in for the game's server, which can't be had here: on localhost port 80 it serves a folder given at
// its start. GET /dl/token answers with the folder's links.txt, any other GET with the file at that path
// (404 when there is none), and POST /register makes accounts that it keeps while it runs.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/sample");
        start(folder);
        System.out.println("game server stand-in on http://localhost/ serving " + folder.getAbsolutePath());
    }

    public static HttpServer start(File folder) throws IOException {
        Map<String, String> accounts = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/register")) {
                register(exchange, accounts);
                return;
            }
            File file = new File(folder, path.equals("/dl/token") ? "links.txt" : path);
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
            else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void register(HttpExchange exchange, Map<String, String> accounts) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        String username = form.get("username"), password = form.get("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            send(exchange, 400, "Thiếu tên tài khoản hoặc mật khẩu".getBytes(StandardCharsets.UTF_8));
        }
        else if (accounts.putIfAbsent(username, password) != null) {
            send(exchange, 409, ("Tên tài khoản " + username + " đã được sử dụng").getBytes(StandardCharsets.UTF_8));
        }
        else {
            send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
