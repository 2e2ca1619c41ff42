// Stand-in for the Medal desktop app's local API (the app cannot be had here): a small HTTP server on
// localhost that saves a clip for each POST /clip ({"title", "duration"}), keeping them as "title (Ns)".
package tv.medal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class MedalApp {
    /** The clips saved, in order. */
    public final List<String> clips = Collections.synchronizedList(new ArrayList<>());
    /** Told of each clip as it is saved (the example prints them). */
    public volatile Consumer<String> onClip = c -> {};
    private final HttpServer server;

    private MedalApp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip", exchange -> {
            JsonObject req = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String clip = req.get("title").getAsString() + " (" + req.get("duration").getAsInt() + "s)";
            clips.add(clip);
            onClip.accept(clip);
            byte[] reply = "{\"saved\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    /** Starts it on a free port and points the mod at it (system property `sbo.medal`). */
    public static MedalApp start() {
        try {
            MedalApp app = new MedalApp();
            System.setProperty("sbo.medal", app.url());
            return app;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
}
