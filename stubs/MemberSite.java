// Stand-in for the member site, for runs on this machine: not the real site. It answers only
// GET /api.php?a=dues, the one call the app makes, from a plain data file read at each request.
// Start: java stubs/MemberSite.java PORT FILE (listens on 127.0.0.1).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class MemberSite {
    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> answer(ex, file));
        server.start();
        System.out.println("member site on http://127.0.0.1:" + args[0] + "/ from " + file);
    }

    /**
     * Each line of the file: session due_id amount paid(yes/no), where session is the session
     * cookie as name=value. count and total are over the member's unpaid dues; latest_id is the
     * highest id of all the member's dues.
     */
    static void answer(HttpExchange ex, Path file) throws IOException {
        if (!"/api.php".equals(ex.getRequestURI().getPath()) || !"a=dues".equals(ex.getRequestURI().getQuery())) {
            send(ex, 404, "");
            return;
        }
        List<String> cookies = Arrays.asList(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";\\s*"));
        boolean known = false;
        long count = 0, total = 0, latest = 0;
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 4 || line.startsWith("#") || !cookies.contains(f[0])) continue;
            known = true;
            latest = Math.max(latest, Long.parseLong(f[1]));
            if (!f[3].equals("yes")) {
                count++;
                total += Long.parseLong(f[2]);
            }
        }
        if (!known) { // not logged in: to the login page, as the site does
            ex.getResponseHeaders().set("Location", "/#/login");
            send(ex, 302, "");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, "{\"count\":" + count + ",\"total\":" + total + ",\"latest_id\":" + latest + "}");
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
