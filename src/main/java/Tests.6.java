import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Tests {

    /** Yerlesik kurum adres rehberi normalizasyonu ve arama. */
    static void testKurumRehberi() throws Exception {
        System.out.println("\n-- Kurum adres rehberi --");
        // Sirket ekleri ("A.S.", "ANONIM SIRKETI") atilir, Turkce harfler ASCII'ye cevrilir.
        esit("A.S. eki atildi", "AKBANK", Services.kurumNorm("Akbank T.A.Ş."));
        esit("sade ad ayni anahtar", "AKBANK", Services.kurumNorm("AKBANK"));
        esit("Turkce harfler ASCII", "ISBANK", Services.kurumNorm("İşbank"));
        esit("anonim sirketi atildi", "KOF OTO SERVIS VE TICARET",
                Services.kurumNorm("KOF OTO SERVİS VE TİCARET ANONİM ŞİRKETİ"));
        // Turkce karakter istisnalari: virgullu 'Ş' (Ș) de dogru cozulur.
        esit("virgullu S de cozulur", "TEB", Services.kurumNorm("TEB A.Ș."));
        String[] bili = Services.kurumAra("Aksigorta A.Ş.");
        dogru("Aksigorta bulundu", bili != null);
        // The guard keeps a null result from throwing here and hiding the failure already reported
        // above.
        if (bili != null) dogru("Aksigorta adresi dogru", bili[0].contains("aksigorta"));
        String[] akb = Services.kurumAra("AKBANK");
        dogru("Akbank sade adla bulundu", akb != null && akb[0].contains("akbank"));
        // Bilinmeyen kurum icin sonuc yok.
        dogru("bilinmeyen kurum null doner", Services.kurumAra("Zzz Mahalle Bakkali") == null);
        // kisa, bos ve null girdiler cokmez
        dogru("cok kisa ad null doner", Services.kurumAra("AB") == null);
        dogru("bos ad null doner", Services.kurumAra("") == null);
        dogru("null ad cokmez", Services.kurumAra(null) == null);

        // kurumOnerisiEkle: bos alana tamamlar, DOLU alana DOKUNMAZ.
        List kayitlar = new ArrayList();
        Map bosE = new LinkedHashMap();   // bos e-postali kurum -> oneri gelmeli
        bosE.put("ad", "Aksigorta A.Ş."); bosE.put("rol", "Taraf 2");
        bosE.put("email", "");            bosE.put("telefon", "");
        Map doluE = new LinkedHashMap();  // dolu e-postali kurum -> DOKUNULMAMALI
        doluE.put("ad", "Aksigorta A.Ş."); doluE.put("rol", "Taraf 1");
        doluE.put("email", "kendi@ornek.com");
        Map gercek = new LinkedHashMap(); // gercek kisi -> oneri gelmemeli
        gercek.put("ad", "Ali Veli");     gercek.put("rol", "Taraf 1");
        gercek.put("email", "");
        kayitlar.add(bosE); kayitlar.add(doluE); kayitlar.add(gercek);
        Services.kurumOnerisiEkle(kayitlar);
        dogru("bos e-postaya oneri eklendi", bosE.get("epostaOneri") != null);
        // The suggestion goes into separate keys. The original email value stays the empty string.
        esit("oneri email alanina YAZILMADI", "", (String) bosE.get("email"));
        dogru("oneriyle birlikte resmi unvan da geldi", bosE.get("epostaOneriAd") != null);
        esit("dolu e-posta korundu", "kendi@ornek.com", (String) doluE.get("email"));
        dogru("dolu e-postaya oneri EKLENMEDI", doluE.get("epostaOneri") == null);
        dogru("gercek kisiye oneri eklenmedi", gercek.get("epostaOneri") == null);
    }

    /** WhatsApp teslim-bildirimi mantigi: wamid cikarma, durum esleme,
        ilerleme sirasi, imza dogrulama ve teslim olayinin belgeye islenmesi. */
    static void testWhatsappWebhook() throws Exception {
        System.out.println("\n-- WhatsApp teslim webhook'u --");
        // wamid cikarma (gonderim yanitindan)
        esit("wamid ayiklandi", "wamid.HBgMOTA1MzI1NTcwMTg4",
                Services.wamidCikar("{\"messages\":[{\"id\":\"wamid.HBgMOTA1MzI1NTcwMTg4\",\"message_status\":\"accepted\"}]}"));
        // When there is no messages array the result is an empty string, not null.
        esit("wamid yoksa bos doner", "", Services.wamidCikar("{\"error\":{\"code\":132001}}"));
        esit("null govde cokmez", "", Services.wamidCikar(null));
        // durum esleme
        esit("delivered -> DELIVERED", "DELIVERED", Orchestrator.waDurumEsle("delivered"));
        esit("read -> READ", "READ", Orchestrator.waDurumEsle("read"));
        esit("failed -> UNDELIVERED", "UNDELIVERED", Orchestrator.waDurumEsle("failed"));
        // The mapping ignores letter case.
        esit("buyuk harf de calisir", "DELIVERED", Orchestrator.waDurumEsle("DELIVERED"));
        // ilerleme sirasi
        dogru("READ > DELIVERED", Orchestrator.waSira("READ") > Orchestrator.waSira("DELIVERED"));
        dogru("DELIVERED > SENT", Orchestrator.waSira("DELIVERED") > Orchestrator.waSira("SENT"));
        dogru("UNDELIVERED > SENT", Orchestrator.waSira("UNDELIVERED") > Orchestrator.waSira("SENT"));

        // --- imza dogrulama ---
        String yuk = "{\"entry\":[{\"changes\":[{\"value\":{\"statuses\":[{\"id\":\"wamid.TEST1\",\"status\":\"delivered\"}]}}]}]}";
        // This signature is precomputed for the exact bytes of yuk with the key "testsecret". Any
        // change to the payload string, even whitespace or key order, requires a new value, or the
        // first check fails.
        String imza = "sha256=d06382f7bbd2bab29c1ae2f0d69c208e6d16b02ccdea1c8238789faaf581b99d";
        byte[] ham = yuk.getBytes(StandardCharsets.UTF_8);
        dogru("gecerli imza kabul edildi", Orchestrator.waImzaGecerli(ham, imza, "testsecret"));
        dogru("yanlis gizli anahtar reddedildi", !Orchestrator.waImzaGecerli(ham, imza, "baskasecret"));
        dogru("govde kurcalanirsa reddedilir",
                !Orchestrator.waImzaGecerli((yuk + " ").getBytes(StandardCharsets.UTF_8), imza, "testsecret"));
        // substring(7) drops the seven characters of "sha256=", leaving only the bare hex digest.
        dogru("sha256= oneki yoksa reddedilir", !Orchestrator.waImzaGecerli(ham, imza.substring(7), "testsecret"));
        dogru("imza basligi yoksa reddedilir", !Orchestrator.waImzaGecerli(ham, null, "testsecret"));

        // --- uctan uca: gonderim kaydi -> teslim olayi -> diske yaz -> geri yukle ---
        Path gecici = Files.createTempDirectory("imzaly-wa-");
        // The test rewires shared static state. The old DATA and copies of both maps are taken
        // before clearing, so finally can put them back even when an assertion throws.
        Path eskiData = Orchestrator.DATA;
        Map eskiDocs = new LinkedHashMap(Orchestrator.DOCS);
        Map eskiMsg = new LinkedHashMap(Orchestrator.MSGID2DOC);
        try {
            Orchestrator.DATA = gecici;
            Orchestrator.DOCS.clear();
            Orchestrator.MSGID2DOC.clear();
            // Bir WhatsApp daveti gonderilmis gibi: belge + gonderim kaydi + wamid dizini.
            Orchestrator.Doc d = new Orchestrator.Doc();
            d.id = Orchestrator.yeniId();
            d.status = "signing";
            d.content = Services.buildUdfContent("Webhook testi");
            Orchestrator.Note n = new Orchestrator.Note();
            n.at = "03.08 18:00"; n.channel = "whatsapp";
            n.to = "0532 000 00 00"; n.subject = "Davet"; n.link = "https://imzala.example/s/x";
            n.durum = "SENT"; n.msgId = "wamid.TEST1";
            d.notes.add(n);
            Orchestrator.DOCS.put(d.id, d);
            // This mirrors what a real send leaves behind. The note's msgId and this index entry
            // carry the same id that the status events below refer to.
            Orchestrator.MSGID2DOC.put("wamid.TEST1", d.id);

            Orchestrator.waDurumIsle(yuk);                 // "delivered" olayi
            esit("teslim olayi kaydi DELIVERED yapti", "DELIVERED", d.notes.get(0).durum);
            // Gec gelen eski olay (sent) ileri durumu GERILETMEMELI.
            Orchestrator.waDurumIsle("{\"entry\":[{\"changes\":[{\"value\":{\"statuses\":[{\"id\":\"wamid.TEST1\",\"status\":\"sent\"}]}}]}]}");
            esit("gec gelen 'sent' DELIVERED'i ezmedi", "DELIVERED", d.notes.get(0).durum);
            // Basarisiz teslim: sebep kaydedilmeli.
            Orchestrator.waDurumIsle("{\"entry\":[{\"changes\":[{\"value\":{\"statuses\":[{\"id\":\"wamid.TEST1\",\"status\":\"failed\",\"errors\":[{\"code\":131047,\"title\":\"Re-engagement message\"}]}]}}]}]}");
            dogru("hata sebebi kayda gecti", d.notes.get(0).sebep.contains("Re-engagement"));
            // Bilinmeyen wamid: sessizce yok sayilir (cokmez).
            Orchestrator.waDurumIsle("{\"entry\":[{\"changes\":[{\"value\":{\"statuses\":[{\"id\":\"wamid.BILINMEYEN\",\"status\":\"delivered\"}]}}]}]}");
            // This check always passes. It only records that the call above returned without
            // throwing.
            dogru("bilinmeyen wamid cokme yaratmadi", true);

            // Diskten geri yukle: msgId, durum ve wamid dizini korunmali.
            Orchestrator.save(d);
            // Both maps are emptied so that the checks below see only what loadAll read back,
            // including the rebuilt wamid index.
            Orchestrator.DOCS.clear(); Orchestrator.MSGID2DOC.clear();
            Orchestrator.loadAll();
            Orchestrator.Doc yeniden = Orchestrator.DOCS.get(d.id);
            dogru("belge geri yuklendi", yeniden != null);
            if (yeniden != null && !yeniden.notes.isEmpty()) {
                esit("msgId diskten geri geldi", "wamid.TEST1", yeniden.notes.get(0).msgId);
                esit("teslim durumu diskten geri geldi", "DELIVERED", yeniden.notes.get(0).durum);
                dogru("wamid dizini yeniden kuruldu", yeniden.id.equals(Orchestrator.MSGID2DOC.get("wamid.TEST1")));
            }
        } finally {
            Orchestrator.DATA = eskiData;
            Orchestrator.DOCS.clear(); Orchestrator.DOCS.putAll(eskiDocs);
            Orchestrator.MSGID2DOC.clear(); Orchestrator.MSGID2DOC.putAll(eskiMsg);
            sil(gecici);
        }
    }

    /** API uclarini sunucu baslatmadan cagirmak icin sahte HttpExchange. */
    static class SahteExchange extends HttpExchange {
        final String metod; final URI uri;
        final ByteArrayInputStream gel; final ByteArrayOutputStream git = new ByteArrayOutputStream();
        final Headers istekB = new Headers(), yanitB = new Headers();
        /**
         * -1 means sendResponseHeaders was never called. Tests compare it as a string against
         * "200" or "400".
         */
        int kod = -1;

        /**
         * govde must not be null. An empty request body is passed as "".
         */
        SahteExchange(String metod, String uri, String govde) {
            this.metod = metod; this.uri = URI.create(uri);
            this.gel = new ByteArrayInputStream(govde.getBytes(StandardCharsets.UTF_8));
        }
        String yanit() { return new String(git.toByteArray(), StandardCharsets.UTF_8); }

        public Headers getRequestHeaders() { return istekB; }
        public Headers getResponseHeaders() { return yanitB; }
        public URI getRequestURI() { return uri; }
        public String getRequestMethod() { return metod; }
        public HttpContext getHttpContext() { return null; }
        public void close() {}
        public InputStream getRequestBody() { return gel; }
        public OutputStream getResponseBody() { return git; }
        /**
         * Only the status code is kept and len is ignored. The body is captured in git whatever
         * length is announced.
         */
        public void sendResponseHeaders(int code, long len) { kod = code; }
        public InetSocketAddress getRemoteAddress() {
            return new InetSocketAddress("127.0.0.1", 1); }
        public int getResponseCode() { return kod; }
        public InetSocketAddress getLocalAddress() {
            return new InetSocketAddress("127.0.0.1", 8090); }
        public String getProtocol() { return "HTTP/1.1"; }
        public Object getAttribute(String a) { return null; }
        public void setAttribute(String a, Object o) {}
        /**
         * This implementation ignores setStreams, so getRequestBody and getResponseBody always
         * return the original buffers.
         */
        public void setStreams(InputStream i, OutputStream o) {}
        public HttpPrincipal getPrincipal() { return null; }
    }

    /** Bozuk UDF yuklemede belge olusmamali, acik 400 hatasi donmeli;
        saglam arsiv ise kabul edilmeli. */
    static void testBozukUdfReddi() throws Exception {
        System.out.println("\n-- Bozuk UDF yuklemede acik hata --");
        Services.Config eskiCfg = Orchestrator.CFG;
        // A config is created only when none is set. finally restores the previous value,
        // including null.
        if (Orchestrator.CFG == null) Orchestrator.CFG = new Services.Config(Paths.get("test-yok.properties"));
        try {
            // zip degil ama gecerli base64: belge OLUSMAMALI
            String bozukB64 = Base64.getEncoder().encodeToString("bu bir zip degil".getBytes(StandardCharsets.UTF_8));
            // The size is taken before the call so the later check proves no document was added on
            // failure.
            int oncesi = Orchestrator.DOCS.size();
            SahteExchange c1 = new SahteExchange("POST", "/api/create",
                    "{\"docType\":\"son-tutanak\",\"source\":\"upload\",\"udf\":\"" + bozukB64 + "\",\"signers\":[]}");
            Orchestrator.apiCreate(c1);
            esit("create bozuk zip: 400", "400", String.valueOf(c1.kod));
            dogru("create bozuk zip: hata=udf-bozuk", c1.yanit().contains("udf-bozuk"));
            esit("create bozuk zip: belge OLUSMADI", String.valueOf(oncesi), String.valueOf(Orchestrator.DOCS.size()));

            // base64 bile degil: yine acik 400
            SahteExchange c2 = new SahteExchange("POST", "/api/create",
                    "{\"docType\":\"son-tutanak\",\"source\":\"upload\",\"udf\":\"%%%b64degil%%%\",\"signers\":[]}");
            Orchestrator.apiCreate(c2);
            esit("create b64 bile degil: 400", "400", String.valueOf(c2.kod));

            // extract de bozuk arsive hata DONDURMELI
            SahteExchange e1 = new SahteExchange("POST", "/api/extract",
                    "{\"udf\":\"" + bozukB64 + "\"}");
            Orchestrator.apiExtract(e1);
            esit("extract bozuk zip: 400", "400", String.valueOf(e1.kod));
            dogru("extract bozuk zip: hata=udf-bozuk", e1.yanit().contains("udf-bozuk"));
            // udf alani hic gelmezse: 200
            SahteExchange e2 = new SahteExchange("POST", "/api/extract", "{}");
            Orchestrator.apiExtract(e2);
            esit("extract udf'siz istek: 200", "200", String.valueOf(e2.kod));

            // pozitif kontrol: SAGLAM bir arsiv kabul edilip belgeye oturmali
            Path geciciU = Files.createTempDirectory("imzaly-upl-");
            // DATA is redirected only for the positive case, because that is the one expected to
            // create a document.
            Path eskiData = Orchestrator.DATA;
            try {
                Orchestrator.DATA = geciciU;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // Closing the ZipOutputStream writes the central directory. toByteArray is only
                // read after the try block, otherwise the archive would be incomplete.
                try (ZipOutputStream zos = new ZipOutputStream(b)) {
                    zos.putNextEntry(new ZipEntry("content.xml"));
                    zos.write(Services.buildUdfContent("SAGLAM YUKLEME TESTI\nTaraf 1: Ali Veli"));
                    zos.closeEntry();
                }
                String ok = Base64.getEncoder().encodeToString(b.toByteArray());
                SahteExchange c3 = new SahteExchange("POST", "/api/create",
                        "{\"docType\":\"son-tutanak\",\"source\":\"upload\",\"udf\":\"" + ok + "\",\"signers\":[]}");
                Orchestrator.apiCreate(c3);
                esit("create saglam zip: 200", "200", String.valueOf(c3.kod));
                String yanit = c3.yanit();
                // The id is cut out by text search, not JSON parsing. For {"id":"abc"}, idx is 1,
                // the value starts at 1+6=7 and ends before the quote at 10, giving "abc". If the
                // key is missing, id is null.
                int idx = yanit.indexOf("\"id\":\"");
                String id = idx >= 0 ? yanit.substring(idx + 6, yanit.indexOf('"', idx + 6)) : null;
                dogru("create saglam zip: id dondu", id != null && !id.isEmpty());
                if (id != null) {
                    Orchestrator.Doc d = Orchestrator.DOCS.get(id);
                    dogru("saglam yukleme icerigi belgeye oturdu",
                            d != null && Services.extractText(d.content).contains("SAGLAM YUKLEME TESTI"));
                    // The created document is removed so DOCS keeps the size other tests start
                    // from.
                    Orchestrator.DOCS.remove(id);
                }
            } finally {
                Orchestrator.DATA = eskiData;
                sil(geciciU);
            }
        } finally {
            Orchestrator.CFG = eskiCfg;
        }
    }

    /** WhatsApp davet konusu: dosya numarasi (arb no > dosya no) belgeden cekilip konuya yazilmali. */
    static void testDavetKonusu() {
        System.out.println("\n-- Davet konusunda dosya numarasi --");
        Orchestrator.Doc d = new Orchestrator.Doc();
        d.content = Services.buildUdfContent("ARABULUCULUK SON TUTANAGI\n"
                + "Arabuluculuk B\u00fcrosu\t: K\u00fctahya\n"
                + "B\u00fcro Dosya Numaras\u0131\t:  2026/123 \n"
                + "Arabuluculuk Numaras\u0131\t:  2026/123456\n");
        esit("arabuluculuk no cekildi", "2026/123456", Orchestrator.arbNo(d));
        Orchestrator.Doc d2 = new Orchestrator.Doc();
        d2.content = Services.buildUdfContent("Yalnizca B\u00fcro Dosya Numaras\u0131 : 2026/77 olan belge");
        esit("arb no yoksa dosya no", "2026/77", Orchestrator.arbNo(d2));
        Orchestrator.Doc d3 = new Orchestrator.Doc();
        d3.content = Services.buildUdfContent("Numarasiz serbest metin");
        esit("numara yoksa bos", "", Orchestrator.arbNo(d3));
        // tur etiketi + Arabuluculuk kelimesi + numara
        esit("toplanti + dosya no birebir istenen cumle",
                "2026/123456 say\u0131l\u0131 Arabuluculuk Toplant\u0131 Tutana\u011f\u0131",
                Orchestrator.waDavetKonusu("toplanti", "2026/123456"));
        // Etiket zaten basinda 'Arabuluculuk' iceriyorsa tekrar eklenmez
        esit("etikette Arabuluculuk ZATEN var, cift yazilmaz",
                "2026/1 say\u0131l\u0131 Arabuluculuk Son Tutana\u011f\u0131",
                Orchestrator.waDavetKonusu("son-tutanak", "2026/1"));
        // Dilekceye 'Arabuluculuk' sifati EKLENMEZ
        esit("dilekceye Arabuluculuk yazilmaz", "\"Dilek\u00e7e\" ba\u015fl\u0131kl\u0131 belge i\u00e7in",
                Orchestrator.waDavetKonusu("dilekce", "2026/5"));
        // Dosya numarasi yoksa belge basligi kullanilir
        esit("dosya no yoksa belge basligiyla",
                "\"Toplant\u0131 Tutana\u011f\u0131\" ba\u015fl\u0131kl\u0131 belge i\u00e7in",
                Orchestrator.waDavetKonusu("toplanti", ""));
    }

    /** Imza kabindaki imza sayisi: imzasiz ve bozuk kapta 0,
        gercek cok tarafli belgede en az 2. */
    static void testImzaKabinda() throws Exception {
        System.out.println("\n-- Imza kabi sayaci --");
        Orchestrator.Doc d = new Orchestrator.Doc();
        d.content = Services.buildUdfContent("icerik");
        esit("imzasiz belge: 0", "0", String.valueOf(Orchestrator.imzaKabinda(d)));
        // Bytes that are not a signature container must give 0 rather than an exception.
        d.sign = "bozuk imza kabi".getBytes(StandardCharsets.UTF_8);
        esit("bozuk kap cokmez: 0", "0", String.valueOf(Orchestrator.imzaKabinda(d)));
        // This is a fixed local path. When the file is absent, the check is skipped with a message
        // instead of failing.
        Path p = Paths.get("D:/Proje/POC-cok-tarafli.udf");
        if (Files.exists(p)) {
            // Index 0 holds the content and index 1 the signature bytes, as assigned below.
            byte[][] arsiv = Orchestrator.unzipUdf(Files.readAllBytes(p));
            Orchestrator.Doc dp = new Orchestrator.Doc();
            dp.content = arsiv[0]; dp.sign = arsiv[1];
            dogru("gercek imzali POC: kapta >=2 imza", Orchestrator.imzaKabinda(dp) >= 2);
        } else System.out.println("  ATLANDI: POC-cok-tarafli.udf yok");
    }

    /** Bagimsiz dogrulama ucu: imzasizi acikca isaretler, bozuk dosyada 400,
        gercek imzali dosyada imza listesini dondurur. */
    static void testDogrulaUcu() throws Exception {
        System.out.println("\n-- /api/dogrula (bagimsiz dogrulama) --");
        Services.Config eski = Orchestrator.CFG;
        if (Orchestrator.CFG == null) Orchestrator.CFG = new Services.Config(Paths.get("test-yok.properties"));
        try {
            // 1) Imzasiz ama gecerli UDF: imzasiz bayragi, parmak izi; hata YOK.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(b)) {
                zos.putNextEntry(new ZipEntry("content.xml"));
                zos.write(Services.buildUdfContent("DOGRULAMA TESTI\nImzasiz belge"));
                zos.closeEntry();
            }
            SahteExchange e1 = new SahteExchange("POST", "/api/dogrula",
                    "{\"udf\":\"" + Base64.getEncoder().encodeToString(b.toByteArray()) + "\"}");
            Orchestrator.apiDogrula(e1);
            esit("imzasiz belge: 200", "200", String.valueOf(e1.kod));
            // These checks match raw response text, so they depend on the JSON having no space
            // after the colon.
            dogru("imzasiz isaretlendi", e1.yanit().contains("\"imzasiz\":true"));
            dogru("parmak izi dondu", e1.yanit().contains("\"sha256\":\""));
            // 2) Bozuk dosya: 400 + udf-bozuk.
            SahteExchange e2 = new SahteExchange("POST", "/api/dogrula",
                    "{\"udf\":\"" + Base64.getEncoder().encodeToString("zip degil".getBytes(StandardCharsets.UTF_8)) + "\"}");
            Orchestrator.apiDogrula(e2);
            esit("bozuk dosya: 400", "400", String.valueOf(e2.kod));
            dogru("bozuk dosya: udf-bozuk", e2.yanit().contains("udf-bozuk"));
            // 3) Gercek imzali POC: imza listesi (valid:true) dolu donmeli.
            Path p = Paths.get("D:/Proje/POC-cok-tarafli.udf");
            if (Files.exists(p)) {
                SahteExchange e3 = new SahteExchange("POST", "/api/dogrula",
                        "{\"udf\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(p)) + "\"}");
                Orchestrator.apiDogrula(e3);
                esit("imzali POC: 200", "200", String.valueOf(e3.kod));
                dogru("imzalar listelendi (gecerli)",
                        e3.yanit().contains("\"imzalar\":[") && e3.yanit().contains("\"valid\":true"));
                dogru("imzasiz sayilmadi", e3.yanit().contains("\"imzasiz\":false"));
            } else System.out.println("  ATLANDI: POC-cok-tarafli.udf yok");
        } finally {
            Orchestrator.CFG = eski;
        }
    }

}
