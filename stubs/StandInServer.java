/*
 * Stand-in for the two outside services the MIDlet calls, which can't be had here:
 * the quote service (download.finance.yahoo.com/d/quotes.csv) and the activation
 * server (www.author-site.example/activation). The MIDlet reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). Quotes are computed from
 * stubs/rates.txt, one rate per U.S. dollar for each currency; every activation
 * request is refused.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    static final Map<String, Double> PER_USD = new HashMap<String, Double>();
    /** The body of the last request to the activation server. */
    public static volatile String lastActivationRequest;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port, "stubs/rates.txt");
        System.out.println("Stand-in server on port " + port);
    }

    public static HttpServer start(int port, String ratesFile) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(ratesFile));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                PER_USD.put(parts[0], Double.valueOf(parts[1]));
            }
        }
        reader.close();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/d/quotes.csv", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int start = query.indexOf("s=") + 2;
            int end = query.indexOf('&', start);
            String symbol = query.substring(start, end < 0 ? query.length() : end);
            answer(exchange, quote(symbol));
        });
        server.createContext("/activation", exchange -> {
            lastActivationRequest = read(exchange.getRequestBody());
            answer(exchange, "REFUSED");
        });
        server.start();
        return server;
    }

    /** Rate of a pair: units of TO for one FROM, or 0 when a code is unknown. */
    public static double rate(String from, String to) {
        Double f = PER_USD.get(from), t = PER_USD.get(to);
        return f == null || t == null ? 0 : t / f;
    }

    static String quote(String symbol) {
        double rate = rate(symbol.substring(0, 3), symbol.substring(3, 6));
        if (rate == 0) {
            return "\"" + symbol + "\",0.00,\"N/A\",\"N/A\",N/A,N/A\r\n";
        }
        Date now = new Date();
        String last = String.format(Locale.ROOT, "%.4f", rate);
        return "\"" + symbol + "\"," + last
                + ",\"" + new SimpleDateFormat("M/d/yyyy", Locale.ROOT).format(now)
                + "\",\"" + new SimpleDateFormat("h:mma", Locale.ROOT).format(now).toLowerCase(Locale.ROOT)
                + "\"," + last + "," + last + "\r\n";
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + body.trim());
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
