import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the online translation service that TranslateScreen posts to. It does not
 * translate: it answers POST /V2/Http.svc/TranslateArray with the request's text marked with the
 * target language code, e.g. "[de] Hello". Every other path gets 404. The emulator's JVM reaches
 * it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so request lines come
 * in absolute form; the server matches on the path alone.
 *
 * Usage: java TranslatorStub.java PORT [PORTFILE]. Port 0 picks a free port. The port in use is
 * printed as "PORT n" and, if PORTFILE is given, written to that file.
 */
public class TranslatorStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/V2/Http.svc/TranslateArray", TranslatorStub::translate);
        server.start();
        int port = server.getAddress().getPort();
        System.out.println("PORT " + port);
        if (args.length > 1) {
            Files.write(Paths.get(args[1]), (port + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static void translate(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply = "";
        if (!ex.getRequestURI().getPath().equals("/V2/Http.svc/TranslateArray")) {
            status = 404;
        } else if (!ex.getRequestMethod().equals("POST")) {
            status = 405;
        } else {
            // The text stays as sent (XML-escaped), as the real service would return it.
            reply = "<ArrayOfTranslateArrayResponse><TranslateArrayResponse><TranslatedText>["
                + element(body, "To") + "] " + element(body, "string")
                + "</TranslatedText></TranslateArrayResponse></ArrayOfTranslateArrayResponse>";
            System.out.println("translate from '" + element(body, "From") + "' to '" + element(body, "To") + "': "
                + element(body, "string"));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Text of the first element with the given name (attributes allowed), or "" if absent. */
    static String element(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        if (start < 0) {
            start = xml.indexOf("<" + name + " ");
        }
        int open = xml.indexOf('>', start) + 1;
        int close = xml.indexOf("</" + name + ">", open);
        return start < 0 || close < 0 ? "" : xml.substring(open, close);
    }
}
