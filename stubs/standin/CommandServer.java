/*
 * Stand-in for the user's own command server, which runs lock, shutdown and panic on other
 * machines. It answers the app's JSON protocol on 127.0.0.1 from what it is started with: a key,
 * a secret and the commands that are set. It runs nothing; it prints the command it would run.
 * Usage: CommandServer <port, 0 for any free one> <key> <secret> [command ...]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class CommandServer {
    private final HttpServer server;

    public CommandServer(int port, String key, String secret, String... commands) throws IOException {
        List<String> setCommands = Arrays.asList(commands);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            JSONObject reply = new JSONObject();
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean access = key.equals(body.optString("key", null)) && secret.equals(body.optString("secret", null));
                reply.put("access", access);
                if (access) {
                    String cmd = body.optString("cmd");
                    boolean set = setCommands.contains(cmd);
                    if (set) {
                        System.out.println("would run: " + cmd);
                    }
                    reply.put("error", set ? 0 : 1);
                }
            } catch (JSONException badBody) {
                status = 400;
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CommandServer server = new CommandServer(Integer.parseInt(args[0]), args[1], args[2],
                Arrays.copyOfRange(args, 3, args.length));
        System.out.println("listening on " + server.url());
    }
}
