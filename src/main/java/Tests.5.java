import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Tests {

// ----------------------------------------------------------------------------
//  Araç sürümü. (1) Biçim: bozuk sürüm "yok" (boş) sayılır, kıyaslanmaz.
//  (2) Okuma: web/indir/surum.txt; config 'agent.surum' dosyayı ezer.
//  (3) Kaynak düzeyinde: paket betiği surum.txt yazıyor, LocalAgent onu
//  okuyup /status ile bildiriyor.
// ----------------------------------------------------------------------------
static void testAracSurumu() throws Exception {
    // (1) Biçim — Services.surumNormal.
    esit("gecerli surum: 1.5", "1.5", Services.surumNormal("1.5"));
    esit("tek haneli surum", "2", Services.surumNormal("2"));
    esit("uc parcali surum", "1.5.2", Services.surumNormal("1.5.2"));
    esit("dort parcali surum", "1.5.2.7", Services.surumNormal("1.5.2.7"));
    esit("bosluk/satir sonu kirpilir", "1.6", Services.surumNormal("  1.6\r\n"));
    esit("bes parca REDDEDILIR", "", Services.surumNormal("1.2.3.4.5"));
    esit("sondaki nokta REDDEDILIR", "", Services.surumNormal("1."));
    esit("harf REDDEDILIR", "", Services.surumNormal("1.5-beta"));
    // The /status check below concatenates SURUM into a JSON string without escaping, so a version
    // containing a quote would break out of the field; such input must normalise to empty.
    esit("tirnak REDDEDILIR (JSON'a tirnaksiz giriyor)", "", Services.surumNormal("1\",\"x\":\"y"));
    esit("bos", "", Services.surumNormal(""));
    esit("null COKMEZ", "", Services.surumNormal(null));

    // (2) Okuma: indir/surum.txt varken gelmeli; yokken boş.
    Path dir = Files.createTempDirectory("imzaly-surum-test-");
    // WEB and CFG are static and shared; they are swapped for temporary values and always restored
    // in the finally block.
    Path eskiWeb = Orchestrator.WEB; Services.Config eskiCfg = Orchestrator.CFG;
    try {
        Orchestrator.WEB = dir;
        // This properties file is never created, so the config has no agent.surum and only the
        // file on disk can supply a version.
        Orchestrator.CFG = new Services.Config(dir.resolve("yok.properties"));
        esit("dosya yoksa bos (istemci uyari gostermez)", "", Orchestrator.aracSurumOku());
        Files.createDirectories(dir.resolve("indir"));
        Files.write(dir.resolve("indir").resolve("surum.txt"), "1.6".getBytes(StandardCharsets.UTF_8));
        esit("web/indir/surum.txt okunuyor", "1.6", Orchestrator.aracSurumOku());
        Files.write(dir.resolve("indir").resolve("surum.txt"), "bozuk-surum".getBytes(StandardCharsets.UTF_8));
        esit("bozuk dosya -> bos (yanlis uyarma)", "", Orchestrator.aracSurumOku());

        // Config 'agent.surum' dosyayı ezer; bozuksa dosyaya düşülür.
        Path cfgFile = dir.resolve("c.properties");
        // A valid agent.surum takes precedence over surum.txt.
        Files.write(cfgFile, "agent.surum=9.9\n".getBytes(StandardCharsets.UTF_8));
        Orchestrator.CFG = new Services.Config(cfgFile);
        Files.write(dir.resolve("indir").resolve("surum.txt"), "1.6".getBytes(StandardCharsets.UTF_8));
        esit("config 'agent.surum' dosyayi eziyor", "9.9", Orchestrator.aracSurumOku());
        Files.write(cfgFile, "agent.surum=cok-bozuk\n".getBytes(StandardCharsets.UTF_8));
        Orchestrator.CFG = new Services.Config(cfgFile);
        // An invalid agent.surum is ignored and the file value is used.
        esit("bozuk config -> dosyaya duser", "1.6", Orchestrator.aracSurumOku());
    } finally { Orchestrator.WEB = eskiWeb; Orchestrator.CFG = eskiCfg; sil(dir); }

    // (3) Kaynak düzeyinde sözleşme: paket betiği sürümü iki yere de yazıyor,
    //     ajan onu okuyup /status ile bildiriyor.
    String paket = new String(Files.readAllBytes(Paths.get("paket-yap.ps1")),
                              StandardCharsets.UTF_8);
    // These checks search the raw source text, are sensitive to formatting, and resolve paths
    // against the working directory, so the tests must run from the project root.
    dogru("paket-yap.ps1 uygulama dizinine surum.txt yaziyor",
          paket.contains("$appJarDir \"surum.txt\"") || paket.contains("Join-Path $appJarDir \"surum.txt\""));
    dogru("paket-yap.ps1 web/indir/surum.txt de yaziyor",
          paket.contains("web\\indir") && paket.contains("surum.txt"));
    String aj = new String(Files.readAllBytes(Paths.get("src/LocalAgent.java")),
                           StandardCharsets.UTF_8);
    dogru("LocalAgent 'surum.txt' ariyor", aj.contains("\"surum.txt\""));
    // The doubled escapes match the literal source text \"surum\":\"" + SURUM in LocalAgent.
    dogru("/status paket surumunu bildiriyor", aj.contains("\\\"surum\\\":\\\"\" + SURUM"));
    dogru("LocalAgent bicim kuralini Services'ten aliyor", aj.contains("Services.surumNormal"));
}

// ----------------------------------------------------------------------------
//  LLM çağrısı — gerçek HTTP istemcisi, yerel sahte sunucuya. Kota ipucundan
//  (örn. "Please try again in 12m55.008s") gecikme çıkarımı ve hata koduna
//  göre yeniden deneme davranışı.
// ----------------------------------------------------------------------------
static void testLlmYenidenDeneme() throws Exception {
    String kotaGovde = "{\"error\":{\"message\":\"Rate limit reached for model `llama-3.3-70b-versatile` on tokens per day (TPD): Limit 100000, Used 99653, Requested 1244. Please try again in 12m55.008s\",\"type\":\"tokens\",\"code\":\"rate_limit_exceeded\"}}";

    // (1) Gecikme çıkarımı — Retry-After başlığı ve gövdedeki süre biçimleri.
    esit("kota mesajindan gecikme (12m55.008s)", "775008",
         String.valueOf(Services.yenidenDenemeGecikmesi(null, kotaGovde)));
    esit("gecikme (2m7.008s)", "127008",
         String.valueOf(Services.yenidenDenemeGecikmesi(null, "Please try again in 2m7.008s")));
    esit("gecikme (8.5s)", "8500",
         String.valueOf(Services.yenidenDenemeGecikmesi(null, "Please try again in 8.5s")));
    // The "m" of "ms" must not be read as minutes: 775ms stays 775, not 775 * 60000.
    esit("gecikme (775ms) — 'ms' dakika sanilmamali", "775",
         String.valueOf(Services.yenidenDenemeGecikmesi(null, "Please try again in 775ms")));
    // Retry-After is in seconds (3 becomes 3000 ms) and wins over any hint in the body.
    esit("Retry-After basligi onceliklidir", "3000",
         String.valueOf(Services.yenidenDenemeGecikmesi("3", kotaGovde)));
    // With no usable hint the delay falls back to 500 ms.
    esit("ipucu yoksa kisa nefes", "500",
         String.valueOf(Services.yenidenDenemeGecikmesi(null, "{\"error\":\"bilinmeyen\"}")));
    esit("bozuk Retry-After govdeye duser", "8500",
         String.valueOf(Services.yenidenDenemeGecikmesi("abc", "Please try again in 8.5s")));
    esit("null govde COKMEZ", "500", String.valueOf(Services.yenidenDenemeGecikmesi(null, null)));

    // (2) Uçtan uca — yerel sahte sunucu; yanıtlar sırayla, sonuncusu tekrarlanır.
    List yanitlar = new ArrayList(); // int[]{kod}
    List govdeler = new ArrayList();
    // Single-element arrays let the handler lambda update state that the test resets between
    // cases.
    final int[] sayac = {0};
    // Port 0 takes any free port; the actual port is read back and written into llm.base.url.
    HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/v1/chat/completions", ex -> {
        // The request body is consumed in full before the response is sent.
        ex.getRequestBody().readAllBytes();
        // Once the counter passes the end of the queue, the last entry is served again, so a
        // single 429 keeps answering every retry and every model. The queue must hold at least one
        // entry before any request arrives, or the index becomes -1.
        int idx = Math.min(sayac[0], yanitlar.size() - 1);
        int[] y = (int[]) yanitlar.get(idx);
        byte[] b = ((String) govdeler.get(idx)).getBytes(StandardCharsets.UTF_8);
        sayac[0]++;
        ex.sendResponseHeaders(y[0], b.length);
        ex.getResponseBody().write(b);
        ex.close();
    });
    // A null executor makes the server run handlers on its own dispatcher thread, one exchange at
    // a time, so the unsynchronised counter and lists are not updated concurrently.
    srv.setExecutor(null); srv.start();
    int port = srv.getAddress().getPort();
    Path dir = Files.createTempDirectory("imzaly-llm-test-");
    Path p = dir.resolve("t.properties");
    Files.write(p, ("llm.api.key=test\nllm.base.url=http://127.0.0.1:" + port + "/v1\n"
                    + "llm.model=m\n").getBytes(StandardCharsets.UTF_8));
    Services.Config cfg = new Services.Config(p);
    String iyi = "{\"choices\":[{\"message\":{\"content\":\"TAMAM\"}}]}";

    try {
        // (2a) Kısa 429 — önerilen süre (300ms) beklenip yeniden denenmeli.
        yanitlar.clear(); govdeler.clear(); sayac[0] = 0;
        yanitlar.add(new int[]{429}); govdeler.add("{\"error\":\"Please try again in 300ms\"}");
        yanitlar.add(new int[]{200}); govdeler.add(iyi);
        long t0 = System.nanoTime();
        String cevap = Services.llmIstek(cfg, "{}");
        long gecen = (System.nanoTime() - t0) / 1_000_000;
        dogru("kisa 429 sonrasi yeniden denendi ve gecti", cevap.contains("TAMAM"));
        esit("tam 2 istek atildi", "2", String.valueOf(sayac[0]));
        // The bound is 290, not 300, which leaves 10 ms of slack for timer rounding on the
        // measured wait.
        dogru("onerilen sure kadar beklendi (>=300ms, gecen=" + gecen + "ms)", gecen >= 290);

        // (2a') Uzun kota 429 — beklenmez; her model bir kez denenir, sonra istisna.
        yanitlar.clear(); govdeler.clear(); sayac[0] = 0;
        yanitlar.add(new int[]{429}); govdeler.add(kotaGovde);
        t0 = System.nanoTime();
        String hataMesaji = null;
        try { Services.llmIstek(cfg, "{}"); } catch (IOException e) { hataMesaji = e.getMessage(); }
        long gecen2 = (System.nanoTime() - t0) / 1_000_000;
        dogru("uzun kota beklemesinde ISTISNA firlatildi", hataMesaji != null && hataMesaji.startsWith("LLM HTTP 429"));
        // A long quota hint is not waited out: the primary model plus each model in the chain gets
        // exactly one request, then the 429 surfaces as an IOException.
        esit("her model BIR kez denendi (ayni modelde yeniden deneme YOK)",
              String.valueOf(1 + Services.modelZinciri(cfg).size()), String.valueOf(sayac[0]));
        // The body suggests 775008 ms; finishing under 2 s shows that suggestion was ignored
        // rather than slept through.
        dogru("SITE DONDURULMADI: 12m55s onerisine ragmen beklenmedi (" + gecen2 + "ms)", gecen2 < 2000);
        dogru("hata mesaji sebebi tasiyor (ust katman gosterebilsin)", hataMesaji.contains("tokens per day"));

        // (2b) 400 — yeniden deneme YOK, sebep mesajda.
        yanitlar.clear(); govdeler.clear(); sayac[0] = 0;
        yanitlar.add(new int[]{400});
        govdeler.add("{\"error\":{\"code\":\"blocked_api_access\"}}");
        // No retry is expected on 400; the error code from the body must appear in the exception
        // message.
        try { Services.llmIstek(cfg, "{}"); } catch (IOException e) { hataMesaji = e.getMessage(); }
        esit("400'de yeniden deneme YOK", "1", String.valueOf(sayac[0]));
        dogru("400 sebebi mesajda", hataMesaji.contains("blocked_api_access"));

        // (2c) 401 — yeniden deneme YOK.
        yanitlar.clear(); govdeler.clear(); sayac[0] = 0;
        yanitlar.add(new int[]{401}); govdeler.add("{\"error\":\"invalid api key\"}");
        // Only the request count matters here, so the exception is swallowed.
        try { Services.llmIstek(cfg, "{}"); } catch (IOException e) {  }
        esit("401'de yeniden deneme YOK", "1", String.valueOf(sayac[0]));

        // (2d) 5xx — bir kez yeniden denenip geçmeli.
        yanitlar.clear(); govdeler.clear(); sayac[0] = 0;
        yanitlar.add(new int[]{500}); govdeler.add("{\"error\":\"upstream\"}");
        yanitlar.add(new int[]{200}); govdeler.add(iyi);
        cevap = Services.llmIstek(cfg, "{}");
        dogru("500 sonrasi yeniden denendi ve gecti", cevap.contains("TAMAM"));
        esit("500'de tam 2 istek", "2", String.valueOf(sayac[0]));

        // (2d') Israrlı 429 — model başına 2 istek, site oyalanmamalı.
        yanitlar.clear(); govdeler.clear(); sayac[0] = 0;
        for (int i = 0; i < 12; i++) {
            yanitlar.add(new int[]{429});
            govdeler.add("{\"error\":\"Please try again in 100ms\"}");
        }
        t0 = System.nanoTime();
        try { Services.llmIstek(cfg, "{}"); } catch (IOException e) {  }
        gecen2 = (System.nanoTime() - t0) / 1_000_000;
        // A short hint (100 ms) allows one retry per model: 2 requests for the primary model and 2
        // for each chain model. The twelve queued entries only need to cover that count, because
        // the last one repeats anyway.
        int beklenen = 2 * (1 + Services.modelZinciri(cfg).size());
        esit("israrli 429'da tam " + beklenen + " istek (model basina 2)",
              String.valueOf(beklenen), String.valueOf(sayac[0]));
        dogru("israrli 429 SITEYI oyalamadi (" + gecen2 + "ms)", gecen2 < 3000);

        // (3) Kota dolu iken taslak yine de şablon yedeğinden üretilmeli.
        yanitlar.clear(); govdeler.clear(); sayac[0] = 0;
        yanitlar.add(new int[]{429}); govdeler.add(kotaGovde);
        // Even with the quota exhausted for every model, generateDraft still returns a
        // template-based document; more than 200 characters and the supplied text show it is real
        // content.
        String icerik = Services.extractText(Services.generateDraft(cfg, "son-tutanak", "Deneme bilgisi"));
        dogru("kota dolu iken taslak yine de uretildi (sablon yedegi)", icerik.length() > 200);
        dogru("yedek ciktida saglanan bilgiler duruyor", icerik.contains("Deneme bilgisi"));
    } finally {
        srv.stop(0);
        sil(dir);
    }
}

// ----------------------------------------------------------------------------
//  Çıkarım modeli — taraf çıkarımı llm.model.cikarim'e, taslak üretimi
//  llm.model'e gitmeli. Anahtar yoksa ya da boşsa çıkarım llm.model'e düşer.
// ----------------------------------------------------------------------------
static void testCikarimModeli() throws Exception {
    System.out.println("\n[TEST] Cikarim modeli ayrimi (llm.model.cikarim)");
    final List gidenler = new ArrayList();
    final String[] yanit = { "" };
    HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/v1/chat/completions", ex -> {
        gidenler.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] b = yanit[0].getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close();
    });
    srv.setExecutor(null);
    srv.start();
    String taban = "llm.api.key=test\nllm.base.url=http://127.0.0.1:" + srv.getAddress().getPort() + "/v1\n";
    // The message content must itself be a JSON string, so the party array is encoded with jstr
    // before being embedded in the response envelope.
    String oyuncuJson = "{\"choices\":[{\"message\":{\"content\":"
            + Services.jstr("[{\"ad\":\"Ali Veli\",\"rol\":\"Arabulucu\",\"email\":\"\",\"telefon\":\"\"}]")
            + "}}]}";
    String taslakJson = "{\"choices\":[{\"message\":{\"content\":"
            + Services.jstr("ARABULUCULUK SON TUTANAGI\n\nTaraf\t: Ali Veli\nKonu\t: Deneme metni, yeterince uzun olsun diye yazildi.\n")
            + "}}]}";
    Path d = Files.createTempDirectory("imzaly-model-test-");
    try {
        // (1) Anahtar VARSA çıkarım oraya gider, metin üretimi llm.model'e.
        Path p = d.resolve("a.properties");
        Files.write(p, (taban + "llm.model=BUYUK\nllm.model.cikarim=KUCUK\n").getBytes(StandardCharsets.UTF_8));
        Services.Config cfg = new Services.Config(p);
        gidenler.clear(); yanit[0] = oyuncuJson;
        Services.llmTaraflar(cfg, "Arabulucu: Ali Veli");
        dogru("taraf cikarimi KUCUK modele gitti",
                gidenler.size() == 1 && ((String) gidenler.get(0)).contains("\"model\":\"KUCUK\""));
        // The check covers the whole request body: the large model name must not appear anywhere
        // in an extraction request.
        dogru("cikarim BUYUK modeli KULLANMADI", !((String) gidenler.get(0)).contains("BUYUK"));

        gidenler.clear(); yanit[0] = taslakJson;
        Services.generateDraft(cfg, "son-tutanak", "Ali Veli");
        dogru("taslak BUYUK modele gitti",
                gidenler.size() == 1 && ((String) gidenler.get(0)).contains("\"model\":\"BUYUK\""));

        // (2) Anahtar YOKSA çıkarım llm.model'e düşer.
        Path p2 = d.resolve("b.properties");
        Files.write(p2, (taban + "llm.model=BUYUK\n").getBytes(StandardCharsets.UTF_8));
        Services.Config cfg2 = new Services.Config(p2);
        gidenler.clear(); yanit[0] = oyuncuJson;
        Services.llmTaraflar(cfg2, "Arabulucu: Ali Veli");
        dogru("anahtar yoksa cikarim llm.model'e duser",
                gidenler.size() == 1 && ((String) gidenler.get(0)).contains("\"model\":\"BUYUK\""));

        // (3) Boş değer de "yok" demek.
        Path p3 = d.resolve("c.properties");
        // An empty value counts as absent, so extraction uses llm.model. The stub response is
        // still the party JSON set for the previous case.
        Files.write(p3, (taban + "llm.model=BUYUK\nllm.model.cikarim=\n").getBytes(StandardCharsets.UTF_8));
        gidenler.clear();
        Services.llmTaraflar(new Services.Config(p3), "Arabulucu: Ali Veli");
        dogru("bos cikarim anahtari llm.model'e duser",
                gidenler.size() == 1 && ((String) gidenler.get(0)).contains("\"model\":\"BUYUK\""));
    } finally {
        srv.stop(0);
        sil(d);
    }
}

// ----------------------------------------------------------------------------
//  Şablon yedeğine düşülünce kullanıcı bunu görmeli: hata sınıfına göre tek
//  uyarı üretilir, başarıda uyarı yoktur. Uyarı belgeyle diske yazılır, yalnız
//  sahibe gönderilir ve yeni sürümde temizlenir.
// ----------------------------------------------------------------------------
static void testTaslakUyarisi() throws Exception {
    System.out.println("\n[TEST] Sablon yedegine dusuldugunde gorunur uyari");
    final int[] kod = { 200 };
    final String[] govde = { "" };
    HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/v1/chat/completions", ex -> {
        ex.getRequestBody().readAllBytes();
        byte[] b = govde[0].getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(kod[0], b.length); ex.getResponseBody().write(b); ex.close();
    });
    srv.setExecutor(null);
    srv.start();
    int port = srv.getAddress().getPort();
    Path d = Files.createTempDirectory("imzaly-uyari-test-");
    // Sunucu durumu test sonunda geri yüklenir.
    Path eskiData = Orchestrator.DATA;
    // The static maps are copied before this test clears them, so the finally block can put the
    // previous contents back.
    LinkedHashMap eskiDocs = new LinkedHashMap(Orchestrator.DOCS);
    LinkedHashMap eskiToken = new LinkedHashMap(Orchestrator.TOKEN2DOC);
    try {
        Path p = d.resolve("t.properties");
        Files.write(p, ("llm.api.key=test\nllm.base.url=http://127.0.0.1:" + port
                        + "/v1\nllm.model=m\n").getBytes(StandardCharsets.UTF_8));
        Services.Config cfg = new Services.Config(p);
        List u = new ArrayList();

        // (1) Kota dolu — uyarı sebebi ve ne yapılacağını söylemeli.
        kod[0] = 429;
        govde[0] = "{\"error\":{\"message\":\"Rate limit reached ... tokens per day (TPD) ... try again in 12m55s\"}}";
        byte[] icerik = Services.generateDraft(cfg, "son-tutanak", "Ali Veli, 12345678901", u);
        // Each failure class yields exactly one warning; the quota text has to state both the
        // cause and what the user can do.
        dogru("kotada TEK uyari uretildi", u.size() == 1);
        dogru("kota uyarisi sebebi soyluyor", ((String) u.get(0)).contains("kullanım sınırı"));
        dogru("kota uyarisi ne yapilacagini soyluyor", ((String) u.get(0)).contains("tekrar deneyebilirsiniz"));
        // Uyarıya rağmen belge yine de üretilir.
        dogru("uyariya ragmen belge yine de uretildi", icerik != null && icerik.length > 0);
        dogru("yedek metinde saglanan bilgiler duruyor",
                Services.extractText(icerik).contains("Ali Veli"));

        // (2) Yanlış anahtar — ayrı sınıflandırılmalı.
        List u2 = new ArrayList();
        kod[0] = 401;
        govde[0] = "{\"error\":\"invalid api key\"}";
        Services.generateDraft(cfg, "son-tutanak", "Ali Veli", u2);
        dogru("401 ayri siniflandi (yetki/erisim)",
                u2.size() == 1 && ((String) u2.get(0)).contains("yetki/erişim"));
        dogru("401 uyarisi kota metnini KULLANMIYOR",
                !((String) u2.get(0)).contains("kullanım sınırı"));

        // (3) Genel hata — yine de bildirilmeli.
        List u3 = new ArrayList();
        kod[0] = 500;
        govde[0] = "{\"error\":\"upstream\"}";
        Services.generateDraft(cfg, "son-tutanak", "Ali Veli", u3);
        dogru("500 genel uyariya dustu",
                u3.size() == 1 && ((String) u3.get(0)).contains("ulaşılamadı"));

        // (4) Başarıda uyarı YOK.
        List u4 = new ArrayList();
        kod[0] = 200;
        govde[0] = "{\"choices\":[{\"message\":{\"content\":"
                + Services.jstr("ARABULUCULUK SON TUTANAĞI\n\nTaraf\t: Ali Veli\nKonu\t: Yeterince uzun bir taslak metni olsun diye yazildi.\n")
                + "}}]}";
        Services.generateDraft(cfg, "son-tutanak", "Ali Veli", u4);
        dogru("basarili uretimde uyari YOK", u4.isEmpty());
        // Uyarı listesiz eski imza da çalışmaya devam eder.
        kod[0] = 429; govde[0] = "{\"error\":\"tokens per day\"}";
        dogru("uyarisiz eski imza calismaya devam ediyor",
                Services.generateDraft(cfg, "son-tutanak", "Ali Veli") != null);

        // (5) Uyarı belgeyle diske yazılır, yalnız sahibe gönderilir,
        //     yeniden başlatmadan sonra da durur ve yeni sürümde temizlenir.
        Orchestrator.DATA = d.resolve("data"); Files.createDirectories(Orchestrator.DATA);
        Orchestrator.DOCS.clear(); Orchestrator.TOKEN2DOC.clear();
        Orchestrator.Doc doc = new Orchestrator.Doc();
        doc.id = Orchestrator.yeniId(); doc.ownerToken = "ANAHTAR";
        doc.content = Services.buildUdfContent("Uyari testi");
        // Unicode escapes keep the Turkish characters independent of the source file's encoding;
        // the phrase checked below is part of this text.
        doc.taslakUyari = "Belge haz\u0131r \u015fablondan olu\u015fturuldu \u2014 yapay zek\u00e2 servisinin kullan\u0131m s\u0131n\u0131r\u0131 \u015fu an dolu.";
        dogru("uyarili belge diske yazildi", Orchestrator.save(doc));
        // The boolean selects the owner's view; only that view may include taslakUyari.
        String sahip = Orchestrator.docJson(doc, true), imzaci = Orchestrator.docJson(doc, false);
        dogru("uyari SAHIBE gonderiliyor", sahip.contains("taslakUyari") && sahip.contains("kullanım sınırı"));
        dogru("uyari IMZACIYA gonderilmiyor",
                !imzaci.contains("taslakUyari") && !imzaci.contains("kullanım sınırı"));
        // Clearing the in-memory maps and reloading from disk stands in for a server restart.
        Orchestrator.DOCS.clear(); Orchestrator.TOKEN2DOC.clear(); Orchestrator.loadAll();
        Orchestrator.Doc loaded = Orchestrator.DOCS.get(doc.id);
        dogru("uyari yeniden baslatmadan sonra da duruyor",
                loaded != null && loaded.taslakUyari.contains("kullanım sınırı"));
        // Saving a new version must clear the warning both in memory and in the stored copy.
        Orchestrator.newVersion(loaded, Services.buildUdfContent("Kullanici duzeltti"));
        dogru("yeni surumde uyari TEMIZLENDI", loaded.taslakUyari.isEmpty());
        Orchestrator.DOCS.clear(); Orchestrator.loadAll();
        dogru("temizlenme diske de yansidi", Orchestrator.DOCS.get(doc.id).taslakUyari.isEmpty());
    } finally {
        srv.stop(0);
        Orchestrator.DATA = eskiData; Orchestrator.DOCS.clear(); Orchestrator.DOCS.putAll(eskiDocs);
        Orchestrator.TOKEN2DOC.clear(); Orchestrator.TOKEN2DOC.putAll(eskiToken);
        sil(d);
    }
}

}
