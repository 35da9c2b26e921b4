/*
 * Runs an HTTP server that turns an uploaded UDF archive (a zip holding content.xml, an optional
 * sign.sgn and other entries) or a generated draft into a stored document. It hands out random
 * access tokens for the owner and for each signer, and sends WhatsApp invitations. It also handles
 * signed delivery webhooks and checks CMS signatures. State is kept in DOCS and the TOKEN2DOC and
 * MSGID2DOC indexes: loadAll rebuilds them from DATA at startup, and save writes one document back
 * after each change. Every endpoint is wrapped by uc, reads JSON through Services and answers
 * through yanit. Signature checks open sign.sgn as a detached CMS container over content.xml,
 * using the BouncyCastle provider registered in the static initialiser.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * İmza sunucusu: belgeler (UDF), imzacı bağlantıları, WhatsApp davetleri ve
 * teslim bildirimleri, imza doğrulama (yalnız JDK + BouncyCastle).
 */
public class Orchestrator {

    static { Security.addProvider(new BouncyCastleProvider()); }

    // ---------- DURUM ----------
    static Services.Config CFG;
    /**
     * The path is relative to the working directory, and each document gets a subfolder named by
     * its id.
     */
    static Path DATA = Paths.get("data", "belgeler");             // belge deposu: <DATA>/<id>/
    /**
     * This relative web root is read only by aracSurumOku, which looks for indir/surum.txt under
     * it.
     */
    static Path WEB = Paths.get("web");                           // web kökü (indir/surum.txt)
    /**
     * Registry keyed by document id. loadAll fills it at startup and apiCreate adds to it.
     */
    static final Map<String, Doc> DOCS = new ConcurrentHashMap<String, Doc>();
    /**
     * Owner and signer tokens share one index, so apiBelge picks the view by comparing the token
     * it found with the document's ownerToken.
     */
    static final Map<String, String> TOKEN2DOC = new ConcurrentHashMap<String, String>();   // sahip/imzacı anahtarı -> id
    /**
     * Maps the WhatsApp message id returned at send time to its document, so webhook status events
     * can find the matching Note. loadAll rebuilds it from notes.txt.
     */
    static final Map<String, String> MSGID2DOC = new ConcurrentHashMap<String, String>();   // wamid -> id
    /**
     * One shared generator serves both document ids and tokens.
     */
    static final SecureRandom RASTGELE = new SecureRandom();

    /**
     * Mutable document record. version counts content revisions, starting at 1 in apiCreate.
     * content holds the content.xml bytes, sign holds the raw sign.sgn container, and ekler holds
     * the other archive entries keyed by their path inside the UDF.
     */
    static class Doc {
        String id = "", docType = "", status = "", ownerToken = "", taslakUyari = "";
        int version;
        byte[] content, sign;
        Map<String, byte[]> ekler = new LinkedHashMap<String, byte[]>();   // UDF'teki diğer girdiler
        List<Signer> signers = new ArrayList<Signer>();
        List<Note> notes = new ArrayList<Note>();
    }

    /**
     * The token is this signer's own link key. Fields start as empty strings so that save and
     * docJson need no null checks.
     */
    static class Signer {
        String token = "", name = "", email = "", phone = "";
        int signedVer = -1;                                       // imzaladığı sürüm (-1: imzalamadı)
    }

    /** Gönderim kaydı + teslim durumu (SENT < DELIVERED/UNDELIVERED < READ). */
    static class Note extends Services.Note { String durum = "", msgId = "", sebep = ""; }

    /**
     * Result of unpacking a UDF. unzipUdfTum returns one only when content.xml was present.
     */
    static class UdfPaket {
        byte[] content, sign;
        Map<String, byte[]> ekler = new LinkedHashMap<String, byte[]>();
    }

    // ---------- BAŞLATMA ----------
    public static void main(String[] args) throws Exception {
        // The config is read first because the port, the WhatsApp keys and the site URL used below
        // all come from it.
        CFG = new Services.Config(Paths.get("config.properties"));
        // Stored documents are restored before listening, so existing links work as soon as the
        // server answers.
        loadAll();
        int port;
        // A missing or non-numeric port falls back to 8090.
        try { port = Integer.parseInt(CFG.get("port")); } catch (Exception e) { port = 8090; }
        // Binds every interface on the port. A backlog of 0 leaves the queue length to the system
        // default.
        HttpServer srv = HttpServer.create(new InetSocketAddress(port), 0);
        // Contexts match by path prefix, so a path such as /api/create/x also reaches apiCreate.
        // Every handler is wrapped by uc.
        srv.createContext("/api/create", uc(Orchestrator::apiCreate));
        srv.createContext("/api/belge", uc(Orchestrator::apiBelge));
        srv.createContext("/api/extract", uc(Orchestrator::apiExtract));
        srv.createContext("/api/dogrula", uc(Orchestrator::apiDogrula));
        srv.createContext("/api/whatsapp", uc(Orchestrator::apiWhatsapp));
        srv.start();
        System.out.println("Orchestrator dinliyor: http://localhost:" + port + "  (" + DOCS.size()
            + " belge, depo: " + DATA.toAbsolutePath() + ")");
    }

    /** Beklenmeyen hatada da istemciye JSON hata yanıtı döner. */
    static HttpHandler uc(HttpHandler h) {
        // Any exception from the handler, such as one caused by a malformed body, is logged with
        // the request URI. The client then gets 400 istek-islenemedi instead of an unanswered
        // request.
        return ex -> {
            try { h.handle(ex); }
            catch (Exception e) {
                System.err.println(ex.getRequestURI() + " hatasi: " + e);
                yanit(ex, 400, hata("istek-islenemedi"));
            }
        };
    }

    // ---------- HTTP UÇLARI ----------
    /** POST /api/create: yüklenen UDF ya da taslak üretimiyle yeni belge + imzacı anahtarları. */
    static void apiCreate(HttpExchange ex) throws IOException {
        // The whole body is read as UTF-8 and parsed into a map before any field is used.
        Map<String, Object> j = Services.obj(Services.parseJson(govde(ex)));
        Doc d = new Doc();
        d.docType = Services.str(j.get("docType"));
        // Only the exact source value "upload" takes the archive path. Any other value, including
        // a missing field, produces a generated draft.
        if ("upload".equals(Services.str(j.get("source")))) {
            // b64 returns null on bad encoding, and unzipUdfTum returns null for null input or for
            // an archive without content.xml. All three cases therefore end as 400 udf-bozuk.
            UdfPaket p = unzipUdfTum(b64(Services.str(j.get("udf"))));
            if (p == null) { yanit(ex, 400, hata("udf-bozuk")); return; }
            d.content = p.content; d.sign = p.sign; d.ekler = p.ekler;
        } else {
            // İstemci şablonu UDF arşivi olarak gelirse content.xml'i kullanılır
            byte[] sablon = j.containsKey("sablon") ? b64(Services.str(j.get("sablon"))) : null;
            // When sablon is absent, or is not a zip with content.xml, sp is null. The raw decoded
            // bytes, which may be null, are then passed as the template instead.
            UdfPaket sp = unzipUdfTum(sablon);
            List<String> uyarilar = new ArrayList<String>();
            // generateDraft may add warnings to the list. Only the first one is kept, for the
            // owner view.
            d.content = Services.generateDraft(CFG, d.docType, Services.str(j.get("info")), uyarilar,
                sp != null ? sp.content : sablon);
            d.taslakUyari = uyarilar.isEmpty() ? "" : uyarilar.get(0);
        }
        // The id and the owner token are separate 128-bit random strings, so knowing the id gives
        // no access through apiBelge.
        d.id = yeniId();
        d.status = "signing";
        d.version = 1;
        d.ownerToken = rastgeleId();
        // Each signers element is an object with ad, email and telefon. An entry whose ad has no
        // letter or digit, for example "" or " - ", is skipped.
        for (Object o : Services.arr(j.get("signers"))) {
            Map<String, Object> m = Services.obj(o);
            if (!anlamliMi(Services.str(m.get("ad")))) continue;       // adsız satır imzacı değildir
            Signer s = new Signer();
            s.token = rastgeleId();
            s.name = Services.str(m.get("ad")).trim();
            s.email = Services.str(m.get("email")).trim();
            s.phone = Services.str(m.get("telefon")).trim();
            d.signers.add(s);
        }
        // The document and its tokens are registered before invitations go out. A link opened, or
        // a status webhook received, right after sending can then find the document.
        DOCS.put(d.id, d);
        TOKEN2DOC.put(d.ownerToken, d.id);
        for (Signer s : d.signers) TOKEN2DOC.put(s.token, d.id);
        // Invitations are sent before save, so the resulting Notes are written in the same save as
        // the document.
        davetGonder(d);
        save(d);
        // The creator receives the owner view, which includes every signer token.
        yanit(ex, 200, docJson(d, true));
    }

    /** Telefonu olan her imzacıya kişiye özel WhatsApp daveti; sonuç Note olarak kaydedilir. */
    static void davetGonder(Doc d) {
        // With no API key configured, no invitations are attempted and no Notes are created.
        if (CFG == null || !CFG.has("whatsapp.api.key")) return;
        // The subject is built once per document. arbNo scans the content text for a case number.
        String konu = waDavetKonusu(d.docType, arbNo(d));
        for (Signer s : d.signers) {
            if (s.phone.isEmpty()) continue;
            Note n = new Note();
            n.channel = "whatsapp"; n.to = s.phone; n.subject = konu;
            // Each link carries that signer's own token, so the recipient gets the signer view.
            // site.url is prefixed exactly as configured.
            n.link = CFG.get("site.url") + "/api/belge?token=" + s.token;
            // Local time in day.month hour:minute form, with no year.
            n.at = new SimpleDateFormat("dd.MM HH:mm").format(new Date());
            // A one-element array serves as an out parameter for the message id returned by the
            // send.
            String[] wamid = new String[1];
            String sebep = Services.whatsappKisiselGonder(CFG, s.phone, s.name, konu, n.link, wamid);
            // A null reason means the send succeeded. A success that returned no id is still SENT,
            // but later status events cannot be matched to it.
            if (sebep == null) {
                n.durum = "SENT";
                n.msgId = wamid[0] == null ? "" : wamid[0];
                if (!n.msgId.isEmpty()) MSGID2DOC.put(n.msgId, d.id);
            } else { n.durum = "UNDELIVERED"; n.sebep = sebep; }
            d.notes.add(n);
        }
    }

    /** GET /api/belge?token=T: sahip anahtarıyla tam görünüm, imzacı anahtarıyla imzacı görünümü. */
    static void apiBelge(HttpExchange ex) throws IOException {
        // A missing token stays empty. apiCreate and loadAll never index an empty key, so such a
        // request ends in 404.
        String token = "";
        String q = ex.getRequestURI().getRawQuery();
        // The raw query is split by hand. The last token= pair wins, and its value is
        // percent-decoded, so a+b%2F becomes "a b/".
        if (q != null) for (String kv : q.split("&"))
            if (kv.startsWith("token=")) token = URLDecoder.decode(kv.substring(6), "UTF-8");
        String id = TOKEN2DOC.get(token);
        Doc d = id == null ? null : DOCS.get(id);
        if (d == null) { yanit(ex, 404, hata("belge-yok")); return; }
        // Any valid token that is not the owner's is a signer token, which gives the reduced view.
        yanit(ex, 200, docJson(d, token.equals(d.ownerToken)));
    }

    /** POST /api/extract: UDF'in ya da düz metnin taraflarını çıkarır. */
    static void apiExtract(HttpExchange ex) throws IOException {
        Map<String, Object> j = Services.obj(Services.parseJson(govde(ex)));
        String metin = Services.str(j.get("text"));
        // A non-empty udf field overrides text. The parties are then taken from the text of the
        // archive's content.xml.
        if (!Services.str(j.get("udf")).isEmpty()) {
            UdfPaket p = unzipUdfTum(b64(Services.str(j.get("udf"))));
            if (p == null) { yanit(ex, 400, hata("udf-bozuk")); return; }
            metin = Services.extractText(p.content);
        }
        // The JSON is built by hand. A comma is added only when the previous character is not the
        // opening bracket or brace, so the first element gets none.
        StringBuilder b = new StringBuilder("{\"taraflar\":[");
        // Each party is a flat string map, written as one JSON object with its keys and values
        // escaped.
        for (Map<String, String> t : Services.taraflariCikar(CFG, metin)) {
            if (b.charAt(b.length() - 1) != '[') b.append(',');
            b.append('{');
            for (Map.Entry<String, String> e : t.entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                b.append('"').append(esc(e.getKey())).append("\":\"").append(esc(e.getValue())).append('"');
            }
            b.append('}');
        }
        yanit(ex, 200, b.append("]}").toString());
    }

    /** POST /api/whatsapp: imzası (X-Hub-Signature-256) tutan teslim bildirimi işlenir. */
    static void apiWhatsapp(HttpExchange ex) throws IOException {
        // The raw bytes are kept because the HMAC must be computed over the body exactly as
        // received, before any parsing.
        byte[] ham = Services.readAll(ex.getRequestBody());
        // With no config or no whatsapp.app.secret, the secret is empty, which waImzaGecerli
        // rejects. Every webhook then gets 403.
        if (!waImzaGecerli(ham, ex.getRequestHeaders().getFirst("X-Hub-Signature-256"),
                CFG == null ? "" : CFG.get("whatsapp.app.secret"))) {
            yanit(ex, 403, hata("imza-gecersiz"));
            return;
        }
        // Only bodies whose signature matched reach status processing.
        waDurumIsle(new String(ham, StandardCharsets.UTF_8));
        yanit(ex, 200, "{\"ok\":true}");
    }

    static String govde(HttpExchange ex) throws IOException {
        return new String(Services.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    /** Base64 çözümü; geçersizse null. */
    static byte[] b64(String s) {
        // Only leading and trailing whitespace is trimmed. Line breaks inside the text make the
        // decode fail and return null, whereas apiDogrula strips all whitespace first.
        try { return Base64.getDecoder().decode(s.trim()); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Error bodies have the form {"hata":"<code>"}, with the code escaped.
     */
    static String hata(String kod) { return "{\"hata\":\"" + esc(kod) + "\"}"; }

    /**
     * Sends the UTF-8 byte length as the content length, writes the body and closes the exchange.
     * Nothing may be written to the exchange after this call.
     */
    static void yanit(HttpExchange ex, int kod, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(kod, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        ex.close();
    }

    // ---------- BELGE GÖRÜNÜMÜ ----------
    /** Belgenin JSON hali; anahtarlar, taslak uyarısı ve gönderim kayıtları yalnız sahibe. */
    static String docJson(Doc d, boolean sahip) {
        // String fields go through esc. version and the signature count are written as bare JSON
        // numbers.
        StringBuilder b = new StringBuilder("{\"id\":\"").append(esc(d.id)).append('"');
        b.append(",\"docType\":\"").append(esc(d.docType)).append('"');
        b.append(",\"status\":\"").append(esc(d.status)).append('"');
        b.append(",\"version\":").append(d.version);
        // imzaSayisi counts the SignerInfos in the stored container. sign.sgn is parsed again on
        // every view.
        b.append(",\"imzaSayisi\":").append(imzaKabinda(d));
        // The expected agent version is looked up in the config, or read from disk, on every call.
        b.append(",\"aracSurum\":\"").append(esc(aracSurumOku())).append('"');
        // Content goes out as standard base64, or as an empty string when the document has none.
        b.append(",\"content\":\"").append(d.content == null ? "" : Base64.getEncoder().encodeToString(d.content)).append('"');
        // ownerToken, the draft warning and the delivery notes appear only in the owner view.
        if (sahip) {
            b.append(",\"ownerToken\":\"").append(esc(d.ownerToken)).append('"');
            b.append(",\"taslakUyari\":\"").append(esc(d.taslakUyari)).append('"');
            b.append(",\"notes\":[");
            for (Note n : d.notes) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                b.append("{\"channel\":\"").append(esc(n.channel)).append("\",\"to\":\"").append(esc(n.to))
                 .append("\",\"subject\":\"").append(esc(n.subject)).append("\",\"at\":\"").append(esc(n.at))
                 .append("\",\"durum\":\"").append(esc(n.durum)).append("\",\"sebep\":\"").append(esc(n.sebep)).append("\"}");
            }
            b.append(']');
        }
        b.append(",\"signers\":[");
        for (Signer s : d.signers) {
            if (b.charAt(b.length() - 1) != '[') b.append(',');
            // imzali is true only when the signer's signedVer equals the current version. After
            // newVersion increments the version, every earlier signature reads as false.
            b.append("{\"name\":\"").append(esc(s.name)).append("\",\"imzali\":").append(s.signedVer == d.version);
            // Tokens, e-mail and phone go only to the owner, so a signer never sees another
            // signer's link.
            if (sahip) b.append(",\"token\":\"").append(esc(s.token)).append("\",\"email\":\"").append(esc(s.email))
                        .append("\",\"phone\":\"").append(esc(s.phone)).append('"');
            b.append('}');
        }
        return b.append("]}").toString();
    }

    /** Yeni sürüm: içerik değişir, sürüm artar, taslak uyarısı kalkar. */
    static void newVersion(Doc d, byte[] content) {
        // Only the content changes here. sign and each signedVer are left as they were, so signers
        // show imzali false until their signedVer matches the new version. The document is saved
        // immediately.
        d.content = content;
        d.version++;
        d.taslakUyari = "";
        save(d);
    }

    /** İstemcinin beklemesi gereken yerel araç sürümü: config 'agent.surum', yoksa web/indir/surum.txt. */
    static String aracSurumOku() {
        // A config value that is non-empty after surumNormal wins. Otherwise the file under the
        // web root is tried.
        String c = Services.surumNormal(CFG == null ? "" : CFG.get("agent.surum"));
        if (!c.isEmpty()) return c;
        try {
            Path f = WEB.resolve("indir").resolve("surum.txt");
            // A read error is logged and treated as an unknown version, which is returned as an
            // empty string.
            if (Files.exists(f)) return Services.surumNormal(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        } catch (IOException e) { System.err.println("surum.txt okunamadi: " + e.getMessage()); }
        return "";
    }

    // ---------- YARDIMCILAR ----------
    static String yeniId() { return rastgeleId(); }

    /** 16 rastgele bayt (128 bit), dolgusuz base64url: 22 karakter. */
    static String rastgeleId() {
        // 16 bytes give 128 bits, which encode to ceil(128/6) = 22 URL-safe characters (A–Z, a–z,
        // 0–9, - and _). The result fits in query strings and folder names.
        byte[] b = new byte[16];
        RASTGELE.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** meta.txt değeri: satır sonları boşluğa, alan ayırıcı '|' '/' işaretine döner. */
    static String clean(String s) {
        // meta.txt and notes.txt are line-based with '|' as the separator, so a value must not add
        // a line or a field. For example, "A|B\nC" becomes "A/B C". \r\n is replaced first so that
        // one Windows line break becomes one space, not two.
        return s == null ? "" : s.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('|', '/');
    }

    /** Harf ya da rakam içeriyor mu (görünmez boşluk ve noktalama boş sayılır)? */
    static boolean anlamliMi(String s) {
        // For example, "..." or a lone zero-width space gives false, while "x1" gives true.
        return s != null && s.codePoints().anyMatch(Character::isLetterOrDigit);
    }

    /** JSON dize kaçışı (tırnaksız). */
    static String esc(String s) {
        // Services.jstr returns a quoted JSON string. The outer quotes are cut off so callers can
        // place the text inside their own quotes.
        String j = Services.jstr(s == null ? "" : s);
        return j.substring(1, j.length() - 1);
    }

    // ---------- KAYIT (DATA/<id>/) ----------
    /** meta.txt (5 sabit satır + imzacı başına bir satır), içerik, imza kabı, notlar ve ekler/. */
    static boolean save(Doc d) {
        // Any exception while writing is logged and turned into a false result instead of
        // propagating.
        try {
            Path dir = DATA.resolve(d.id);
            Files.createDirectories(dir);
            StringBuilder m = new StringBuilder();
            // meta.txt holds five key=value lines. loadAll matches them by key, not by position.
            m.append("type=").append(clean(d.docType)).append('\n')
             .append("status=").append(clean(d.status)).append('\n')
             .append("version=").append(d.version).append('\n')
             .append("owner=").append(clean(d.ownerToken)).append('\n')
             .append("uyari=").append(clean(d.taslakUyari)).append('\n');
            // A signer line reads token|signedVer|name|email|phone. loadAll reads these fields by
            // position, so the order must stay the same in both places.
            for (Signer s : d.signers)
                m.append("signer=").append(clean(s.token)).append('|').append(s.signedVer).append('|').append(clean(s.name))
                 .append('|').append(clean(s.email)).append('|').append(clean(s.phone)).append('\n');
            // Files.write replaces any earlier meta.txt completely.
            Files.write(dir.resolve("meta.txt"), m.toString().getBytes(StandardCharsets.UTF_8));
            // A null content or sign deletes the file, so a removed container does not come back
            // on reload.
            yazVeyaSil(dir.resolve("content.xml"), d.content);
            yazVeyaSil(dir.resolve("sign.sgn"), d.sign);
            // Each notes.txt line has nine '|' fields in the order loadAll expects. status is the
            // field inherited from Services.Note, and durum is the delivery state.
            StringBuilder nt = new StringBuilder();
            for (Note n : d.notes)
                nt.append(String.join("|", clean(n.at), clean(n.channel), clean(n.to), clean(n.subject), clean(n.link),
                    clean(n.status), clean(n.durum), clean(n.msgId), clean(n.sebep))).append('\n');
            // With no notes the file is deleted rather than left empty.
            yazVeyaSil(dir.resolve("notes.txt"), d.notes.isEmpty() ? null : nt.toString().getBytes(StandardCharsets.UTF_8));
            // Eski ekler geri gelmesin: dizin her kayıtta baştan yazılır
            Path ekDir = dir.resolve("ekler");
            // The walk is sorted in reverse, so files and subfolders come before their parent and
            // each folder is already empty when it is deleted.
            if (Files.exists(ekDir)) try (Stream<Path> s = Files.walk(ekDir)) {
                for (Path p : (Iterable<Path>) s.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(p);
            }
            for (Map.Entry<String, byte[]> e : d.ekler.entrySet()) {
                // Names are checked again before writing, so no entry can resolve outside the
                // ekler folder. Entries that fail the check are dropped without a message.
                if (ekAdiGuvenli(e.getKey()) == null) continue;
                Path f = ekDir.resolve(e.getKey());
                // Nested names such as a/b/c.xml need their parent folders created first.
                Files.createDirectories(f.getParent());
                Files.write(f, e.getValue());
            }
            return true;
        } catch (Exception e) {
            System.err.println("belge kaydedilemedi (" + d.id + "): " + e.getMessage());
            return false;
        }
    }

    static void yazVeyaSil(Path f, byte[] b) throws IOException {
        if (b == null) Files.deleteIfExists(f); else Files.write(f, b);
    }

    /** DATA altındaki belgeleri ve anahtar/wamid dizinlerini yeniden kurar; okunamayan klasör atlanır. */
    static void loadAll() {
        // On a first run without the folder, there is nothing to load.
        if (!Files.isDirectory(DATA)) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(DATA)) {
            for (Path dir : ds) {
                try {
                    Doc d = new Doc();
                    // The folder name becomes the document id.
                    d.id = dir.getFileName().toString();
                    // A missing meta.txt throws, and the whole folder is skipped by the catch
                    // below.
                    for (String ln : Files.readAllLines(dir.resolve("meta.txt"), StandardCharsets.UTF_8)) {
                        // The line is split at the first '=' only, so values may themselves
                        // contain '='.
                        int i = ln.indexOf('=');
                        if (i < 0) continue;
                        String k = ln.substring(0, i), v = ln.substring(i + 1);
                        if (k.equals("type")) d.docType = v;
                        else if (k.equals("status")) d.status = v;
                        else if (k.equals("version")) d.version = Integer.parseInt(v);
                        else if (k.equals("owner")) d.ownerToken = v;
                        else if (k.equals("uyari")) d.taslakUyari = v;
                        else if (k.equals("signer")) {
                            // The -1 limit keeps trailing empty fields, so "t|-1|Ad||" yields five
                            // fields with an empty email and phone. Fewer than five fields, or a
                            // non-numeric signedVer, throws and skips the document.
                            String[] f = v.split("\\|", -1);
                            Signer s = new Signer();
                            s.token = f[0]; s.signedVer = Integer.parseInt(f[1]); s.name = f[2]; s.email = f[3]; s.phone = f[4];
                            d.signers.add(s);
                        }
                    }
                    // content.xml is required, and its absence skips the document. sign.sgn,
                    // notes.txt and ekler are optional.
                    d.content = Files.readAllBytes(dir.resolve("content.xml"));
                    if (Files.exists(dir.resolve("sign.sgn"))) d.sign = Files.readAllBytes(dir.resolve("sign.sgn"));
                    if (Files.exists(dir.resolve("notes.txt")))
                        for (String ln : Files.readAllLines(dir.resolve("notes.txt"), StandardCharsets.UTF_8)) {
                            // A line with fewer than nine fields is ignored on its own, without
                            // dropping the document.
                            String[] f = ln.split("\\|", -1);
                            if (f.length < 9) continue;
                            Note n = new Note();
                            n.at = f[0]; n.channel = f[1]; n.to = f[2]; n.subject = f[3]; n.link = f[4];
                            n.status = f[5]; n.durum = f[6]; n.msgId = f[7]; n.sebep = f[8];
                            d.notes.add(n);
                        }
                    Path ekDir = dir.resolve("ekler");
                    // Only regular files are read, in sorted order. Keys are relative paths with
                    // '/' separators, so they match UDF entry names on any operating system.
                    if (Files.isDirectory(ekDir)) try (Stream<Path> s = Files.walk(ekDir)) {
                        for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator)
                            d.ekler.put(ekDir.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                    }
                    // The document is registered only after everything has loaded, so a folder
                    // that fails leaves no entry in any index.
                    DOCS.put(d.id, d);
                    // Empty tokens and message ids are never indexed.
                    if (!d.ownerToken.isEmpty()) TOKEN2DOC.put(d.ownerToken, d.id);
                    for (Signer s : d.signers) if (!s.token.isEmpty()) TOKEN2DOC.put(s.token, d.id);
                    for (Note n : d.notes) if (!n.msgId.isEmpty()) MSGID2DOC.put(n.msgId, d.id);
                } catch (Exception e) {
                    System.err.println("belge okunamadi, atlandi: " + dir + " (" + e + ")");
                }
            }
        } catch (IOException e) { System.err.println("depo okunamadi: " + e.getMessage()); }
    }

    // ---------- UDF ARŞİVİ ----------
    /** {content.xml, sign.sgn}; arşiv bozuksa ya da content.xml yoksa ikisi de null. */
    static byte[][] unzipUdf(byte[] udf) {
        // Adapter for callers that need only the content and the signature. It always returns a
        // two-element array.
        UdfPaket p = unzipUdfTum(udf);
        return p == null ? new byte[][]{null, null} : new byte[][]{p.content, p.sign};
    }

    /** Tüm girdiler: content.xml, sign.sgn ve güvenli adlı diğerleri (ekler). Bozuk arşivde null. */
    static UdfPaket unzipUdfTum(byte[] udf) {
        if (udf == null) return null;
        UdfPaket p = new UdfPaket();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(udf))) {
            // Each entry is read in full before its name is checked. If a name repeats, the later
            // entry replaces the earlier one. Folder entries end in '/' and are rejected by
            // ekAdiGuvenli.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                byte[] b = z.readAllBytes();
                if (e.getName().equals("content.xml")) p.content = b;
                else if (e.getName().equals("sign.sgn")) p.sign = b;
                else if (ekAdiGuvenli(e.getName()) != null) p.ekler.put(e.getName(), b);
            }
        } catch (Exception e) { return null; }
        // An archive without content.xml counts as broken, even when it unzipped without error.
        return p.content == null ? null : p;
    }

    /** Ek girdi adı güvenliyse adın kendisi, değilse null: boş, dizin, mutlak, sürücü harfli,
     *  ters bölülü, '..' içeren ya da 4 parçadan derin yollar reddedilir. */
    static String ekAdiGuvenli(String ad) {
        // For example, "/x", "C:x", "a\\b" and "dir/" are all rejected here.
        if (ad == null || ad.isEmpty() || ad.endsWith("/") || ad.startsWith("/") || ad.contains("\\")
                || ad.matches("[A-Za-z]:.*")) return null;
        // The -1 limit keeps empty segments, so "a//b" is caught by the isEmpty check below.
        String[] parca = ad.split("/", -1);
        // "a/b/c/d" has four parts and passes. "a/b/c/d/e" has five and is rejected.
        if (parca.length > 4) return null;
        for (String s : parca) if (s.isEmpty() || s.equals(".") || s.equals("..")) return null;
        return ad;
    }

    // ---------- WHATSAPP DAVET / TESLİM ----------
    static final Pattern ARB_NO = Pattern.compile("Arabuluculuk Numaras[ıi]\\s*:?\\s*(\\d+/\\d+)");
    /**
     * Both patterns accept ı or i and an optional colon, and capture digits/digits. For example,
     * "Dosya Numarası: 12/345" captures "12/345".
     */
    static final Pattern DOSYA_NO = Pattern.compile("Dosya Numaras[ıi]\\s*:?\\s*(\\d+/\\d+)");

    /** Arabuluculuk numarası; yoksa büro dosya numarası; o da yoksa boş. */
    static String arbNo(Doc d) {
        // The text comes from the content via Services.extractText. The first match wins.
        String t = d.content == null ? "" : Services.extractText(d.content);
        Matcher m = ARB_NO.matcher(t);
        if (m.find()) return m.group(1);
        m = DOSYA_NO.matcher(t);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Types missing from this map fall back to the "Belge" label in waDavetKonusu.
     */
    static final Map<String, String> TUR_ETIKETI = Map.of(
        "son-tutanak", "Arabuluculuk Son Tutanağı", "bilgilendirme", "Bilgilendirme Tutanağı",
        "toplanti", "Toplantı Tutanağı", "anlasma", "Anlaşma Belgesi", "ucret-sozlesme", "Ücret Sözleşmesi",
        "avukat-sozlesme", "Sözleşme", "dilekce", "Dilekçe");

    /** Davet konusu: "<no> sayılı Arabuluculuk <tür>"; numara yoksa ya da belge arabuluculuk
     *  belgesi değilse (dilekçe, sözleşme) "\"<tür>\" başlıklı belge için". */
    static String waDavetKonusu(String docType, String no) {
        String tur = docType == null ? "" : docType;
        String etiket = TUR_ETIKETI.getOrDefault(tur, "Belge");
        // The numbered form is used only when a number exists and docTitle of the type starts with
        // ARABULUCULUK. Without a number, "toplanti" gives "\"Toplantı Tutanağı\" başlıklı belge
        // için".
        if (no == null || no.isEmpty() || !Services.docTitle(tur).startsWith("ARABULUCULUK"))
            return "\"" + etiket + "\" başlıklı belge için";
        // The prefix is not repeated when the label already starts with Arabuluculuk. For example,
        // "son-tutanak" with "12/7" gives "12/7 sayılı Arabuluculuk Son Tutanağı".
        return no + " sayılı " + (etiket.startsWith("Arabuluculuk") ? etiket : "Arabuluculuk " + etiket);
    }

    static String waDurumEsle(String s) {
        // Lowercasing with the ROOT locale lets "READ" or "Read" map too. Unknown values map to
        // the empty string.
        switch (s == null ? "" : s.toLowerCase(java.util.Locale.ROOT)) {
            case "sent": return "SENT";
            case "delivered": return "DELIVERED";
            case "read": return "READ";
            case "failed": return "UNDELIVERED";
            default: return "";
        }
    }

    /** Durumun ilerleme sırası; geç gelen eski olay ileri durumu geriletmez. */
    static int waSira(String durum) {
        // DELIVERED and UNDELIVERED share rank 2, so neither replaces the other. A late DELIVERED
        // (2) arriving after READ (3) leaves READ in place.
        switch (durum == null ? "" : durum) {
            case "SENT": return 1;
            case "DELIVERED": case "UNDELIVERED": return 2;
            case "READ": return 3;
            default: return 0;
        }
    }

    /** X-Hub-Signature-256 = "sha256=" + gövdenin HMAC-SHA256'sı (hex); sabit zamanlı kıyas. */
    static boolean waImzaGecerli(byte[] govde, String baslik, String gizli) {
        // The header must start with "sha256=", and an empty secret is always rejected.
        if (govde == null || baslik == null || !baslik.startsWith("sha256=") || gizli == null || gizli.isEmpty()) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(gizli.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The hex string from GuncellemeImzala.hex is compared byte for byte with the header
            // value after "sha256=", so the letter case must match. MessageDigest.isEqual does not
            // stop at the first differing byte.
            return MessageDigest.isEqual(GuncellemeImzala.hex(mac.doFinal(govde)).getBytes(StandardCharsets.US_ASCII),
                baslik.substring(7).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) { return false; }
    }

    /** Teslim olaylarını (entry[].changes[].value.statuses[]) ilgili gönderim kaydına işler. */
    static void waDurumIsle(String json) {
        // Walks entry, then changes, then value.statuses. Each status event is handled on its own.
        for (Object e : Services.arr(Services.obj(Services.parseJson(json)).get("entry")))
            for (Object c : Services.arr(Services.obj(e).get("changes")))
                for (Object o : Services.arr(Services.obj(Services.obj(c).get("value")).get("statuses"))) {
                    Map<String, Object> st = Services.obj(o);
                    String wamid = Services.str(st.get("id"));
                    String id = MSGID2DOC.get(wamid);
                    Doc d = id == null ? null : DOCS.get(id);
                    // Events for message ids this server never recorded are skipped.
                    if (d == null) continue;                              // bilinmeyen wamid
                    String durum = waDurumEsle(Services.str(st.get("status")));
                    for (Note n : d.notes) {
                        if (!wamid.equals(n.msgId)) continue;
                        // The state only moves forward. An unrecognised status maps to "" with
                        // rank 0 and changes nothing.
                        if (waSira(durum) > waSira(n.durum)) n.durum = durum;
                        // The reason is written for every failed event, whatever the rank
                        // comparison decided about durum.
                        if (durum.equals("UNDELIVERED")) {
                            List<Object> hatalar = Services.arr(st.get("errors"));
                            Map<String, Object> h = Services.obj(hatalar.isEmpty() ? null : hatalar.get(0));
                            // The error title is preferred, then the message. If both are empty, a
                            // fixed default text is used.
                            String sebep = Services.str(h.containsKey("title") ? h.get("title") : h.get("message"));
                            n.sebep = sebep.isEmpty() ? "teslim edilemedi" : sebep;
                        }
                    }
                    // The document is saved once per status event for a known document, even when
                    // nothing changed.
                    save(d);
                }
    }

    // ---------- IMZA KABI (sign.sgn: content.xml uzerinde ayrik CMS) ----------

    /** Bir imzanin kimligi: veren + seri no + imza degerinin SHA-256'si.
     *  Ayni kartla atilan iki imza da imza degerinden ayrilir. */
    static String imzaKimligi(SignerInformation si) {
        SignerId id = si.getSID();
        String seri = id.getSerialNumber() == null ? "" : id.getSerialNumber().toString(16);
        // Issuer DN, the serial in hex and the SHA-256 hex of the signature value, joined by '#'.
        // Two signatures made with the same certificate differ only in the last part.
        return id.getIssuer() + "#" + seri + "#" + sha256Hex(si.getSignature());
    }

    static String sha256Hex(byte[] veri) {
        // Java requires every platform to support SHA-256, so the checked exception is only
        // wrapped as unchecked.
        try { return GuncellemeImzala.hex(MessageDigest.getInstance("SHA-256").digest(veri)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Imza kabini icerikle acar; null, bos ya da kap olmayan baytta null. */
    static CMSSignedData imzaKabiAc(byte[] content, byte[] sign) {
        if (sign == null || sign.length == 0) return null;
        try {
            // The container is detached: sign holds only the signatures, and content supplies the
            // signed bytes.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), sign);
            // Bozuk SignerInfo'lar burada patlar; sonuc onbellekte kalir.
            cms.getSignerInfos();
            return cms;
        } catch (Exception e) { return null; }
    }

    /** Kaptaki imzalarin kimlikleri; imza yoksa ya da kap bozuksa bos kume. */
    static Set<String> mevcutKimlikler(byte[] content, byte[] sign) {
        Set<String> kimlikler = new LinkedHashSet<>();
        CMSSignedData cms = imzaKabiAc(content, sign);
        // The LinkedHashSet keeps container order and drops identical identities.
        if (cms != null) for (SignerInformation si : cms.getSignerInfos().getSigners()) kimlikler.add(imzaKimligi(si));
        return kimlikler;
    }

    /** Her imza bu icerik uzerinde kendi sertifikasiyla tutarsa kimlikleri; biri bile tutmazsa,
     *  icerik degistiyse, kap bozuksa ya da hic imza yoksa null. */
    static Set<String> imzalariDogrula(byte[] content, byte[] sign) {
        CMSSignedData cms = imzaKabiAc(content, sign);
        if (cms == null || cms.getSignerInfos().size() == 0) return null;
        Set<String> kimlikler = new LinkedHashSet<>();
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            // A single failing signature rejects the whole set.
            if (!imzaGecerli(cms, si)) return null;
            kimlikler.add(imzaKimligi(si));
        }
        return kimlikler;
    }

    /** Belgenin imza kabindaki imza sayisi; imzasiz ya da bozuk kapta 0. */
    static int imzaKabinda(Doc d) {
        CMSSignedData cms = d == null ? null : imzaKabiAc(d.content, d.sign);
        return cms == null ? 0 : cms.getSignerInfos().size();
    }

    /** Imzanin adini verdigi sertifika (kabin icinden); yoksa null. */
    static X509CertificateHolder imzaSertifikasi(CMSSignedData cms, SignerInformation si) {
        // Returns the first certificate in the container that matches the SignerId's issuer and
        // serial, or its key id.
        for (Object s : cms.getCertificates().getMatches(si.getSID())) return (X509CertificateHolder) s;
        return null;
    }

    /** Yalniz kriptografik denetim: ozet ve imza, sertifikanin acik anahtariyla.
     *  (Anahtarla kurulur: sertifikayla kurulunca BC imza zamanini da denetler, o [8]'de ayri.) */
    static boolean imzaGecerli(CMSSignedData cms, SignerInformation si) {
        try {
            X509CertificateHolder s = imzaSertifikasi(cms, si);
            // The verifier is built from the public key, so only the digest and the signature
            // value are checked here. The certificate's validity period is reported separately, in
            // field [8].
            return s != null && si.verify(new JcaSimpleSignerInfoVerifierBuilder()
                    .build(new JcaX509CertificateConverter().getCertificate(s).getPublicKey()));
        } catch (Exception e) { return false; }
    }

    /** Imza basina: [0] imzaci (CN), [1] veren ESHS, [2] seri no, [3] imza zamani,
     *  [4] gecerlilik basi, [5] gecerlilik sonu, [6] gecerli, [7] NES, [8] imza zamani sertifika suresinde.
     *  Kap bozuksa bos liste. Zamanlar ISO-8601 (UTC). */
    static List<String[]> verifySigners(byte[] content, byte[] sign) {
        List<String[]> liste = new ArrayList<>();
        CMSSignedData cms = imzaKabiAc(content, sign);
        if (cms == null) return liste;
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            X509CertificateHolder s = imzaSertifikasi(cms, si);
            Date zaman = imzaZamani(si);
            String tarih = zaman == null ? "" : zaman.toInstant().toString();
            if (s == null) {
                // Sertifikasi kapta olmayan imza: dogrulanamaz.
                liste.add(new String[] { "", String.valueOf(si.getSID().getIssuer()), String.valueOf(si.getSID().getSerialNumber()),
                        tarih, "", "", "false", "false", "false" });
                continue;
            }
            // The array order must match how apiDogrula reads it. Positions 0–5 are strings, and
            // 6–8 are "true" or "false".
            liste.add(new String[] { adOku(s.getSubject()), adOku(s.getIssuer()), s.getSerialNumber().toString(), tarih,
                    s.getNotBefore().toInstant().toString(), s.getNotAfter().toInstant().toString(),
                    String.valueOf(imzaGecerli(cms, si)), String.valueOf(nesMi(s)),
                    String.valueOf(zaman != null && s.isValidOn(zaman)) });
        }
        return liste;
    }

    /** Imzali signingTime niteligi; yoksa null. */
    static Date imzaZamani(SignerInformation si) {
        try {
            // Only a signed signingTime attribute counts. Any parse error is treated the same as a
            // missing time.
            Attribute a = si.getSignedAttributes() == null ? null : si.getSignedAttributes().get(CMSAttributes.signingTime);
            return a == null ? null : Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate();
        } catch (Exception e) { return null; }
    }

    /** Adin CN'i; CN yoksa tam DN. */
    static String adOku(X500Name ad) {
        // Only the first CN is used when several are present.
        RDN[] cn = ad.getRDNs(BCStyle.CN);
        return cn.length > 0 ? cn[0].getFirst().getValue().toString() : ad.toString();
    }

    /** NES (nitelikli sertifika): QCStatements'ta ETSI QcCompliance (0.4.0.1862.1.1) ya da BTK NES
     *  ibaresi, veya sertifika ilkelerinde ETSI nitelikli ilke (0.4.0.194112.1.0-3, 0.4.0.1456.1.1-2). */
    static boolean nesMi(X509CertificateHolder s) {
        List<String> oidler = new ArrayList<>();
        try {
            // OIDs from QCStatements and from the certificate policies go into one list. Any parse
            // error makes the certificate count as not qualified.
            Extension qc = s.getExtension(Extension.qCStatements);
            if (qc != null)
                for (ASN1Encodable e : ASN1Sequence.getInstance(qc.getParsedValue())) oidler.add(QCStatement.getInstance(e).getStatementId().getId());
            CertificatePolicies ilkeler = CertificatePolicies.fromExtensions(s.getExtensions());
            if (ilkeler != null)
                for (PolicyInformation p : ilkeler.getPolicyInformation()) oidler.add(p.getPolicyIdentifier().getId());
        } catch (Exception e) { return false; }
        // One matching OID from the fixed list, or from the 194112.1.x policy range, is enough.
        for (String o : oidler)
            if (o.equals("0.4.0.1862.1.1") || o.equals("2.16.792.1.61.0.1.5070.1.1") || o.matches("0\\.4\\.0\\.194112\\.1\\.[0-3]")
                    || o.equals("0.4.0.1456.1.1") || o.equals("0.4.0.1456.1.2")) return true;
        return false;
    }

    // ---------- BAĞIMSIZ DOĞRULAMA (POST /api/dogrula) ----------

    /** Bagimsiz dogrulama: {"udf":"<base64>"} -> imzasiz bayragi, arsivin SHA-256'si, imza listesi.
     *  Bozuk base64 ya da arsiv: 400 udf-bozuk. Kapta okunur imza yoksa imzasiz:true. */
    static void apiDogrula(HttpExchange ex) throws IOException {
        byte[] udf = null;
        try {
            String b64 = Services.str(Services.obj(Services.parseJson(govde(ex))).get("udf"));
            // All whitespace is removed first, so base64 wrapped over several lines is accepted.
            udf = Base64.getDecoder().decode(b64.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) { /* bozuk base64 */ }
        // An empty decode is treated as broken, just like invalid base64.
        byte[][] parca = udf == null || udf.length == 0 ? null : unzipUdf(udf);
        // A null parca[0] means the archive had no content.xml or could not be read.
        if (parca == null || parca[0] == null) { yanit(ex, 400, hata("udf-bozuk")); return; }
        List<String[]> imzalar = verifySigners(parca[0], parca[1]);
        // imzasiz is true when verifySigners returns no entries, meaning sign.sgn is missing,
        // empty or unreadable. Signatures that fail the check are still listed. The hash covers
        // the whole uploaded archive, not only content.xml.
        StringBuilder sb = new StringBuilder("{\"imzasiz\":").append(imzalar.isEmpty())
                .append(",\"sha256\":\"").append(sha256Hex(udf)).append("\",\"imzalar\":[");
        // These six names map to array positions 0–5. Positions 6–8 go out as bare JSON booleans,
        // because verifySigners stores them as "true" or "false".
        String[] adlar = { "imzaci", "veren", "seri", "imzaZamani", "gecerlilikBas", "gecerlilikSon" };
        for (int i = 0; i < imzalar.size(); i++) {
            String[] s = imzalar.get(i);
            sb.append(i == 0 ? "{" : ",{");
            // Every named field ends with a comma, because the boolean fields always follow.
            for (int k = 0; k < adlar.length; k++) sb.append('"').append(adlar[k]).append("\":\"").append(esc(s[k])).append("\",");
            sb.append("\"valid\":").append(s[6]).append(",\"nes\":").append(s[7]).append(",\"zamanUygun\":").append(s[8]).append('}');
        }
        yanit(ex, 200, sb.append("]}").toString());
    }
}
