// Remplaçant du hub du mode connect, qu'on ne peut pas avoir ici. Il vérifie le cookie de session,
// sert /stream avec les médias fabriqués comme le fournisseur de remplacement (même catalogue),
// ouvre une « conversion » HLS (/hls/start) : une playlist sur le même média, sans transcodage,
// l'oublie à /hls/<session>/stop, et garde la dernière présence reçue (/exio/activity).
// Lancement : javac -d target/stubs stubs/*.java && java -cp target/stubs stubs.HubStub PORT COOKIE [FICHIER]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HubStub {
    private final String cookie;
    private final List<String[]> rows;
    /** Sessions de conversion ouvertes : jeton → {son, durée}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private volatile String activity = "";
    private final HttpServer server;

    public HubStub(int port, String cookie, Path data) throws IOException {
        this.cookie = cookie;
        rows = ProviderStub.load(data);
        server = ProviderStub.serve(port, x -> {
            if (!cookie.equals(x.getRequestHeaders().getFirst("Cookie"))) {
                ProviderStub.send(x, 401, "text/plain", "Session du hub requise");
            } else {
                route(x);
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Conversions en cours. */
    public int sessions() {
        return sessions.size();
    }

    /** Dernière présence reçue (corps JSON). */
    public String activity() {
        return activity;
    }

    public static void main(String[] args) throws IOException {
        HubStub h = new HubStub(Integer.parseInt(args[0]), args[1], Path.of(args.length > 2 ? args[2] : "stubs/catalogue.tsv"));
        System.out.println("Hub de remplacement sur http://localhost:" + h.port());
    }

    /** Son et durée (s) d'un film ou d'un épisode (« live » et fin du flux d'une chaîne) ; null s'il n'existe pas. */
    private String[] item(String kind, String id) {
        for (String[] r : rows) {
            if (!r[1].equals(id)) continue;
            if (kind.equals("movie") && r[0].equals("film")) return new String[] {r[6], r[5]};
            if (kind.equals("series") && r[0].equals("episode")) return new String[] {r[8], r[7]};
            if (kind.equals("live") && r[0].equals("chaine")) return new String[] {"live", r[6]};
        }
        return null;
    }

    private void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = ProviderStub.query(x);
        String[] it = item(q.getOrDefault("kind", ""), q.getOrDefault("id", ""));
        String[] p = path.substring(1).split("/");
        if (path.equals("/stream") && it != null && it[0].equals("live")) {
            ProviderStub.live(x, it[1].isEmpty() ? 0 : Integer.parseInt(it[1]));
        } else if (path.equals("/stream") && it != null) {
            ProviderStub.media(x, it[0], Integer.parseInt(it[1]));
        } else if (path.equals("/hls/start") && it != null) {
            String s = UUID.randomUUID().toString();
            sessions.put(s, it);
            ProviderStub.send(x, 200, "application/json",
                    ProviderStub.obj("session", s, "playlist", "/hls/" + s + "/index.m3u8", "mode", "vod"));
        } else if (path.equals("/exio/activity") && x.getRequestMethod().equals("POST")) {
            activity = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ProviderStub.send(x, 200, "application/json", "{}");
        } else if (p.length == 3 && p[0].equals("hls") && sessions.containsKey(p[1])) {
            hls(x, p[1], p[2]);
        } else {
            ProviderStub.send(x, 404, "text/plain", "Introuvable");
        }
    }

    private void hls(HttpExchange x, String session, String file) throws IOException {
        int n = (int) Math.ceil(Integer.parseInt(sessions.get(session)[1]) / ProviderStub.SEGMENT_SEC);
        if (file.equals("stop") && x.getRequestMethod().equals("POST")) {
            sessions.remove(session);
            ProviderStub.send(x, 200, "application/json", "{}");
        } else if (file.equals("index.m3u8")) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n")
                    .append("#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < n; i++) b.append("#EXTINF:").append(ProviderStub.SEGMENT_SEC).append(",\n").append(i).append(".aac\n");
            ProviderStub.send(x, 200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
        } else if (file.matches("\\d+\\.aac") && Integer.parseInt(file.replace(".aac", "")) < n) {
            ProviderStub.adts(x, ProviderStub.SEGMENT_FRAMES);
        } else {
            ProviderStub.send(x, 404, "text/plain", "Introuvable");
        }
    }
}
