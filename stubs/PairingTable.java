// Stand-in for the cloud pairing table, which can't be had here: an HTTP server on loopback that
// holds the serial-number-to-IP bindings given at its start and answers PanelPairingAWSCloud's
// lookups from them. Single-file program: java stubs/PairingTable.java PORT SERIAL=IP ...
// POST {"action":"get","serialnumber":S} answers {"kvOp":"get","ipAddress":IP}, "null" for no binding.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PairingTable {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Map<String, String> bindings = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] binding = args[i].split("=", 2);
            bindings.put(binding[0].toUpperCase(Locale.ENGLISH), binding[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pairing", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String serial = field(body, "serialnumber");
            String ip = "get".equals(field(body, "action")) && serial != null
                    ? bindings.getOrDefault(serial.toUpperCase(Locale.ENGLISH), "null") : "null";
            System.out.println("lookup " + body + " -> " + ip);
            byte[] answer = ("{\"kvOp\":\"get\",\"ipAddress\":\"" + ip + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("pairing table on http://localhost:" + port + "/pairing " + bindings);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
