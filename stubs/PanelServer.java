// Stand-in for the classroom panel's server (the panel side of the client's socket), which
// can't be had here. Single-file program: java stubs/PanelServer.java SERIAL [PORT]
// It answers "ping" with "pong", answers the client's handshake with its own SERIAL, prints every
// message the client sends (icons cut short), and sends the panel's requests typed on stdin:
//   apps [CHECKSUM]  app list request; with no CHECKSUM, the one from the client's last list
//   launch PKG       launch an app
//   running          running apps request
//   close PKG        close an app
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanelServer {
    static String serial;
    static volatile BufferedWriter out = null;
    static volatile String listCheckSum = "";

    public static void main(String[] args) throws Exception {
        serial = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 6380;
        Thread typed = new Thread(PanelServer::readCommands);
        typed.setDaemon(true);
        typed.start();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("panel " + serial + " listening on port " + port);
            while (true) {
                try (Socket client = server.accept()) {
                    serve(client);
                } catch (IOException e) {
                    System.out.println("link lost: " + e.getMessage());
                }
                out = null;
            }
        }
    }

    static void serve(Socket client) throws IOException {
        System.out.println("client connected from " + client.getInetAddress().getHostAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("ping")) {
                send("pong");
                continue;
            }
            String type = field(line, "mMessageType");
            System.out.println("< " + line.replaceAll("(\"mBase64Icon\":\"[^\"]{0,12})[^\"]*", "$1..."));
            if ("PRODUCER_HANDSHAKE".equals(type)) {
                send(message("RTMessageAndroidAppsStats", "PRODUCER_HANDSHAKE", "\"mAppListCheckSum\":\"" + serial + "\",\"mTotalApps\":1"));
            } else if ("PRODUCER_STARTED_SENDING_APP_LIST_TO_CONSUMER".equals(type)) {
                listCheckSum = field(line, "mAppListCheckSum");
            }
        }
        System.out.println("client disconnected");
    }

    static void readCommands() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                String arg = words.length > 1 ? words[1] : "";
                switch (words[0]) {
                    case "apps":
                        send(message("RTMessageAndroidGetAppsList", "PRODUCER_SEND_APP_LIST_TO_CONSUMER",
                                "\"mClientAppListCheckSum\":\"" + (arg.isEmpty() ? listCheckSum : arg) + "\",\"mTotalApps\":-1"));
                        break;
                    case "launch":
                        send(message("RTMessageAndroidAppLaunch", "PRODUCER_LAUNCH_APP", "\"mTargetPackageName\":\"" + arg + "\""));
                        break;
                    case "running":
                        send(message("RTMessageAndroidGetAppsRunning", "PRODUCER_SEND_APP_LIST_RUNNING_TO_CONSUMER", "\"mTotalApps\":-1"));
                        break;
                    case "close":
                        send(message("RTMessageAndroidAppClose", "PRODUCER_APP_CLOSE", "\"mTargetPackageName\":\"" + arg + "\""));
                        break;
                    default:
                        System.out.println("commands: apps [CHECKSUM] | launch PKG | running | close PKG");
                }
            }
        } catch (IOException e) {
            System.out.println("stdin: " + e.getMessage());
        }
    }

    static String message(String className, String type, String fields) {
        return "{" + fields + ",\"mMessageType\":\"" + type + "\",\"mConcreteClassName\":\"" + className + "\"}";
    }

    static synchronized void send(String line) {
        BufferedWriter writer = out;
        if (writer == null) {
            System.out.println("no client connected");
            return;
        }
        try {
            writer.write(line);
            writer.newLine();
            writer.flush();
            if (!line.equals("pong")) {
                System.out.println("> " + line);
            }
        } catch (IOException e) {
            System.out.println("send failed: " + e.getMessage());
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
