import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

/**
 * Yerel ajan: imzalayanin bilgisayarinda calisir.
 *
 * Yalniz 127.0.0.1:8091 dinler.
 *   GET /status  ->  {"surum":"<surum>"}
 * Surum, uygulamanin yanindaki surum.txt dosyasindan okunur (paket-yap.ps1 yazar).
 *
 * Kullanim: LocalAgent
 */
public class LocalAgent {

    static final int PORT = 8091;

    /** Paket surumu; surum.txt yoksa ya da bozuksa bos. */
    static String SURUM = "";

    public static void main(String[] args) throws Exception {
        SURUM = surumOku();
        // Loopback only: other machines on the network cannot reach the agent.
        HttpServer srv = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        srv.createContext("/status", ex -> {
            byte[] govde = ("{\"surum\":\"" + SURUM + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, govde.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(govde); }
        });
        srv.start();
        System.out.println("LocalAgent 127.0.0.1:" + PORT + "  surum: " + SURUM);
    }

    /** Uygulama dizinindeki surum.txt; bicim kurali Services.surumNormal. */
    static String surumOku() {
        try {
            // The code source is the jar (its folder is the app folder) or, when run from
            // classes, the classes folder itself.
            Path yer = Paths.get(LocalAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path dizin = Files.isDirectory(yer) ? yer : yer.getParent();
            Path f = dizin.resolve("surum.txt");
            if (!Files.exists(f)) return "";
            return Services.surumNormal(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("surum okunamadi: " + e.getMessage());
            return "";
        }
    }
}
