import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Regresyon testleri. Turkce karakterler ASCII kacis ile yazilir.
 * Each static method checks one behaviour through the dogru and esit helpers, so one failed check
 * does not stop the remaining checks.
 * Raw List and Set are used throughout, hence the suppression.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Tests {

    static int pass = 0, fail = 0;

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        System.out.println("=== REGRESYON TESTLERI ===\n");

        testUdfRoundTrip();
        testUdfYapisi();
        testCdataRoundTrip();
        testOffsetButunlugu();
        testIletisimCikarimi();
        testJson();
        testJsonKacisi();
        testTurkceRoundTrip();
        testTaslakUretimi();
        testKullaniciSablonu();
        testJsonBozukGirdi();
        testUnicodeBosluk();
        testBelgeKimligiEntropi();
        testMetaEnjeksiyonu();
        testEkGirdiKorumasi();
        testYamaBicimKorumasi();
        testModelYedekleme();
        testBicimVerme();
        testTarafNumaralari();
        testLlmYenidenDeneme();
        testCikarimModeli();
        testTaslakUyarisi();
        testAracSurumu();
        testLocalAgentDurum();
        testArsivAktar();
        testGuncellemeImzala();
        testWhatsappWebhook();
        testKurumRehberi();
        testBozukUdfReddi();
        testDavetKonusu();
        testImzaKabinda();
        testDogrulaUcu();
        testPocSignKart();
        testDavetVeTeslim();
        testTarafCikarimUcu();
        testSunucuYenidenBaslatma();
        testEpostaGonderimi();
        testSmsGonderimi();
        testWhatsappGonderimi();
        testBildirimKaydi();
        testOrnekKutuphanesi();

        // Imzali referans UDF varsa imza dogrulama + yama testlerini de kos
        Path ref = Paths.get(args.length > 0 ? args[0]
                : "C:/Users/kullanici/Downloads/son.derya tuna-kemal sezer.SON TUTANAK. ANLA\u015eMAMA.udf");
        if (Files.exists(ref)) {
            testImzaDogrulama(ref);
            testCmsButunlugu(ref);
            testYamaGercekBelge(ref);
        } else {
            System.out.println("ATLANDI: referans imzali UDF yok -> " + ref);
        }
        // Cift imzali referans UDF varsa ayni kart testini de kos
        Path ref2 = Paths.get(args.length > 1 ? args[1] : "C:/Users/kullanici/Downloads/imzaly-referans-ciftimza.udf");
        if (Files.exists(ref2)) {
            testAyniKartCiftImza(ref2);
        } else {
            System.out.println("ATLANDI: cift imzali referans UDF yok -> " + ref2);
        }

        System.out.println("\n=== SONUC: " + pass + " basarili, " + fail + " basarisiz ===");
        System.exit(fail == 0 ? 0 : 1);
    }

    // --- YARDIMCILAR ---

    /** Kosul dogruysa basarili sayar; her denetim tek satir yazar. */
    static void dogru(String ad, boolean kosul) {
        if (kosul) { pass++; System.out.println("  OK   " + ad); }
        else { fail++; System.out.println("  HATA " + ad); }
    }

    /** Beklenen ve gelen degeri karsilastirir; hatada ikisini de yazar. */
    static void esit(String ad, String beklenen, String gelen) {
        boolean ayni = beklenen == null ? gelen == null : beklenen.equals(gelen);
        dogru(ad, ayni);
        if (!ayni) System.out.println("       beklenen: <" + kisalt(beklenen) + ">\n       gelen   : <" + kisalt(gelen) + ">");
    }

    /** Metnin kisa, tek satirlik hali (satir sonu ve sekme gorunur kacisla). */
    static String kisalt(String s) {
        if (s == null) return "null";
        String t = s.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
        return t.length() > 120 ? t.substring(0, 117) + "..." : t;
    }

    // --- TESTLER ---

    static void testUdfRoundTrip() {
        String taslak = "ARABULUCULUK SON TUTANA\u011eI\n\nTaraf 1: Derya Tuna\nTaraf 2: Kemal Sezer\nSonu\u00e7: ANLA\u015eMA SA\u011eLANMAMI\u015eTIR.\n\tSekmeli sat\u0131r";
        byte[] bytes = Services.buildUdfContent(taslak);
        String geri = Services.extractText(bytes);
        esit("UDF round-trip (metin korunuyor)", taslak, geri);
        dogru("UDF gecerli XML basligi", new String(bytes, StandardCharsets.UTF_8).startsWith("<?xml"));
        dogru("Turkce karakterler korunuyor", geri.contains("SA\u011eLANMAMI\u015eTIR") && geri.contains("\u011eI"));
    }

    static void testUdfYapisi() {
        byte[] bytes = Services.buildUdfContent("Sat\u0131r 1\nSat\u0131r 2\nSat\u0131r 3");
        String xml = new String(bytes, StandardCharsets.UTF_8);
        dogru("template format_id var", xml.contains("<template format_id=\"1.8\""));
        dogru("CDATA havuzu var", xml.contains("<![CDATA["));
        dogru("elements bolumu var", xml.contains("<elements"));
        dogru("paragraph+startOffset var", xml.contains("<paragraph") && xml.contains("startOffset="));
        // Satir sayisi = paragraf sayisi
        esit("paragraf sayisi (3 satir)", "3", String.valueOf(xml.split("<paragraph").length - 1));
        // Son offset + length = metin uzunlugu
        String metin = Services.extractText(bytes);
        int idx = xml.lastIndexOf("startOffset=\"");
        int bas = Integer.parseInt(xml.substring(idx + 13, xml.indexOf('"', idx + 13)));
        int uz = Integer.parseInt(xml.substring(xml.indexOf("length=\"", idx) + 8,
                xml.indexOf('"', xml.indexOf("length=\"", idx) + 8)));
        esit("son offset+length = metin uzunlugu", String.valueOf(metin.length()), String.valueOf(bas + uz));

        // Biçimlendirme: başlık ortalı, gövde iki yana yaslı üretilmeli; run'lar
        // havuz sınırları içinde kalmalı.
        byte[] bf = Services.buildUdfContent("ARABULUCULUK SON TUTANA\u011eI\n\nArabulucu : Melek Ozan\n"
                + "Bu bir uzun g\u00f6vde paragraf\u0131d\u0131r ve iki yana yaslanmas\u0131 beklenir; "
                + "yeterince uzun olmas\u0131 i\u00e7in birka\u00e7 c\u00fcmle daha eklenmi\u015ftir, b\u00f6ylece y\u00fcz on karakteri a\u015far.");
        String bxml = new String(bf, StandardCharsets.UTF_8);
        dogru("baslik ortali (Alignment=1)", bxml.contains("Alignment=\"1\""));
        dogru("baslik kalin", bxml.contains("bold=\"true\""));
        dogru("g\u00f6vde iki yana yasli (Alignment=3)", bxml.contains("Alignment=\"3\""));
        dogru("etiket ayri run olarak kalin",
                bxml.split("bold=\"true\"").length - 1 >= 2);
        String btext = Services.extractText(bf);
        Matcher m = Pattern
                .compile("startOffset=\"(\\d+)\" length=\"(\\d+)\"").matcher(bxml);
        boolean sinirIci = true; int rn = 0;
        while (m.find()) {
            rn++;
            int o = Integer.parseInt(m.group(1)), l = Integer.parseInt(m.group(2));
            if (o < 0 || l < 0 || o + l > btext.length()) sinirIci = false;
        }
        dogru("tum run offsetleri havuz sinirlari icinde (" + rn + " run)", sinirIci && rn > 0);
    }

    static void testCdataRoundTrip() {
        // ']]>' ardisik karakter CDATA'da yasak — kacis otomatik yapilmali
        String metin = "A]]>B\nC";
        byte[] bytes = Services.buildUdfContent(metin);
        String xml = new String(bytes, StandardCharsets.UTF_8);
        String geri = Services.extractText(bytes);
        esit("']]>' round-trip birebir", metin, geri);
        dogru("']]>' CDATA bolunerek kacirildi", xml.contains("]]]]><![CDATA[>"));
        // Kacis zinciri metin uzasmasina yol acmamali (karakter eklenmez)
        esit("havuz uzunlugu degismedi (karakter eklenmemis)", String.valueOf(metin.length()), String.valueOf(geri.length()));
        // Son offset+length invariantı
        List<int[]> r = runlar(xml);
        int[] son = r.get(r.size() - 1);
        esit("son run offset+length = havuz uzunlugu", String.valueOf(geri.length()), String.valueOf(son[0] + son[1]));
    }

    static void testOffsetButunlugu() {
        // Run'lar bitisik, ortusmesiz ve [0, havuz] icinde olmali — ozellikle ']]>'
        // kacislarinin birikerek offsetleri kaydirmamasi sarti
        String[] ornekler = {
            "A]]>B\nC",
            "BA\u015eLIK]]>SONU\n\nArabulucu : Melek Ozan\nBu g\u00f6vde paragraf\u0131nda da ]]> dizilimi ge\u00e7iyor; offsetlerin kaymamas\u0131 gerekir."
        };
        for (String metin : ornekler) {
            byte[] bytes = Services.buildUdfContent(metin);
            String havuz = Services.extractText(bytes);
            List<int[]> r = runlar(new String(bytes, StandardCharsets.UTF_8));
            boolean bitisik = !r.isEmpty();
            int beklenen = 0;
            for (int[] k : r) {
                if (k[0] != beklenen || k[1] < 0 || k[0] + k[1] > havuz.length()) bitisik = false;
                beklenen = k[0] + k[1];
            }
            dogru("run'lar bitisik ve havuz icinde (" + r.size() + " run): " + kisalt(metin), bitisik);
            esit("run'lar havuzun tamamini kapliyor: " + kisalt(metin),
                    String.valueOf(havuz.length()), String.valueOf(beklenen));
        }
    }

    static void testIletisimCikarimi() {
        Map<String, List<String>> r = Services.extractContacts(
                "Vekili: Av. Bora Eren, bora@posta.example, 0555 000 11 22\nTaraf: derya.tuna@ornek.example tel: +90 555 000 33 44");
        dogru("e-posta 1 bulundu", r.get("emails").contains("bora@posta.example"));
        dogru("e-posta 2 bulundu", r.get("emails").contains("derya.tuna@ornek.example"));
        dogru("telefon bulundu (bosluklu)", r.get("phones").stream().anyMatch(p -> p.endsWith("0001122")));
        dogru("telefon bulundu (+90)", r.get("phones").stream().anyMatch(p -> p.endsWith("5550003344")));
        // uydurma olmamali: metinde olmayan deger gelmemeli
        esit("uydurma e-posta yok", "2", String.valueOf(r.get("emails").size()));
    }

    static void testJson() {
        Map<String, Object> obj = Services.obj(Services.parseJson(
                "{\"a\":\"x\",\"n\":3,\"b\":true,\"arr\":[{\"k\":\"v\"},{\"k\":\"w\"}],\"esc\":\"a\\\"b\\nc\"}"));
        esit("json string", "x", Services.str(obj.get("a")));
        esit("json bool", "true", Services.str(obj.get("b")));
        esit("json dizi uzunlugu", "2", String.valueOf(Services.arr(obj.get("arr")).size()));
        esit("json ic obje", "w", Services.str(Services.obj(Services.arr(obj.get("arr")).get(1)).get("k")));
        dogru("json kacis karakterleri", Services.str(obj.get("esc")).equals("a\"b\nc"));
    }

    static void testJsonKacisi() {
        // Ham TAB iceren metin JSON govdesine kacirilarak girmeli ve birebir geri okunmali
        String ad = "MELEK OZAN\tS\u0130C\u0130L NO:10001";
        String govde = "{\"name\":\"" + Orchestrator.esc(ad) + "\"}";
        dogru("ham TAB'li ad -> gecerli JSON", gecerliJson(govde));
        dogru("TAB \\t olarak kacirildi", govde.contains("\\t"));
        esit("TAB'li ad birebir geri okunuyor", ad,
                Services.str(Services.obj(Services.parseJson(govde)).get("name")));
        // jstr ile ayni sonuc
        esit("esc() ile jstr() ayni sonucu veriyor", Services.jstr(ad), "\"" + Orchestrator.esc(ad) + "\"");
        // Diger kontrol karakterleri (U+0000-U+001F) de kacirilmali
        String kontrol = "Ad\u0001Soyad";
        String j2 = "{\"name\":\"" + Orchestrator.esc(kontrol) + "\"}";
        dogru("U+0001 iceren metin -> gecerli JSON", gecerliJson(j2));
        dogru("kontrol karakteri \\u0001 olarak kacirildi", j2.contains("\\u0001"));
        esit("U+0001 iceren metin birebir geri okunuyor", kontrol,
                Services.str(Services.obj(Services.parseJson(j2)).get("name")));
    }

    // Turkce karakterler UDF ve JSON yuvarlamasinda birebir korunmali.
    static void testTurkceRoundTrip() {
        String t = "\u0130\u011e\u00dc\u015e\u00d6\u00c7 \u0131\u011f\u00fc\u015f\u00f6\u00e7"; // İĞÜŞÖÇ ığüşöç
        byte[] b = Services.buildUdfContent(t);
        esit("Turkce UDF round-trip birebir", t, Services.extractText(b));
        dogru("UTF-8 baytlarinda bozulma yok", new String(b, StandardCharsets.UTF_8).contains(t));
        esit("Turkce JSON'da birebir", t,
                Services.str(Services.obj(Services.parseJson("{\"name\":\"" + Orchestrator.esc(t) + "\"}")).get("name")));
    }

    static void testTaslakUretimi() {
        // Olmayan config dosyasiyla her turde taslak uretmeli ve girdiyi icermeli
        Services.Config cfg = new Services.Config(Paths.get("yok-boyle-bir-dosya.properties"));
        String girdi = "Test girdisi";
        for (String turu : new String[]{"son-tutanak", "bilgilendirme", "toplanti", "anlasma", "avukat-sozlesme"}) {
            String metin = Services.extractText(Services.generateDraft(cfg, turu, girdi));
            dogru("taslak uretildi: " + turu, metin.length() > 30);
            dogru("taslak girdiyi iceriyor: " + turu, metin.contains(girdi));
        }
    }

    // Kullanicinin yukledigi UDF taslagin tabani olarak kullanilmali.
    static void testKullaniciSablonu() {
        Services.Config cfg = new Services.Config(Paths.get("yok-boyle-bir-dosya.properties"));
        byte[] udf = Services.buildUdfContent("BENIM KENDI KALIBIM\n\nBuro Adi   : Ornek Hukuk Burosu\nDosya No   : 2026/1\n\nSONUC : Taraflar anlasmistir.");
        String metin = Services.extractText(Services.generateDraft(cfg, "son-tutanak", "Test girdisi", null, udf));
        dogru("kendi sablonu taban alindi", metin.contains("BENIM KENDI KALIBIM"));
        dogru("kendi sablonunda girdi de var", metin.contains("Test girdisi"));
        // Sablonsuz uretim bozulmamali (mevcut yol)
        String eski = Services.extractText(Services.generateDraft(cfg, "son-tutanak", "Test girdisi"));
        dogru("sablonsuz uretim bozulmadi", eski.length() > 30 && !eski.contains("BENIM KENDI KALIBIM"));
        // Bozuk/yanlis dosyada cokme olmamali, taslak yine de uretilmeli
        byte[] bozuk = Services.generateDraft(cfg, "son-tutanak", "Test girdisi", null, new byte[]{1,2,3});
        dogru("bozuk sablonda cokme yok", bozuk != null && Services.extractText(bozuk).length() > 30);
        // Bos sablon -> varsayilan akisa dusmeli
        byte[] bos = Services.generateDraft(cfg, "son-tutanak", "Test girdisi", null, new byte[0]);
        dogru("bos sablon varsayilana duser", bos != null && Services.extractText(bos).length() > 30);
    }



    static void testTarafNumaralari() {
        esit("etiket -> VERGI", "VERGI", String.valueOf(Services.numaraTuru("Vergi Numarası")));
        // The label contains "Kimlik", so the VERGI check must win over the TC check.
        esit("'Vergi Kimlik No' KIMLIK icerse de VERGI", "VERGI", String.valueOf(Services.numaraTuru("Vergi Kimlik No")));
        esit("etiket -> MERSIS", "MERSIS", String.valueOf(Services.numaraTuru("Mersis Numarası")));
        esit("etiket -> DETSIS", "DETSIS", String.valueOf(Services.numaraTuru("DETSİS Numarası")));
        esit("etiket -> TC", "TC", String.valueOf(Services.numaraTuru("T.C. Kimlik Numarası")));
        esit("'Arabulucu Sicil Numarası' numara satiri DEGIL", "null",
                String.valueOf(Services.numaraTuru("Arabulucu Sicil Numarası")));
        esit("'Büro Dosya Numarası' numara satiri DEGIL", "null",
                String.valueOf(Services.numaraTuru("Büro Dosya Numarası")));

        for (String firma : new String[]{"DELTA MOTOR SERVİS VE TİCARET A.Ş", "ABC Lojistik Ltd. Şti.",
                "X ANONİM ŞİRKETİ", "Kütahya Belediyesi", "Çevre ve Şehircilik Bakanlığı",
                "S.S. Yapı Kooperatifi"}) {
            dogru("tuzel kisi taninir: " + firma, Services.tuzelKisiMi(firma));
        }
        for (String kisi : new String[]{"ALİ VELİ", "Deniz Yıldız", "Mehmet Ali Kaya", "Av. Selin Aydın"}) {
            dogru("gercek kisi tuzel SAYILMAZ: " + kisi, !Services.tuzelKisiMi(kisi));
        }

        // "Başladığı" contains the letters "adı", so a plain substring match on the name label
        // would wrongly accept this line.
        esit("'Başladığı Tarih' ad satiri degil", "null",
                String.valueOf(Services.adSatiri("Arabuluculuk Sürecinin Başladığı Tarih\t: 14.04.2026")));
        esit("'Vekili' ad satiri degil (tarafin kendisi degil)", "null",
                String.valueOf(Services.adSatiri("Vekili\t\t: Av. Kemal Uçar")));
        esit("'Adı ve Soyadı/Ünvanı' ad satiri", "DELTA MOTOR A.Ş",
                String.valueOf(Services.adSatiri("Adı ve Soyadı/Ünvanı\t: DELTA MOTOR A.Ş")));

        // The second argument is the index just after the colon in each sample: 10, 9 and 4.
        // Dashes inside the number are dropped, so 0-1234-5678-9012345 reads as 16 digits.
        esit("ayiricili mersis okunur", "0123456789012345",
                Services.numaraOku("Mersis No: 0-1234-5678-9012345", 10));
        // Reading must stop at the space, so the trailing date's digits are not appended.
        esit("numaradan sonraki tarihe tasmaz", "1234567890",
                Services.numaraOku("Vergi No: 1234567890 12.05.2026", 9));
        esit("kisa sayi numara sayilmaz", "", Services.numaraOku("Kat: 6", 4));

        // In Taraf 2 a company carries a 10-digit number under a T.C. label. The mediator block
        // also has a T.C. line, which must stay as is.
        String belge = String.join("\n",
                "HUKUK UYUŞMAZLIKLARINDA DAVA ŞARTI ARABULUCULUK",
                "ANLAŞMAMA SON TUTANAĞI", "", "Arabulucunun\t",
                "Adı ve Soyadı\t\t:  Deniz Yıldız ",
                "T.C. Kimlik Numarası\t:  12345678910",
                "Arabulucu Sicil Numarası\t:  98765", "",
                "Taraf 1  (Başvurucu)\t", "Adı ve Soyadı\t\t: MEHMET DEMİR",
                "T.C. Kimlik Numarası\t: 01234567891 ", "Adresi\t\t: Servi Mah. No:1/1 Kütahya ",
                "Vekili\t\t: Av. Selin Aydın", "",
                "Taraf 2 (Diğer Taraf ) \t", "Adı ve Soyadı/Ünvanı\t: DELTA MOTOR SERVİS VE TİCARET A.Ş",
                "Adres\t\t: İçerenköy Mah. Ataşehir/İST. ", "T.C. Kimlik Numarası\t: 1234023525 ",
                "Vekili\t\t: Av. Kemal Uçar ", "", "İMZALAR");
        String tarafBilgi = String.join("\n", "Başvurucu", "Adı Soyadı: MEHMET DEMİR",
                "T.C. Kimlik No: 01234567891", "", "İşveren",
                "Ünvanı: DELTA MOTOR SERVİS VE TİCARET ANONİM ŞİRKETİ",
                "Vergi Numarası: 9876543210", "Mersis Numarası: 0987654321098765",
                "Detsis Numarası: 12345678");
        String sonuc = Services.kimlikNumaralariniKoru(belge, tarafBilgi);
        // The -1 limit keeps trailing empty lines, so line counts compare exactly.
        String[] satirlar = sonuc.split("\n", -1);

        // Neither the old value nor the input's Vergi value may remain under a T.C. label.
        dogru("tuzel kisi blogunda 'T.C. Kimlik' KALMADI",
                !sonuc.contains("T.C. Kimlik Numarası\t: 1234023525")
                        && !sonuc.contains("T.C. Kimlik Numarası\t: 9876543210"));
        dogru("tuzel kisiye VERGI NUMARASI yazildi (girdideki deger)",
                sonuc.contains("Vergi Numarası\t: 9876543210"));
        dogru("MERSIS aktarildi", sonuc.contains("Mersis Numarası\t: 0987654321098765"));
        dogru("DETSIS aktarildi (sablonda boyle bir satir YOKTU)",
                sonuc.contains("Detsis Numarası\t: 12345678"));
        dogru("gercek kisi tarafta T.C. Kimlik DURUYOR",
                sonuc.contains("T.C. Kimlik Numarası\t: 01234567891"));
        dogru("arabulucunun T.C. Kimlik'ine dokunulmadi",
                sonuc.contains("T.C. Kimlik Numarası\t:  12345678910"));
        // The Vergi line must come after the company title, not inside Taraf 1.
        dogru("vergi/mersis/detsis gercek kisi bloguna SIZMADI",
                sonuc.indexOf("Vergi Numarası") > sonuc.indexOf("DELTA MOTOR SERVİS"));

        int vergiSatir = -1;
        int mersisSatir = -1;
        int detsisSatir = -1;
        int unvanSatir = -1;
        int vekilSatir = -1;
        for (int k = 0; k < satirlar.length; k++) {
            if (satirlar[k].startsWith("Adı ve Soyadı/Ünvanı")) {
                unvanSatir = k;
            }
            if (satirlar[k].startsWith("Vergi Numarası")) {
                vergiSatir = k;
            }
            if (satirlar[k].startsWith("Mersis Numarası")) {
                mersisSatir = k;
            }
            if (satirlar[k].startsWith("Detsis Numarası")) {
                detsisSatir = k;
            }
            // The representative line marks the end of the Taraf 2 block.
            if (satirlar[k].startsWith("Vekili\t\t: Av. Kemal")) {
                vekilSatir = k;
            }
        }
        dogru("numaralar ALT ALTA (vergi, mersis, detsis ardisik)",
                vergiSatir > 0 && mersisSatir == vergiSatir + 1 && detsisSatir == mersisSatir + 1);
        dogru("numaralar tuzel kisi blogunun icinde (unvan < numaralar < vekil)",
                unvanSatir > 0 && vekilSatir > detsisSatir && vergiSatir > unvanSatir);
        // The T.C. line turns into the Vergi line, and Mersis and Detsis are added, so there are
        // two more lines.
        esit("satir sayisi 2 artti (mersis+detsis eklendi, T.C. satiri vergiye donustu)",
                String.valueOf(belge.split("\n", -1).length + 2), String.valueOf(satirlar.length));

        // A second run must be a no-op, or repeated saves would add duplicate lines.
        esit("ikinci gecis belgeyi degistirmiyor", sonuc,
                Services.kimlikNumaralariniKoru(sonuc, tarafBilgi));

        String dogruBelge = belge.replace("T.C. Kimlik Numarası\t: 1234023525 ",
                "Vergi Numarası\t: 9876543210\nMersis Numarası\t: 0987654321098765\n"
                        + "Detsis Numarası\t: 12345678");
        esit("dogru belge korunuyor", dogruBelge, Services.kimlikNumaralariniKoru(dogruBelge, tarafBilgi));
        // With no input, only the label changes. The value, 1234023525 and its trailing space, is
        // kept.
        String bosGirdi = Services.kimlikNumaralariniKoru(belge, "");
        esit("girdisiz belgede TEK degisiklik: tuzel kisinin etiketi",
                belge.replace("T.C. Kimlik Numarası\t: 1234023525 ", "Vergi Numarası\t: 1234023525 "),
                bosGirdi);
        esit("null girdi COKMEZ (bos girdi ile ayni)", bosGirdi,
                Services.kimlikNumaralariniKoru(belge, null));
        esit("bos belge COKMEZ", "", Services.kimlikNumaralariniKoru("", tarafBilgi));
        for (String tur : new String[]{"son-tutanak", "bilgilendirme", "toplanti", "anlasma"}) {
            byte[] sablonXml = Services.varsayilanSablonXml(tur);
            // A null template is skipped.
            if (sablonXml != null) {
                String metin = Services.extractText(sablonXml);
                esit("varsayilan sablona girdisiz DOKUNULMUYOR: " + tur, metin,
                        Services.kimlikNumaralariniKoru(metin, ""));
            }
        }

        // This input has no party headings, so the numbers belong to no one. Vergi and Mersis go
        // to the only legal entity, and the T.C. number is written nowhere.
        String sahipsiz = Services.kimlikNumaralariniKoru(belge,
                "Vergi No: 5555555555\nMersis No: 5555555555555555\nT.C. Kimlik No: 55555555555");
        dogru("sahipsiz vergi tek tuzel kisiye verildi",
                sahipsiz.contains("Vergi Numarası\t: 5555555555"));
        dogru("sahipsiz mersis tek tuzel kisiye verildi",
                sahipsiz.contains("Mersis Numarası\t: 5555555555555555"));
        List tcListesi = new ArrayList();
        String[] sahipsizSatirlar = sahipsiz.split("\n", -1);
        for (String satir : sahipsizSatirlar) {
            String[] parca = Services.numaraSatiri(satir);
            if (parca != null && "TC".equals(parca[0])) {
                tcListesi.add(parca[1]);
            }
        }
        // Only the mediator's and the natural person's numbers remain under T.C. labels. The
        // company's line became Vergi, and 55555555555 must not appear.
        esit("sahipsiz T.C. kimlik hicbir tarafa yazilmadi",
                "[12345678910, 01234567891]", tcListesi.toString());

        // The tests expect the new line to copy the spacing of the shortest existing label at
        // least as long as its own, or else the longest shorter one. "Vergi Numarası" (14 chars)
        // follows "T.C. Kimlik Numarası" (20 chars), giving one tab. "Adres" follows "Adresi",
        // giving two tabs.
        List adaylar = Arrays.asList("Adı ve Soyadı\t\t: X", "T.C. Kimlik Numarası\t: 1",
                "Adresi\t\t: Y");
        esit("eklenen satir TEK sekme (buro duzeni)", "\t",
                Services.hizaBosluk(adaylar, "Vergi Numarası"));
        esit("kisa etiket IKI sekme alir", "\t\t", Services.hizaBosluk(adaylar, "Adres"));
        // With only "Adı ve Soyadı" (13 chars) available, every candidate is shorter than "Vergi
        // Numarası", so its two tabs are taken.
        esit("kendinden uzun aday yoksa en yakin kisa aday", "\t\t",
                Services.hizaBosluk(Arrays.asList("Adı ve Soyadı\t\t: X"), "Vergi Numarası"));
        esit("hic aday yoksa tek sekme", "\t", Services.hizaBosluk(new ArrayList(), "Vergi Numarası"));

        // The company sits in Taraf 1 here, while the input heading says the other party. The
        // numbers must still land next to the matching title.
        String taraf1 = Services.kimlikNumaralariniKoru(
                belge.replace("Adı ve Soyadı\t\t: MEHMET DEMİR", "Adı ve Soyadı\t\t: BETA İNŞAAT TAAHHÜT LTD. ŞTİ.")
                        .replace("T.C. Kimlik Numarası\t: 01234567891 ", "T.C. Kimlik Numarası\t: 4560123456"),
                String.join("\n", "Karşı Taraf (İşveren)", "Ünvanı : BETA İNŞAAT TAAHHÜT LTD. ŞTİ.",
                        "Vergi Numarası : 4560123456", "Mersis Numarası : 0456012345600001",
                        "Detsis Numarası : 87654321"));
        dogru("Taraf 1'deki tuzel kisi: T.C. -> Vergi (tek sekme)",
                taraf1.contains("Vergi Numarası\t: 4560123456"));
        dogru("Taraf 1'deki tuzel kisi: mersis eklendi (tek sekme)",
                taraf1.contains("Mersis Numarası\t: 0456012345600001"));
        dogru("Taraf 1'deki tuzel kisi: detsis eklendi (tek sekme)",
                taraf1.contains("Detsis Numarası\t: 87654321"));
        dogru("Taraf 1'de T.C. Kimlik satiri kalmadi",
                !taraf1.contains("T.C. Kimlik Numarası\t: 4560123456"));

        byte[] sablon = Services.varsayilanSablonXml("son-tutanak");
        if (sablon == null) {
            System.out.println("  ATLANDI: varsayilan son-tutanak sablonu yok");
            // Returning here also skips the UDF patch checks, since they need the real template.
            return;
        }
        String sablonMetin = Services.extractText(sablon);
        // The search strings must match the template byte for byte, including the two trailing
        // spaces after ALİ VELİ.
        String kusurlu = sablonMetin
                .replace("Adı ve Soyadı\t\t: ALİ VELİ  ", "Adı ve Soyadı\t\t: BETA İNŞAAT TAAHHÜT LTD. ŞTİ.")
                .replace("T.C. Kimlik Numarası\t: 01234567891 ", "T.C. Kimlik Numarası\t: 4560123456");
        // Without this guard, a template change would make the replacements no-ops, and the checks
        // below would pass vacuously.
        dogru("kusurlu senaryo sablondan gercekten uretildi", !kusurlu.equals(sablonMetin));
        String duzeltilmis = Services.kimlikNumaralariniKoru(kusurlu,
                String.join("\n", "Karşı Taraf (İşveren)",
                        "Ünvanı : BETA İNŞAAT TAAHHÜT LTD. ŞTİ.",
                        "Vergi Numarası : 4560123456", "Mersis Numarası : 0456012345600001",
                        "Detsis Numarası : 87654321"));
        dogru("gercek sablonda vergi satiri (tek sekme)",
                duzeltilmis.contains("Vergi Numarası\t: 4560123456"));
        dogru("gercek sablonda mersis satiri",
                duzeltilmis.contains("Mersis Numarası\t: 0456012345600001"));
        dogru("gercek sablonda detsis satiri",
                duzeltilmis.contains("Detsis Numarası\t: 87654321"));
        byte[] yamali = Services.patchUdfContent(sablon, duzeltilmis);
        dogru("numara satirlari UDF'e yamalanabiliyor", yamali != null);
        if (yamali != null) {
            esit("yamali UDF metni birebir", duzeltilmis, Services.extractText(yamali));
            String eskiXml = new String(sablon, StandardCharsets.UTF_8);
            String yeniXml = new String(yamali, StandardCharsets.UTF_8);
            esit("yamada alti cizili sayisi korundu",
                    String.valueOf(say(eskiXml, "underline=\"true\"")),
                    String.valueOf(say(yeniXml, "underline=\"true\"")));
            esit("yamada TabSet sayisi korundu", String.valueOf(say(eskiXml, "TabSet=")),
                    String.valueOf(say(yeniXml, "TabSet=")));
            esit("yamada hizalama sayisi korundu",
                    String.valueOf(say(eskiXml, "Alignment=")),
                    String.valueOf(say(yeniXml, "Alignment=")));
            // Mersis and Detsis each become a new paragraph, while the T.C. line is relabelled in
            // place, so only two paragraphs are added.
            esit("iki satir eklendi (mersis + detsis)",
                    String.valueOf(say(eskiXml, "<paragraph") + 2),
                    String.valueOf(say(yeniXml, "<paragraph")));
            // Only bold grows, because the new label runs copy a neighbour's formatting.
            // Underline, TabSet and Alignment counts must stay equal.
            dogru("eklenen satirlar komsudan kalin etiketi devraldi",
                    say(yeniXml, "bold=\"true\"") > say(eskiXml, "bold=\"true\""));
            offsetleriDenetle("numara satirlari", yeniXml, duzeltilmis.length());
        }
    }

    // The contract is that parseJson returns null for any malformed input and never throws.
    static void testJsonBozukGirdi() {
        // Hicbir bozuk girdi istisna firlatmamali ve null disinda bir deger donmemeli.
        String[] girdiler = {
                null, "", "   ", "\n\t",
                "{", "}", "[", "]", "{\"a\"", "{\"a\":", "{\"a\":}", "{\"a\":1,}",
                "{\"a\":1,", "{\"a\" 1}", "{a:1}", "{'a':1}", "{\"a\":\"b\"",
                "[1,", "[1 2]", "[,]", "[1,]", "\"kapanmamis", "\"kacis sonu\\",
                "tru", "fals", "nul", "undefined", "-", "+", ".", "e", "--3",
                "{\"a\":\"\\u12\"}", "{\"a\":\"\\u\"}", "{\"a\":\"\\uZZZZ\"}",
                "@", "\0", "<html>", "%%%", ":", ",", "{:1}", "[[[[",
                "{\"a\":[{\"b\":", "{\"a\":tru}", "[tru]"
        };
        int istisnaSayisi = 0;
        int nullDegilSayisi = 0;
        for (String girdi : girdiler) {
            Object sonuc;
            try {
                sonuc = Services.parseJson(girdi);
            } catch (Throwable hata) {
                istisnaSayisi++;
                System.out.println("      ISTISNA <" + kisalt(girdi) + "> -> " + hata);
                continue;
            }
            if (sonuc != null) {
                nullDegilSayisi++;
                System.out.println("      NULL DEGIL <" + kisalt(girdi) + "> -> " + kisalt(String.valueOf(sonuc)));
            }
        }
        esit("parseJson bozuk girdide ISTISNA firlatmiyor (" + girdiler.length + " girdi)", "0",
                String.valueOf(istisnaSayisi));
        esit("parseJson bozuk girdide null donuyor (" + girdiler.length + " girdi)", "0",
                String.valueOf(nullDegilSayisi));

        // Derin ic ice girdide parser yigin tasmadan null donmeli.
        String derin = "[".repeat(50_000);
        // 50,000 levels would overflow the stack in a recursive parser, so the expected result is
        // null, not an error.
        Object derinSonuc;
        try {
            derinSonuc = Services.parseJson(derin);
        } catch (Throwable hata) {
            derinSonuc = "ISTISNA:" + hata;
        }
        esit("50000 seviye ic ice '[' -> null (yigin tasmasi yok)", "null", String.valueOf(derinSonuc));
        String derinObje = "{\"a\":".repeat(50_000);
        Object derinObjeSonuc;
        try {
            derinObjeSonuc = Services.parseJson(derinObje);
        } catch (Throwable hata) {
            derinObjeSonuc = "ISTISNA:" + hata;
        }
        esit("50000 seviye ic ice obje -> null (yigin tasmasi yok)", "null",
                String.valueOf(derinObjeSonuc));

        // obj, arr and str must turn a null parse result into an empty map, list or string.
        dogru("bozuk girdide obj() bos map", Services.obj(Services.parseJson("{bozuk")).isEmpty());
        dogru("bozuk girdide arr() bos liste", Services.arr(Services.parseJson("[bozuk")).isEmpty());
        esit("bozuk girdide str() bos metin", "",
                Services.str(Services.obj(Services.parseJson("{bozuk")).get("a")));
        // This guards against the strict checks rejecting well-formed JSON.
        esit("gecerli JSON hala ayristiriliyor", "v",
                Services.str(Services.obj(Services.parseJson("{\"k\":\"v\"}")).get("k")));
    }

    // anlamliMi must treat whitespace, including U+00A0, U+2003 and U+200B, and punctuation-only
    // strings as empty.
    static void testUnicodeBosluk() {
        // U+00A0 ve U+200B strip() ile kirpilmiyor; bosluk testi bu karakterleri de kapsiyor.
        String nbsp = String.valueOf((char) 0x00A0);
        String emSpace = String.valueOf((char) 0x2003);
        String zeroWidth = String.valueOf((char) 0x200B);

        // strip()'in bu karakterleri kirpmadigini onayla.
        dogru("yardimci gerekli: strip() U+00A0'yi kirpmiyor", !nbsp.strip().isEmpty());
        dogru("yardimci gerekli: strip() U+200B'yi kirpmiyor", !zeroWidth.strip().isEmpty());

        String[] bosGirdiler = {null, "", " ", "\t", "\n", "\r\n", nbsp, emSpace, zeroWidth, nbsp + nbsp + nbsp,
                emSpace + zeroWidth + nbsp, " " + nbsp + "\t" + zeroWidth + "\n" + emSpace + " ",
                "...", "\u2014", "|",};
        int dolu = 0;
        for (String aday : bosGirdiler) {
            if (Orchestrator.anlamliMi(aday)) {
                dolu++;
                System.out.println("      DOLU SAYILDI: " + kod(aday));
            }
        }
        esit("yalniz bosluk/noktalama BOS sayiliyor (" + bosGirdiler.length + " girdi)", "0", String.valueOf(dolu));

        dogru("tek basina U+00A0 bos sayiliyor", !Orchestrator.anlamliMi(nbsp));
        dogru("tek basina U+2003 bos sayiliyor", !Orchestrator.anlamliMi(emSpace));
        dogru("tek basina U+200B bos sayiliyor", !Orchestrator.anlamliMi(zeroWidth));

        // Turkish letters, a lone digit and text wrapped in invisible spaces must all count as
        // content.
        String[] metinler = {"a", "5", " A ", nbsp + "Anlaşma" + zeroWidth, emSpace + "1", "İĞÜŞÖÇ", "x" + nbsp,};
        int bos = 0;
        for (String aday : metinler) {
            if (!Orchestrator.anlamliMi(aday)) {
                bos++;
                System.out.println("      BOS SAYILDI: " + kod(aday));
            }
        }
        esit("gercek metin DOLU sayiliyor (" + metinler.length + " girdi)", "0", String.valueOf(bos));
    }

    // yeniId must give unique ids of at least 128 random bits in the base64url alphabet.
    static void testBelgeKimligiEntropi() {
        int adet = 1000;
        Set kimlikler = new LinkedHashSet();
        int kisaSayisi = 0;
        int gecersizSayisi = 0;
        int zayifSayisi = 0;
        for (int k = 0; k < adet; k++) {
            String kimlik = Orchestrator.yeniId();
            kimlikler.add(kimlik);
            if (kimlik.length() < 22) {
                kisaSayisi++;
            }
            if (!kimlik.matches("[A-Za-z0-9_-]+")) {
                gecersizSayisi++;
            }
            // Ham entropiyi dogrulamak icin kodu coz: >= 16 bayt (128 bit) olmali.
            try {
                // The URL decoder accepts missing padding, and 22 chars carry 132 bits, which
                // decode to 16 bytes. Any character outside the alphabet throws and is counted as
                // weak.
                if (Base64.getUrlDecoder().decode(kimlik).length < 16) {
                    zayifSayisi++;
                }
            } catch (Exception e) {
                zayifSayisi++;
            }
        }
        esit("1000 uretimde CARPISMA yok", String.valueOf(adet), String.valueOf(kimlikler.size()));
        esit("her kimlik >= 22 karakter (eski 8 hane = 32 bit degil)", "0", String.valueOf(kisaSayisi));
        esit("her kimlik URL/dosya-adi guvenli alfabede [A-Za-z0-9_-]", "0", String.valueOf(gecersizSayisi));
        esit("her kimlik >= 128 bit ham entropi (base64url -> >=16 bayt)", "0", String.valueOf(zayifSayisi));

        // rastgeleId() dogrudan: 16 bayt -> 22 karakter, dolgusuz base64url.
        String rastgele = Orchestrator.rastgeleId();
        esit("rastgeleId() uzunlugu 22 (128 bit, dolgusuz base64url)", "22", String.valueOf(rastgele.length()));
        esit("rastgeleId() 16 bayta cozuluyor", "16",
                String.valueOf(Base64.getUrlDecoder().decode(rastgele).length));
        dogru("rastgeleId() dolgu ('=') icermiyor", rastgele.indexOf('=') < 0);

        // Sabit/sayac olmadigini kaba olarak dogrula: 1000 kimlikte alfabenin genis bir
        // bolumu gorulmeli.
        Set harfler = new HashSet();
        // The cast is needed because the set is declared raw.
        for (String kk : (Set<String>) kimlikler) {
            char[] chars = kk.toCharArray();
            for (char c : chars) {
                harfler.add(c);
            }
        }
        // 1000 ids of 22 chars give 22,000 samples, so random output shows nearly all 64 symbols.
        // A counter or constant would show far fewer.
        dogru("1000 kimlikte alfabenin >=60 karakteri gorul\u00fcyor (sabit/sayac degil, " + harfler.size() + ")",
                harfler.size() >= 60);
    }



	// ── meta.txt enjeksiyonu: docType ve imzaci alanlarindaki satir sonlari
	// ve '|' ayiricilari yeni meta satiri uretmemeli ─────────────────────────
	static void testMetaEnjeksiyonu() throws Exception {
		Path geciciDir = Files.createTempDirectory("imzaly-test-");
		Path eskiData = Orchestrator.DATA;
		// Copies of DOCS and TOKEN2DOC are taken before they are cleared, so the finally block can
		// put back whatever state existed before this test.
		Map<String, Orchestrator.Doc> eskiDocs = new LinkedHashMap<>(Orchestrator.DOCS);
		Map<String, String> eskiMap = new LinkedHashMap<>(Orchestrator.TOKEN2DOC);
		try {
			// DATA points at a fresh temp directory, so save() and loadAll() see only this one
			// document.
			Orchestrator.DATA = geciciDir;
			Orchestrator.DOCS.clear();
			Orchestrator.TOKEN2DOC.clear();

			// docType'a ve imzaci adina sahte meta satirlari sizdirmaya calisan girdiler
			Orchestrator.Doc doc = new Orchestrator.Doc();
			doc.id = Orchestrator.yeniId();
			// The newline and '|' separators try to forge a second signer line in meta.txt through
			// the document type.
			doc.docType = "son-tutanak\nsigner=SAHTE-TOKEN|0|Sahte Imzaci|kotu@ornek.com|5550000000";
			doc.status = "signing";
			doc.version = 3;
			doc.ownerToken = "GERCEK-YONETIM-ANAHTARI";
			doc.content = Services.buildUdfContent("Enjeksiyon testi");

			Orchestrator.Signer sg = new Orchestrator.Signer();
			sg.token = "GERCEK-TOKEN";
			sg.signedVer = -1;
			// This mixes CRLF and LF to forge both an owner= line and a signer= line through the
			// signer name.
			sg.name = "Nuriye Altun\r\nowner=CALINMIS-ANAHTAR\nsigner=SAHTE-TOKEN-2|0|X|y@z.com|";
			sg.email = "nuriye@ornek.com";
			sg.phone = "0532 000 00 00";
			doc.signers.add(sg);

			dogru("save() diske yazdi", Orchestrator.save(doc));

			Path metaDosyasi = geciciDir.resolve(doc.id).resolve("meta.txt");
			List<String> metaSatirlari = Files.readAllLines(metaDosyasi, StandardCharsets.UTF_8);
			// Six lines means five fixed lines plus one per signer. Any extra line means a line
			// break survived into the file.
			esit("meta.txt satir sayisi (5 sabit + 1 imzaci)", "6", String.valueOf(metaSatirlari.size()));
			esit("tek 'owner=' satiri", "1", String.valueOf(satirBas(metaSatirlari, "owner=")));
			esit("tek 'signer=' satiri", "1", String.valueOf(satirBas(metaSatirlari, "signer=")));
			esit("tek 'type=' satiri", "1", String.valueOf(satirBas(metaSatirlari, "type=")));
			dogru("gercek yonetim anahtari satiri bozulmadi", metaSatirlari.contains("owner=GERCEK-YONETIM-ANAHTARI"));
			// The forged key text may still appear inside the name line. It must not start a line
			// of its own.
			dogru("dosyada 'CALINMIS-ANAHTAR' bir SATIR BASI degil", satirBas(metaSatirlari, "owner=CALINMIS") == 0);

			// Diskten geri yukle
			Orchestrator.DOCS.clear();
			// Both maps are cleared before loadAll(), so every check below reflects what was
			// parsed from disk, not the object still in memory.
			Orchestrator.TOKEN2DOC.clear();
			Orchestrator.loadAll();
			Orchestrator.Doc geri = Orchestrator.DOCS.get(doc.id);
			dogru("belge geri yuklendi", geri != null);
			if (geri != null) {
				esit("imzaci sayisi 1 (SAHTE imzaci enjekte edilmedi)", "1", String.valueOf(geri.signers.size()));
				esit("yonetim anahtari CALINMADI", "GERCEK-YONETIM-ANAHTARI", geri.ownerToken);
				dogru("sahte token yonlendirme tablosuna girmedi",
						!Orchestrator.TOKEN2DOC.containsKey("SAHTE-TOKEN")
						&& !Orchestrator.TOKEN2DOC.containsKey("SAHTE-TOKEN-2"));
				dogru("gercek token yonlendirme tablosunda", doc.id.equals(Orchestrator.TOKEN2DOC.get("GERCEK-TOKEN")));
				dogru("docType'a satir sonu sizmadi", !geri.docType.contains("\n") && !geri.docType.contains("\r"));
				dogru("imzaci adina satir sonu sizmadi", !geri.signers.get(0).name.contains("\n") && !geri.signers.get(0).name.contains("\r"));
				dogru("imzaci adi bastan korunuyor", geri.signers.get(0).name.startsWith("Nuriye Altun"));
				// A '|' left in the name would shift the split fields, and the email and phone
				// would land in the wrong slots.
				esit("alan ayirici '|' temizlendi: e-posta kaymadi", "nuriye@ornek.com", geri.signers.get(0).email);
				esit("alan ayirici '|' temizlendi: telefon kaymadi", "0532 000 00 00", geri.signers.get(0).phone);
				esit("surum korundu", "3", String.valueOf(geri.version));
			}

			// Yardimci fonksiyonun kendisi: satir sonlari -> bosluk, '|' -> '/'
			esit("clean() LF -> bosluk", "a b", Orchestrator.clean("a\nb"));
			// CRLF must collapse to one space, not two.
			esit("clean() CRLF -> tek bosluk", "a b", Orchestrator.clean("a\r\nb"));
			esit("clean() CR -> bosluk", "a b", Orchestrator.clean("a\rb"));
			esit("clean() '|' -> '/'", "a/b", Orchestrator.clean("a|b"));
			// A null input yields an empty string rather than throwing.
			esit("clean(null) bos metin", "", Orchestrator.clean(null));
		} finally {
			// DATA ve DOCS/TOKEN2DOC eski haline dondurulur
			Orchestrator.DATA = eskiData;
			// This restore runs even when a check throws, so later tests still see the original
			// data.
			Orchestrator.DOCS.clear();
			Orchestrator.DOCS.putAll(eskiDocs);
			Orchestrator.TOKEN2DOC.clear();
			Orchestrator.TOKEN2DOC.putAll(eskiMap);
			sil(geciciDir);
		}
	}

	// ── ayni kartla cift imza: yalniz sertifikayla sayim iki imzayi birlestirir,
	// imzaKimligi() ise hepsini ayirt etmeli ────────────────────────────────────
	static void testAyniKartCiftImza(Path udf) throws Exception {
		byte[][] parts = Orchestrator.unzipUdf(Files.readAllBytes(udf));
		dogru("cift imzali belge acildi", parts[0] != null && parts[1] != null);
		// The failure is already recorded. Returning here avoids building CMSSignedData from a
		// null part.
		if (parts[0] == null || parts[1] == null) return;
		CMSSignedData d = new CMSSignedData(new CMSProcessableByteArray(parts[0]), parts[1]);
		Collection<SignerInformation> sis = d.getSignerInfos().getSigners();
		esit("CMS'te 3 SignerInfo var", "3", String.valueOf(sis.size()));
		Set<String> ayiklanan = new LinkedHashSet<>(), kimlikler = new LinkedHashSet<>();
		for (SignerInformation si : sis) {
			SignerId id = si.getSID();
			// The key is issuer plus hex serial, with an empty serial when the SignerId has none.
			// Two signatures made with the same certificate produce the same key.
			ayiklanan.add(id.getIssuer() + "#" + (id.getSerialNumber() == null ? "" : id.getSerialNumber().toString(16)));
			kimlikler.add(Orchestrator.imzaKimligi(si));
		}
		// Three SignerInfos collapse to two keys here. This shows that counting by certificate
		// alone undercounts a double signature from the same card.
		esit("(kanit) yalniz sertifikayla sayim COKUYOR", "2", String.valueOf(ayiklanan.size()));
		esit("imzaKimligi() 3 imzayi da AYIRT EDIYOR", "3", String.valueOf(kimlikler.size()));
		Set<String> dogrulanan = Orchestrator.imzalariDogrula(parts[0], parts[1]);
		// A null result from imzalariDogrula counts as a failure.
		dogru("uc imza da kriptografik olarak gecerli", dogrulanan != null && dogrulanan.size() == 3);
		dogru("mevcutKimlikler ile ayni sonucu veriyor", Orchestrator.mevcutKimlikler(parts[0], parts[1]).size() == 3);
	}

	// ── bicim verme: bicim degisir, metin ve toplam kapsam degismez ─────────
	static void testBicimVerme() {
		String metin = "BASLIK\nTaraf : Ahmet Yilmaz\nGovde satiri burada duruyor.\nSon satir.";
		byte[] udf = Services.buildUdfContent(metin);
		String once = new String(udf, StandardCharsets.UTF_8);
		int kapsamOnce = sonKapsam(once);

		// Bir run'in ortasina dusen kismi aralik: run bolunmesini zorlar
		int bas = metin.indexOf("Ahmet");
		int len = "Ahmet".length();

		// ── italic: run BOLUNMELI, metin ve kapsam DEGISMEMELI ────────────
		byte[] udfIt = Services.bicimVer(udf, bas, len, "italic", "true");
		dogru("bicim uygulandi", udfIt != null);
		if (udfIt == null) return;
		String sonra = new String(udfIt, StandardCharsets.UTF_8);

		esit("METIN DEGISMEDI", metin, Services.extractText(udfIt));
		esit("toplam kapsam degismedi", String.valueOf(kapsamOnce), String.valueOf(sonKapsam(sonra)));
		offsetleriDenetle("bicim", sonra, metin.length(), kapsamOnce);

		dogru("italik nitelik eklendi", say(sonra, "italic=\"true\"") == 1);
		dogru("run BOLUNDU (kismi aralik)", say(sonra, "startOffset=\"") > say(once, "startOffset=\""));
		// The text between "<![CDATA[" and "]]></content>" must be identical. Formatting may
		// change only the styling markup, never the stored text.
		esit("CDATA havuzu DOKUNULMADI", once.substring(once.indexOf("<![CDATA["), once.indexOf("]]></content>")),
				sonra.substring(sonra.indexOf("<![CDATA["), sonra.indexOf("]]></content>")));

		// ── kalin: uygula, sonra geri al ─────────────────────────────────
		byte[] udfBd = Services.bicimVer(udf, bas, len, "bold", "true");
		dogru("kalin uygulandi",
				udfBd != null && say(new String(udfBd, StandardCharsets.UTF_8), "bold=\"true\"") > say(once, "bold=\"true\""));
		// The undo is applied to the bolded document, not the original.
		byte[] udfBdGeri = Services.bicimVer(udfBd, bas, len, "bold", "false");
		dogru("kalin geri alindi", udfBdGeri != null);
		if (udfBdGeri != null) {
			esit("geri alinca metin yine ayni", metin, Services.extractText(udfBdGeri));
		}

		// ── hizalama: yalniz paragraf katmani, run sayisi ayni kalir ─────
		byte[] udfHz = Services.hizalamaVer(udf, bas, len, 2);
		dogru("hizalama uygulandi", udfHz != null);
		if (udfHz != null) {
			String hz = new String(udfHz, StandardCharsets.UTF_8);
			esit("hizalamada metin degismedi", metin, Services.extractText(udfHz));
			esit("hizalamada run sayisi degismedi", String.valueOf(say(once, "startOffset=\"")),
					String.valueOf(say(hz, "startOffset=\"")));
			// The check uses ">= 1" because alignment is written per paragraph, and a paragraph
			// may already carry the attribute.
			dogru("Alignment=2 yazildi", say(hz, "Alignment=\"2\"") >= 1);
			offsetleriDenetle("hizalama", hz, metin.length(), kapsamOnce);
		}

		// ── liste: madde / numara, ayni tur ikinci kez verilince kalkar ──
		byte[] udfLs = Services.listeVer(udf, bas, len, "madde");
		dogru("madde listesi uygulandi", udfLs != null);
		if (udfLs != null) {
			String ls = new String(udfLs, StandardCharsets.UTF_8);
			dogru("Bulleted + BULLET_TYPE_ELLIPSE yazildi",
					ls.contains("Bulleted=\"true\"") && ls.contains("BULLET_TYPE_ELLIPSE")
					&& ls.contains("ListId=\"1\""));
			esit("liste: metin degismedi", metin, Services.extractText(udfLs));
			esit("liste: run sayisi degismedi", String.valueOf(say(once, "startOffset=\"")),
					String.valueOf(say(ls, "startOffset=\"")));
			offsetleriDenetle("liste", ls, metin.length(), kapsamOnce);
			byte[] udfLsKalk = Services.listeVer(udfLs, bas, len, "madde");
			dogru("ayni dugmeye ikinci basis listeyi KALDIRDI (toggle)",
					udfLsKalk != null && !new String(udfLsKalk, StandardCharsets.UTF_8).contains("Bulleted=\"true\""));
			// Starting from the bulleted version checks that switching list type strips the old
			// bullet attributes.
			byte[] udfNr = Services.listeVer(udfLs, bas, len, "numara");
			if (udfNr != null) {
				String nr = new String(udfNr, StandardCharsets.UTF_8);
				dogru("madde -> numara gecisi (eski nitelikler temizlendi)",
						nr.contains("NUMBER_TYPE_NUMBER_DOT") && !nr.contains("Bulleted=\"true\""));
			} else {
				dogru("madde -> numara gecisi (eski nitelikler temizlendi)", false);
			}
		}
		dogru("gecersiz liste turu reddedildi", Services.listeVer(udf, bas, len, "xyz") == null);
		dogru("bos aralikta liste reddedildi", Services.listeVer(udf, bas, 0, "madde") == null);

		// ── ustu cizili ──────────────────────────────────────────────────
		byte[] udfXu = Services.bicimVer(udf, bas, len, "strikethrough", "true");
		dogru("ustu cizili uygulandi",
				udfXu != null && new String(udfXu, StandardCharsets.UTF_8).contains("strikethrough=\"true\""));
		if (udfXu != null) {
			esit("ustu cizili: metin degismedi", metin, Services.extractText(udfXu));
		}

		// ── renk: UDF'de isaretli 32-bit int — "#FF0000" degil -65536 ───────
		byte[] udfRk = Services.bicimVer(udf, bas, len, "foreground", "#FF0000");
		dogru("renk uygulandi", udfRk != null);
		if (udfRk != null) {
			String rk = new String(udfRk, StandardCharsets.UTF_8);
			dogru("renk UDF bicimi (isaretli int): kirmizi -65536", rk.contains("foreground=\"-65536\""));
			esit("renk: metin degismedi", metin, Services.extractText(udfRk));
		}
		esit("siyah -16777216", "-16777216", Services.hexToUdfRenk("#000000"));
		esit("beyaz -1", "-1", Services.hexToUdfRenk("#FFFFFF"));

		// ── temizle: kalin + renk verilip aralik temizlenir ────────────────
		byte[] udfTz = Services.bicimVer(udf, bas, len, "bold", "true");
		udfTz = Services.bicimVer(udfTz, bas, len, "foreground", "#FF0000");
		// The "temizle" attribute with value "1" clears the formatting applied by the two calls
		// above.
		udfTz = Services.bicimVer(udfTz, bas, len, "temizle", "1");
		dogru("temizle calisti", udfTz != null);
		if (udfTz != null) {
			String tz = new String(udfTz, StandardCharsets.UTF_8);
			dogru("temizle: araliktan foreground kalkti", !tz.contains("foreground="));
			esit("temizle: metin degismedi", metin, Services.extractText(udfTz));
			offsetleriDenetle("temizle", tz, metin.length(), kapsamOnce);
		}

		// ── satir araligi: yalniz paragraf niteligi ──────────────────────
		byte[] udfLsp = Services.paragrafNitelikVer(udf, bas, len, "LineSpacing", "1.5");
		dogru("satir araligi uygulandi",
				udfLsp != null && new String(udfLsp, StandardCharsets.UTF_8).contains("LineSpacing=\"1.5\""));
		if (udfLsp != null) {
			esit("satir araligi: run sayisi ayni", String.valueOf(say(once, "startOffset=\"")),
					String.valueOf(say(new String(udfLsp, StandardCharsets.UTF_8), "startOffset=\"")));
		}
		// Goreli girinti birikir: iki kez +36 = 72
		byte[] udfGi = Services.paragrafNitelikVer(udf, bas, len, "LeftIndent", "+36");
		byte[] udfGi2 = udfGi == null ? null
				: Services.paragrafNitelikVer(udfGi, bas, len, "LeftIndent", "+36");
		dogru("girinti birikiyor (36+36=72)",
				udfGi2 != null && new String(udfGi2, StandardCharsets.UTF_8).contains("LeftIndent=\"72\""));
		// 0'in altina inen girinti 0'a kirpilir ve nitelik yazilmaz
		byte[] udfGi3 = udfGi2 == null ? null
				: Services.paragrafNitelikVer(udfGi2, bas, len, "LeftIndent", "-200");
		dogru("girinti 0'a kirpilinca nitelik kalkar",
				udfGi3 != null && !new String(udfGi3, StandardCharsets.UTF_8).contains("LeftIndent="));

		// ── dogrulama: yanlis girdi reddedilir ───────────────────────────
		dogru("gecersiz renk reddedilir", Services.bicimVer(udf, bas, len, "foreground", "kirmizi") == null);
		dogru("gecersiz satir araligi reddedilir", Services.paragrafNitelikVer(udf, bas, len, "LineSpacing", "9") == null);
		dogru("bilinmeyen paragraf niteligi reddedilir", Services.paragrafNitelikVer(udf, bas, len, "onclick", "1") == null);
		dogru("bilinmeyen nitelik reddedilir", Services.bicimVer(udf, bas, len, "onclick", "kotu") == null);
		dogru("gecersiz bold degeri reddedilir", Services.bicimVer(udf, bas, len, "bold", "evet") == null);
		dogru("gecersiz punto reddedilir", Services.bicimVer(udf, bas, len, "size", "12; drop") == null);
		// A value containing a quote could close the attribute and inject bold="true", so it must
		// be rejected.
		dogru("tirnak enjeksiyonu reddedilir",
				Services.bicimVer(udf, bas, len, "family", "A\" bold=\"true") == null);
		dogru("sifir uzunluk reddedilir", Services.bicimVer(udf, bas, 0, "bold", "true") == null);
		dogru("negatif baslangic reddedilir", Services.bicimVer(udf, -5, len, "bold", "true") == null);
		// A start past the end of the text yields null instead of clamping.
		dogru("metin disi aralik null doner", Services.bicimVer(udf, metin.length() + 50, 5, "bold", "true") == null);
		dogru("gecersiz hizalama reddedilir", Services.hizalamaVer(udf, bas, len, 9) == null);
	}

	// ── dayanikli yama: gercek belgede bicim isaretleri korunmali ───────────
	static void testYamaGercekBelge(Path belge) throws Exception {
		// Part 0 of the unzipped UDF is the content XML.
		byte[] folio = Orchestrator.unzipUdf(Files.readAllBytes(belge))[0];
		dogru("referans belgeden content.xml okundu", folio != null && folio.length > 0);
		if (folio == null) return;
		String xml = new String(folio, StandardCharsets.UTF_8);
		String metin = Services.extractText(folio);
		dogru("referans belgede metin var", metin.length() > 500);

		// Yeterince uzun ilk satiri sec, icindeki ilk harfi degistir
		String anchor = null;
		// A limit of -1 keeps trailing empty lines. Only a line with more than 20 non-blank
		// characters is chosen as the anchor.
		for (String s : metin.split("\n", -1))
			if (s.trim().length() > 20) { anchor = s; break; }
		dogru("duzenlenecek satir bulundu", anchor != null);
		if (anchor == null) return;
		// Only the first letter, including Turkish letters, is swapped for 'X'. The text length
		// therefore stays the same, which is why the coverage is expected to match the original
		// below.
		String degisen = metin.replace(anchor, anchor.replaceFirst("[a-zA-ZçğıöşüÇĞİÖŞÜ]", "X"));

		byte[] yamali = Services.patchUdfContent(folio, degisen);
		dogru("gercek belgede yama uretildi", yamali != null);
		if (yamali == null) return;
		String yz = new String(yamali, StandardCharsets.UTF_8);

		// Bicim ve yapi isaretlerinin sayisi yamadan sonra ayni kalmali
		for (String marker : new String[] {"TabSet", "italic=\"true\"", "bold=\"true\"",
				"Alignment=", "startOffset=\"", "<paragraph", "<style "}) {
			esit("gercek belge: '" + marker + "' sayisi korundu",
					String.valueOf(say(xml, marker)), String.valueOf(say(yz, marker)));
		}

		esit("gercek belge: metin birebir geri okundu", degisen, Services.extractText(yamali));

		esit("gercek belge: kapsam orijinaldeki gibi",
				String.valueOf(sonKapsam(xml)), String.valueOf(sonKapsam(yz)));
		offsetleriDenetle("gercek belge", yz, degisen.length(), sonKapsam(xml));

		// Karsilastirma: belgeyi bastan kurmak TabSet'i kaybeder
		byte[] toked = Services.buildUdfContent(degisen);
		String tz = new String(toked, StandardCharsets.UTF_8);
		// This only counts as proof if the original had a TabSet. A full rebuild drops it, which
		// is why patching is needed.
		dogru("(kanit) buildUdfContent gercek belgede TabSet'i yok ediyor",
				say(xml, "TabSet") > 0 && say(tz, "TabSet") == 0);
	}

	// ── model yedekleme: kota ya da kapasite hatasinda sonraki modele gecis ──
	static void testModelYedekleme() {
		System.out.println("\n[ LLM model yedekleme ]");

		// ── zincir: birincil model tekrarlanmaz, elle verilen yedekler ayiklanir ──
		Path cfg = null;
		try {
			cfg = Files.createTempFile("cfg", ".properties");
			Files.write(cfg, "llm.model=llama-3.3-70b-versatile\n".getBytes(StandardCharsets.UTF_8));
			List<String> zincir = Services.modelZinciri(new Services.Config(cfg));
			dogru("varsayilan zincir bos degil", !zincir.isEmpty());
			// The primary model must not reappear as its own fallback.
			dogru("birincil model zincirde TEKRARLANMAZ", !zincir.contains("llama-3.3-70b-versatile"));
			esit("ilk yedek olculen en iyi model", "llama-3.1-8b-instant", zincir.get(0));

			// Entries are trimmed and duplicates removed in first-seen order, so "B, C ,B" becomes
			// [B, C].
			Files.write(cfg, "llm.model=A\nllm.model.yedek=B, C ,B\n".getBytes(StandardCharsets.UTF_8));
			esit("elle verilen yedekler (tekrar ayiklanir)", "[B, C]",
					Services.modelZinciri(new Services.Config(cfg)).toString());
		} catch (Exception e) {
			dogru("zincir kurulumu istisna atmadi: " + e, false);
		} finally {
			// Errors while deleting the temp file are ignored so they cannot mask the test result.
			if (cfg != null) try { Files.deleteIfExists(cfg); } catch (Exception ign) {}
		}

		// ── istek govdesinde yalniz "model" alani degisir ────────────────
		String payload = "{\"model\":\"llama-3.3-70b-versatile\",\"temperature\":0.1,"
				+ "\"messages\":[{\"role\":\"user\",\"content\":\"model: bak\"}]}";
		String m2 = Services.payloadModelDegistir(payload, "llama-3.1-8b-instant");
		dogru("yeni model kondu", m2.contains("\"model\":\"llama-3.1-8b-instant\""));
		dogru("eski model kalmadi", !m2.contains("llama-3.3-70b"));
		dogru("govdedeki 'model:' metni BOZULMADI", m2.contains("model: bak"));
		dogru("temperature korundu", m2.contains("\"temperature\":0.1"));

		// gpt-oss modellerine reasoning_effort eklenir, baska modele geciste kalkar
		String m3 = Services.payloadModelDegistir(payload, "openai/gpt-oss-120b");
		dogru("gpt-oss'ta reasoning_effort eklendi", m3.contains("\"reasoning_effort\":\"low\""));
		String m4 = Services.payloadModelDegistir(m3, "llama-3.1-8b-instant");
		dogru("gpt-oss'tan cikinca reasoning_effort KALKTI", !m4.contains("reasoning_effort"));
		dogru("gpt-oss'tan cikinca model dogru", m4.contains("\"model\":\"llama-3.1-8b-instant\""));

		// ── hata siniflandirmasi: yalniz kota/kapasite hatalari yedege gecer ──
		dogru("429 kota -> yedege gecilir", Services.kotaHatasiMi("LLM HTTP 429: rate limit exceeded"));
		dogru("gunluk jeton -> yedege gecilir", Services.kotaHatasiMi("LLM HTTP 429: tokens per day (TPD)"));
		dogru("kapasite -> yedege gecilir", Services.kotaHatasiMi("LLM HTTP 503: model is currently over capacity"));
		dogru("401 yetki -> yedege GECILMEZ", !Services.kotaHatasiMi("LLM HTTP 401: invalid api key"));
		dogru("400 bozuk istek -> yedege GECILMEZ", !Services.kotaHatasiMi("LLM HTTP 400: blocked_api_access"));
		dogru("null mesaj cokmez", !Services.kotaHatasiMi(null));
	}


    static void testYamaBicimKorumasi() {
        // Sekme + italik + satır aralığı işlenmiş bir UDF üret: editörün kaydettiği
        // dosyanın bire bir eşi olsun.
        String orijinal = "BASLIK SATIRI\nTaraf : Ahmet Yilmaz\nGovde satiri burada.\nSon satir.";
        // Every left-aligned paragraph gets TabSet and LineSpacing. Only the first content run
        // gets italic and family, because replaceFirst is used.
        String izli = new String(Services.buildUdfContent(orijinal), StandardCharsets.UTF_8)
            .replace("<paragraph Alignment=\"0\">",
                     "<paragraph Alignment=\"0\" TabSet=\"56.7,113.4\" LineSpacing=\"1.5\">")
            .replaceFirst("<content startOffset", "<content italic=\"true\" family=\"Arial\" startOffset");
        byte[] udf = izli.getBytes(StandardCharsets.UTF_8);

        int tab = say(izli, "TabSet=");
        int italic = say(izli, "italic=\"true\"");
        int satir = say(izli, "LineSpacing=");
        int ofset = say(izli, "startOffset=\"");

        // Düzenleme: bir ad değişti.
        String yeni = orijinal.replace("Ahmet Yilmaz", "Mehmet Yilmaz");
        byte[] yamali = Services.patchUdfContent(udf, yeni);
        // The check returns early on null so later assertions do not fail with a
        // NullPointerException.
        dogru("yama uretildi", yamali != null);
        if (yamali == null) return;
        String y = new String(yamali, StandardCharsets.UTF_8);

        // Biçim öznitelikleri ve run sayısı korunmuş olmalı.
        esit("TabSet KORUNDU", String.valueOf(tab), String.valueOf(say(y, "TabSet=")));
        esit("italic KORUNDU", String.valueOf(italic), String.valueOf(say(y, "italic=\"true\"")));
        esit("LineSpacing KORUNDU", String.valueOf(satir), String.valueOf(say(y, "LineSpacing=")));
        // Exactly one, because the family attribute was added to the first run only.
        esit("font ailesi KORUNDU", "1", String.valueOf(say(y, "family=\"Arial\"")));
        esit("run sayisi degismedi", String.valueOf(ofset), String.valueOf(say(y, "startOffset=\"")));
        esit("metin yeni haliyle geri okunuyor", yeni, Services.extractText(yamali));

        // Asıl tuzak: buildUdfContent AYNI metni bambaşka üretiyor (hiç sekme,
        // italik yok).
        String yeniden = new String(Services.buildUdfContent(yeni), StandardCharsets.UTF_8);
        // Rebuilding from plain text yields zero of these attributes. The counts kept above
        // therefore come from the patch path, not from regeneration.
        esit("(kanit) buildUdfContent TabSet'i YOK EDIYOR", "0", String.valueOf(say(yeniden, "TabSet=")));
        esit("(kanit) buildUdfContent italigi YOK EDIYOR", "0", String.valueOf(say(yeniden, "italic=\"true\"")));

        // Offsetler buna rağmen yerinde mi?
        offsetleriDenetle("yama sonrasi", y, Services.extractText(yamali).length());

        // Çeşitli düzenleme örüntüleri.
        String[][] durumlar = {
            {"ekleme", orijinal.replace("Govde satiri burada.", "Govde satiri burada ve biraz daha uzun."), "0"},
            {"silme", orijinal.replace("Govde satiri burada.\n", ""), "-1"},
            {"sona ekleme", orijinal + "\nEklenen yeni satir.", "1"},
            {"basa ekleme", "Yeni ilk satir\n" + orijinal, "1"},
            {"coklu degisim", orijinal.replace("BASLIK", "BASLIQ").replace("Son satir.", "Son satir!"), "0"},
        };
        // Paragraph count of the unpatched UDF. Each case expects this plus its own delta, e.g.
        // one more paragraph for "sona ekleme" or one fewer for "silme".
        int paragraf = say(izli, "<paragraph");
        for (String[] d : durumlar) {
            // The third column is the expected change in paragraph count, stored as text so it
            // fits the String[][] table.
            int fark = Integer.parseInt(d[2]);
            // Her farklı düzenleme, AYNI UDF'in üzerine uygulanır — zincirleme
            // değil, ki bir başarısızlık ötekilere sarkmasın.
            byte[] cikti = Services.patchUdfContent(udf, d[1]);
            dogru("yama uretildi (" + d[0] + ")", cikti != null);
            if (cikti == null) continue;
            String s = new String(cikti, StandardCharsets.UTF_8);
            esit("metin dogru (" + d[0] + ")", d[1], Services.extractText(cikti));
            // Bütünlük için ASGARİ eşik; satır düşürürken gereksiz sekme silinmiş
            // olabilir, o yüzden eşitlik beklenmez.
            dogru("TabSet korundu (" + d[0] + ")", say(s, "TabSet=") >= tab + Math.min(0, fark));
            esit("paragraf sayisi (" + d[0] + ")", String.valueOf(paragraf + fark), String.valueOf(say(s, "<paragraph")));
            offsetleriDenetle(d[0], s, d[1].length());
            // Geriye yalnız sıfır uzunluklu run'lardan oluşan paragraf kalmamalı.
            dogru("hayalet paragraf yok (" + d[0] + ")",
                !s.matches("(?s).*<paragraph[^>]*>(<[a-z]+ [^>]*length=\"0\"[^>]*/>)+</paragraph>.*"));
        }

        // turleriDogrula birim testi: sekme karakteri kapsamayan <tab> content olur,
        // gerçek sekme dokunulmadan kalır.
        esit("tab->content donusumu",
            "<paragraph><content startOffset=\"0\" length=\"1\"/><content startOffset=\"1\" length=\"3\"/></paragraph>",
            Services.turleriDogrula("<paragraph><tab startOffset=\"0\" length=\"1\"/><content startOffset=\"1\" length=\"3\"/></paragraph>", "Tabc"));
        // The same XML with a real tab at offset 0 must come back unchanged.
        esit("gercek sekme dokunulmaz",
            "<paragraph><tab startOffset=\"0\" length=\"1\"/><content startOffset=\"1\" length=\"3\"/></paragraph>",
            Services.turleriDogrula("<paragraph><tab startOffset=\"0\" length=\"1\"/><content startOffset=\"1\" length=\"3\"/></paragraph>", "\tabc"));
        // Bir <space> harfleri kapsarsa içerik olmak zorunda.
        esit("bosluk ogesi harf kapsiyorsa content olur",
            "<paragraph><content underline=\"true\" startOffset=\"2\" length=\"1\"/></paragraph>",
            Services.turleriDogrula("<paragraph><space underline=\"true\" startOffset=\"2\" length=\"1\"/></paragraph>", "ab c".replace(' ', 'x')));
        // Sıfır uzunluklu run'lardan oluşan paragraf silinir, metin dolu paragraf dokunulmaz.
        esit("hayalet paragraf silinir, dolusu kalir",
            "<paragraph><content startOffset=\"0\" length=\"4\"/></paragraph>",
            Services.hayaletParagraflariSil("<paragraph><content startOffset=\"0\" length=\"4\"/></paragraph><paragraph><content startOffset=\"4\" length=\"0\"/></paragraph>"));
        // Run'sız boş paragraf silinmez.
        esit("run'siz bos paragraf KORUNUR (kapsamsizlik)",
            "<paragraph></paragraph>",
            Services.hayaletParagraflariSil("<paragraph></paragraph>"));

        // Geçersiz girdide yama null döner.
        dogru("bos xml -> null", Services.patchUdfContent(new byte[0], "x") == null);
        // "<a/>" has no CDATA section holding the text, so patching has nothing to replace.
        dogru("cdata'siz xml -> null",
            Services.patchUdfContent("<a/>".getBytes(StandardCharsets.UTF_8), "x") == null);
        dogru("null girdi -> null", Services.patchUdfContent(null, "x") == null);
    }

    /** Bir döküm xml'inde son run'ın bittiği offset. */
    static int sonKapsam(String xml) {
        int bas = xml.indexOf("<elements");
        Matcher m = Pattern
            .compile("startOffset=\"(\\d+)\" length=\"(\\d+)\"").matcher(xml.substring(Math.max(0, bas)));
        int son = 0;
        while (m.find()) {
            // Keeps only the end of the last matched run. It returns 0 when nothing matches.
            son = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
        }
        return son;
    }

    /** content.xml içindeki run'lar BİTİŞİK mi (her biri öncekinin bittiği yerde
     *  başlıyor), havuz sınırını aşıyor mu ve son run beklenen yerde mi bitiyor? */
    static void offsetleriDenetle(String etiket, String xml, int beklenenUzunluk) {
        // The last run is expected to end exactly at the text length.
        offsetleriDenetle(etiket, xml, beklenenUzunluk, beklenenUzunluk);
    }

    static void offsetleriDenetle(String etiket, String xml, int beklenenUzunluk, int beklenenSon) {
        // Scanning starts at "<elements" so offset-like attributes before it are ignored. If the
        // tag is absent, Math.max(0, -1) makes the whole XML get scanned.
        int bas = xml.indexOf("<elements");
        Matcher m = Pattern
            .compile("startOffset=\"(\\d+)\" length=\"(\\d+)\"").matcher(xml.substring(Math.max(0, bas)));
        int bekleyen = 0, son = 0;
        boolean bitisik = true, sinirda = true;
        while (m.find()) {
            int s = Integer.parseInt(m.group(1)), l = Integer.parseInt(m.group(2));
            // Runs must be contiguous: the first must start at 0 and each later one where the
            // previous ended. For example (0,5) then (5,3) passes and ends at 8.
            if (s != bekleyen) bitisik = false;
            // No run may reach past the text length. A run (6,4) against a 9-character text fails
            // here.
            if (s + l > beklenenUzunluk) sinirda = false;
            bekleyen = s + l;
            son = bekleyen;
        }
        dogru("offsetler bitisik (" + etiket + ")", bitisik);
        dogru("offsetler havuz sinirinda (" + etiket + ")", sinirda);
        esit("son offset beklendigi gibi (" + etiket + ")", String.valueOf(beklenenSon), String.valueOf(son));
    }

    static int say(String metin, String alt) {
        int adet = 0; int i = 0;
        // Matches are counted without overlap because the search resumes after each hit. So
        // say("aaa", "aa") is 1.
        while ((i = metin.indexOf(alt, i)) >= 0) { adet++; i += alt.length(); }
        return adet;
    }

    /**
     * UDF'teki ek girdilerin okunduğunu, yol geçişi içeren adların reddedildiğini
     * ve ek girdilerin kayıt ile yeniden yüklemeden bozulmadan çıktığını denetler.
     */
    static void testEkGirdiKorumasi() throws Exception {
        byte[] content = Services.buildUdfContent("Ek girdi testi");
        // The test only compares these bytes after unzipping, so they need not form a real
        // signature.
        byte[] sign = "sahte-imza-baytlari".getBytes(StandardCharsets.UTF_8);
        byte[] props = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n"
            + "<entry key=\"uyapdogrulamakodu\">4N9Xkkgj</entry>\n"
            + "<entry key=\"uyapsicil\">1122222</entry>\n</properties>").getBytes(StandardCharsets.UTF_8);

        // zip'i elle kur: alt dizinli bir girdi ve yol geçişi örüntüleri içerir
        ByteArrayOutputStream zipBuf = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(zipBuf)) {
            yaz(zipOut, "content.xml", content);
            yaz(zipOut, "sign.sgn", sign);
            yaz(zipOut, "documentproperties.xml", props);
            yaz(zipOut, "resimler/imza-gorseli.png", "PNG-VERISI".getBytes(StandardCharsets.UTF_8));
            // Four rejected shapes: parent-relative, backslash-relative, absolute, and
            // drive-letter paths.
            yaz(zipOut, "../../../etc/passwd", "kotu".getBytes(StandardCharsets.UTF_8));
            yaz(zipOut, "..\\..\\windows\\system32\\evil.dll", "kotu".getBytes(StandardCharsets.UTF_8));
            yaz(zipOut, "/mutlak/yol.txt", "kotu".getBytes(StandardCharsets.UTF_8));
            yaz(zipOut, "C:/surucu.txt", "kotu".getBytes(StandardCharsets.UTF_8));
        }
        byte[] udf = zipBuf.toByteArray();

        Orchestrator.UdfPaket paket = Orchestrator.unzipUdfTum(udf);
        dogru("content.xml okundu", Arrays.equals(content, paket.content));
        dogru("sign.sgn okundu", Arrays.equals(sign, paket.sign));
        // Only documentproperties.xml and the image count. content.xml and sign.sgn go to their
        // own fields, and the four path-traversal names are dropped.
        esit("korunan ek girdi sayisi (2 gecerli)", "2", String.valueOf(paket.ekler.size()));
        dogru("documentproperties.xml korundu", paket.ekler.containsKey("documentproperties.xml"));
        dogru("dogrulama kodu bozulmadan korundu",
            new String(paket.ekler.get("documentproperties.xml"), StandardCharsets.UTF_8).contains("4N9Xkkgj"));
        dogru("alt dizindeki resim korundu", paket.ekler.containsKey("resimler/imza-gorseli.png"));
        // yol geçişi girdileri KABUL EDİLMEMELİ
        for (String kotu : new String[] { "../../../etc/passwd", "..\\..\\windows\\system32\\evil.dll",
                "/mutlak/yol.txt", "C:/surucu.txt" }) {
            dogru("yol gecisi REDDEDILDI: " + kotu, !paket.ekler.containsKey(kotu));
        }
        dogru("hicbir ek girdi '..' icermiyor",
            paket.ekler.keySet().stream().noneMatch(a -> a.contains("..")));
        // güvenlik sınırları: alt dizin derinliği sınırlı, yol tuhaflıkları reddedilir
        dogru("bos ad reddedilir", Orchestrator.ekAdiGuvenli("") == null);
        dogru("null ad reddedilir", Orchestrator.ekAdiGuvenli(null) == null);
        dogru("dizin girdisi reddedilir", Orchestrator.ekAdiGuvenli("resimler/") == null);
        // This five-segment path exceeds the allowed depth, while "resimler/imza-gorseli.png" with
        // one directory is kept.
        dogru("cok derin yol reddedilir", Orchestrator.ekAdiGuvenli("a/b/c/d/e.txt") == null);
        dogru("duz ad kabul edilir", "a.xml".equals(Orchestrator.ekAdiGuvenli("a.xml")));

        // --- kalıcılık: yeniden başlatma taklidi ---
        Path tmp = Files.createTempDirectory("imzaly-ek-test-");
        // The static state is saved before it is swapped, and the finally block restores it. Later
        // tests then see the original DATA, DOCS and TOKEN2DOC.
        Path eskiData = Orchestrator.DATA;
        Map<String, Orchestrator.Doc> eskiDocs = new LinkedHashMap<>(Orchestrator.DOCS);
        var eskiToken = new LinkedHashMap<>(Orchestrator.TOKEN2DOC);
        try {
            Orchestrator.DATA = tmp;
            Orchestrator.DOCS.clear();
            Orchestrator.TOKEN2DOC.clear();

            Orchestrator.Doc d = new Orchestrator.Doc();
            d.id = Orchestrator.yeniId();
            d.content = paket.content;
            d.sign = paket.sign;
            d.ekler = paket.ekler;
            dogru("ekli belge diske yazildi", Orchestrator.save(d));
            dogru("ekler/ dizini olustu", Files.isDirectory(tmp.resolve(d.id).resolve("ekler")));

            // SUNUCUYU YENİDEN BAŞLAT: bellek temizlenir, diskten yeniden kurulur.
            Orchestrator.DOCS.clear();
            Orchestrator.loadAll();
            Orchestrator.Doc geri = Orchestrator.DOCS.get(d.id);
            dogru("ekli belge geri yuklendi", geri != null);
            if (geri != null) {
                esit("geri yuklenen ek sayisi", "2", String.valueOf(geri.ekler.size()));
                dogru("dogrulama kodu yeniden baslatmayi ATLATTI",
                    geri.ekler.containsKey("documentproperties.xml")
                    && new String(geri.ekler.get("documentproperties.xml"), StandardCharsets.UTF_8).contains("4N9Xkkgj"));
                dogru("alt dizindeki resim geri yuklendi", geri.ekler.containsKey("resimler/imza-gorseli.png"));
            }
            // ekler sonradan silinirse dosya kalmamalı (eski ekler geri gelmesin)
            d.ekler = new LinkedHashMap<>();
            // Saving with an empty attachment map must delete the ekler directory. Otherwise old
            // attachments would come back on the next load.
            dogru("eksiz kayit basarili", Orchestrator.save(d));
            dogru("ekler/ dizini kaldirildi", !Files.exists(tmp.resolve(d.id).resolve("ekler")));
        } finally {
            Orchestrator.DATA = eskiData;
            Orchestrator.DOCS.clear();
            Orchestrator.DOCS.putAll(eskiDocs);
            Orchestrator.TOKEN2DOC.clear();
            Orchestrator.TOKEN2DOC.putAll(eskiToken);
            sil(tmp);
        }
    }

    static void yaz(ZipOutputStream zipOut, String ad, byte[] icerik) throws IOException {
        zipOut.putNextEntry(new ZipEntry(ad));
        zipOut.write(icerik);
        zipOut.closeEntry();
    }

    /**
     * Bir imzacısı çıkarılmış ama kriptografik olarak geçerli kalan bir CMS
     * paketinin imza kaybı olarak yakalandığını denetler.
     */
    static void testCmsButunlugu(Path udf) throws Exception {
        byte[][] parca = Orchestrator.unzipUdf(Files.readAllBytes(udf));
        byte[] content = parca[0], sign = parca[1];
        Set<String> imzalar = Orchestrator.mevcutKimlikler(content, sign);
        // The reference file passed in is expected to carry two signers.
        esit("referans pakette 2 imzaci kimligi", "2", String.valueOf(imzalar.size()));

        // SignerInfo sayısını bire indir.
        CMSSignedData imzali = new CMSSignedData(new CMSProcessableByteArray(content), sign);
        List<SignerInformation> tek = new ArrayList<>();
        // Only the first signer is kept. replaceSigners leaves content and certificates alone, so
        // what remains still verifies.
        tek.add(imzali.getSignerInfos().getSigners().iterator().next());
        byte[] kirpik = CMSSignedData.replaceSigners(imzali,
            new org.bouncycastle.cms.SignerInformationStore(tek)).getEncoded();

        esit("azaltilmis pakette 1 SignerInfo kaldi", "1",
            String.valueOf(new CMSSignedData(new CMSProcessableByteArray(content), kirpik).getSignerInfos().size()));
        // Asıl tuzak: daraltılmış paket kriptografik olarak GEÇERLİ kalır; bu yüzden
        // "geçerli" çıkıp çıkmadığına değil, imzacı kimliklerine bakılır.
        Set<String> kirpikImzalar = Orchestrator.imzalariDogrula(content, kirpik);
        dogru("azaltilmis paket KRIPTOGRAFIK olarak gecerli (asil tuzak bu)", kirpikImzalar != null);
        esit("azaltilmis pakette 1 imzaci kimligi", "1",
            String.valueOf(kirpikImzalar == null ? -1 : kirpikImzalar.size()));
        // The check counts as signature loss even though verification succeeded, because one
        // expected identity is gone.
        dogru("SignerInfo sayisi ESKIDEN KUCUK -> REDDEDILMELI",
            imzaKaybi(imzalar, kirpikImzalar));
        dogru("eksik imzaci kimligi tespit edildi",
            kirpikImzalar != null && !kirpikImzalar.containsAll(imzalar));

        // Değişmemiş paket kabul edilmeli.
        Set<String> tumImzalar = Orchestrator.imzalariDogrula(content, sign);
        dogru("degismemis paket kriptografik olarak gecerli", tumImzalar != null);
        dogru("degismemis paket KABUL edilmeli (imza kaybi yok)", !imzaKaybi(imzalar, tumImzalar));
        // Çöp, boş ve null imza "doğrulanamadı" (null) sayılmalı ve imza kaybı olarak reddedilmeli.
        dogru("cop bayt -> dogrulama null", Orchestrator.imzalariDogrula(content, "cop-imza".getBytes()) == null);
        dogru("bos imza -> dogrulama null", Orchestrator.imzalariDogrula(content, new byte[0]) == null);
        dogru("null imza -> dogrulama null", Orchestrator.imzalariDogrula(content, null) == null);
        // Garbage returns null, and null always counts as loss.
        dogru("cop imza REDDEDILIR", imzaKaybi(imzalar, Orchestrator.imzalariDogrula(content, "cop-imza".getBytes())));

        // İçerik değişince doğrulama başarısız olmalı.
        byte[] degisen = content.clone();
        // Only the first 'A' becomes 'B'. The content must contain an 'A' for the copy to differ
        // from the original.
        for (int i = 0; i < degisen.length; i++) {
            if (degisen[i] == 'A') { degisen[i] = 'B'; break; }
        }
        dogru("degistirilmis icerikte dogrulama null", Orchestrator.imzalariDogrula(degisen, sign) == null);
    }

    /**
     * Referans UDF'teki imzaların geçerli olduğunu ve içerik değişince
     * geçersizleştiğini denetler.
     */
    static void testImzaDogrulama(Path udf) throws Exception {
        byte[] ham = Files.readAllBytes(udf);
        byte[][] parca = Orchestrator.unzipUdf(ham);
        dogru("UDF'ten content.xml cikti", parca[0] != null && parca[0].length > 0);
        dogru("UDF'ten sign.sgn cikti", parca[1] != null && parca[1].length > 0);
        List<String[]> imzacilar = Orchestrator.verifySigners(parca[0], parca[1]);
        esit("imza sayisi (referans dosya)", "2", String.valueOf(imzacilar.size()));
        // Alanlar: [0] imzacı, [1] veren ESHS, [6] geçerli, [7] NES, [8] imza zamanı uygun
        for (String[] imzaci : imzacilar) {
            dogru("imza gecerli: " + imzaci[0], "true".equals(imzaci[6]));
            dogru("NES tespit edildi: " + imzaci[0], "true".equals(imzaci[7]));
            dogru("imza zamani uygun: " + imzaci[0], "true".equals(imzaci[8]));
            // The issuer name only needs to be longer than 5 characters as a loose sign that it
            // was read.
            dogru("veren ESHS okundu: " + imzaci[0], imzaci[1].length() > 5);
        }

        // İçerikte tek bir bayt değişince hiçbir imza geçerli kalmamalı.
        byte[] degisen = parca[0].clone();
        for (int i = 0; i < degisen.length; i++) {
            if (degisen[i] == 'A') { degisen[i] = 'B'; break; }
        }
        List<String[]> degisenImzacilar = Orchestrator.verifySigners(degisen, parca[1]);
        boolean hepsiGecersiz = true;
        for (String[] imzaci : degisenImzacilar) {
            if ("true".equals(imzaci[6])) hepsiGecersiz = false;
        }
        dogru("DEGISTIRILMIS belgede imza GECERSIZ olmali", hepsiGecersiz);

        CMSSignedData imzali = new CMSSignedData(new CMSProcessableByteArray(parca[0]), parca[1]);
        dogru("CMS detached (icerik gomulu degil)", new CMSSignedData(parca[1]).getSignedContent() == null);
        esit("SignerInfo sayisi", "2", String.valueOf(imzali.getSignerInfos().size()));
        // Unzipping the same bytes twice must yield identical content, compared by SHA-256.
        esit("tekrar acmada icerik ayni", sha256(parca[0]), sha256(Orchestrator.unzipUdf(ham)[0]));
    }

    static boolean imzaKaybi(Set<String> bekleyen, Set<String> gelen) {
        // Loss means unverifiable (null), fewer identities, or any expected identity missing.
        // Expected {A,B} with got {A} is a loss; got {A,B,C} is not.
        return gelen == null || gelen.size() < bekleyen.size() || !gelen.containsAll(bekleyen);
    }

    /**
     * This collects every [start, length] pair in the whole XML. Unlike offsetleriDenetle, it does
     * not start from "<elements".
     */
    static List<int[]> runlar(String xml) {
        List<int[]> r = new ArrayList<>();
        Matcher m = Pattern
            .compile("startOffset=\"(\\d+)\" length=\"(\\d+)\"").matcher(xml);
        while (m.find()) r.add(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) });
        return r;
    }

    static boolean gecerliJson(String s) {
        // Basit bir tarayıcıyla: dizge içi kaçışsız kontrol karakteri var mı?
        boolean iceride = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (iceride) {
                // A backslash inside a string skips the next character, so \" does not end the
                // string.
                if (c == '\\') { i++; continue; }
                if (c == '"') iceride = false;
                else if (c < 0x20) return false;
            } else if (c == '"') iceride = true;
        }
        // An unterminated string makes the input invalid.
        return !iceride;
    }

    static int satirBas(List<String> b, String on) {
        int n = 0;
        // Counts lines that begin with the given prefix.
        for (String s : b) if (s.startsWith(on)) n++;
        return n;
    }

    /** Yazdırılabilir ASCII dışındaki karakterleri onaltılık kaçışla görünür kılar. */
    static String kod(String metin) {
        if (metin == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < metin.length(); i++) {
            char c = metin.charAt(i);
            if (c >= 0x20 && c <= 0x7E) sb.append(c);
            else sb.append(String.format("\\u%04X", (int) c));
        }
        return sb.toString();
    }

    static void sil(Path p) {
        try (var yol = Files.walk(p)) {
            // Reverse order puts children before their parents, so files are deleted before the
            // directories holding them.
            yol.sorted(java.util.Comparator.reverseOrder()).forEach(dosya -> {
                // Per-file failures are ignored so the walk goes on with the rest.
                try { Files.deleteIfExists(dosya); } catch (Exception ignore) { }
            });
        } catch (Exception e) {
            System.out.println("      (gecici dizin silinemedi: " + p + ")");
        }
    }

    static String sha256(byte[] veri) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(veri);
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters for SHA-256.
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }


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
    String aj = new String(Files.readAllBytes(Paths.get("src/main/java/LocalAgent.java")),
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

    /** Taslak belge: imzaciya WhatsApp daveti gider, imzali teslim bildirimi kaydi DELIVERED yapar;
        taslak uyarisi yalniz sahibe gorunur. Dis servisler 127.0.0.1'de sahte sunucu. */
    static void testDavetVeTeslim() throws Exception {
        System.out.println("\n-- Davet, teslim bildirimi ve belge gorunumu --");
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> giden = new ArrayList<>();
        srv.createContext("/", ex -> {
            giden.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // LLM kotasi dolu (taslak uyarisi dogar); WhatsApp gonderimi kabul edilir
            boolean llm = ex.getRequestURI().getPath().endsWith("/chat/completions");
            byte[] b = (llm ? "{\"error\":\"tokens per day\"}" : "{\"messages\":[{\"id\":\"wamid.DAVET1\"}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(llm ? 429 : 200, b.length); ex.getResponseBody().write(b); ex.close();
        });
        srv.start();
        Path d = Files.createTempDirectory("imzaly-davet-");
        Services.Config eskiCfg = Orchestrator.CFG; Path eskiData = Orchestrator.DATA, eskiSablon = Services.VARSAYILAN_SABLON_DIZIN;
        try {
            Services.VARSAYILAN_SABLON_DIZIN = d;   // varsayilan sablon yok: LLM taslagi, o da olmazsa sabit sablon + bilgiler
            String taban = "http://127.0.0.1:" + srv.getAddress().getPort();
            Files.write(d.resolve("c.properties"), ("llm.api.key=test\nllm.base.url=" + taban + "/v1\n"
                    + "whatsapp.api.key=k\nwhatsapp.api.url=" + taban + "\nwhatsapp.phone.id=123\n"
                    + "whatsapp.app.secret=gizli\nsite.url=https://imza.example\n").getBytes(StandardCharsets.UTF_8));
            Orchestrator.CFG = new Services.Config(d.resolve("c.properties"));
            Orchestrator.DATA = d.resolve("data");
            SahteExchange c = new SahteExchange("POST", "/api/create", "{\"docType\":\"son-tutanak\",\"source\":\"taslak\","
                    + "\"info\":\"Arabuluculuk Numaras\u0131 : 2026/4321\",\"signers\":[{\"ad\":\"Ali Veli\",\"rol\":\"Taraf 1\","
                    + "\"email\":\"\",\"telefon\":\"0532 000 00 00\"},{\"ad\":\" \u200b \",\"telefon\":\"0533 000 00 00\"}]}");
            Orchestrator.apiCreate(c);
            esit("taslak olusturuldu: 200", "200", String.valueOf(c.kod));
            int i = c.yanit().indexOf("\"id\":\"");
            Orchestrator.Doc doc = Orchestrator.DOCS.get(c.yanit().substring(i + 6, c.yanit().indexOf('"', i + 6)));
            dogru("belge kaydedildi", doc != null && Files.exists(Orchestrator.DATA.resolve(doc.id).resolve("meta.txt")));
            if (doc == null) return;
            esit("anlamsiz adli imzaci atlandi", "1", String.valueOf(doc.signers.size()));
            dogru("taslak uyarisi belgede", doc.taslakUyari.contains("kullan\u0131m s\u0131n\u0131r\u0131"));
            esit("davet notu SENT", "SENT", doc.notes.isEmpty() ? "" : doc.notes.get(0).durum);
            esit("wamid dizine girdi", doc.id, Orchestrator.MSGID2DOC.get("wamid.DAVET1"));
            dogru("davet kisiye ozel baglanti ve konuyla gitti", giden.stream().anyMatch(g -> g.startsWith("/123/messages")
                    && g.contains("token=" + doc.signers.get(0).token) && g.contains("2026/4321 say\u0131l\u0131 Arabuluculuk Son Tutana\u011f\u0131")));

            // Teslim bildirimi: yanlis imzali olay hicbir seyi degistirmez, dogru imzali DELIVERED yapar
            String olay = "{\"entry\":[{\"changes\":[{\"value\":{\"statuses\":[{\"id\":\"wamid.DAVET1\",\"status\":\"delivered\"}]}}]}]}";
            SahteExchange w1 = new SahteExchange("POST", "/api/whatsapp", olay);
            w1.istekB.add("X-Hub-Signature-256", "sha256=" + "0".repeat(64));
            Orchestrator.apiWhatsapp(w1);
            esit("yanlis imzali webhook: 403", "403", String.valueOf(w1.kod));
            esit("yanlis imzali olay durumu degistirmedi", "SENT", doc.notes.get(0).durum);
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec("gizli".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            SahteExchange w2 = new SahteExchange("POST", "/api/whatsapp", olay);
            w2.istekB.add("X-Hub-Signature-256", "sha256=" + GuncellemeImzala.hex(mac.doFinal(olay.getBytes(StandardCharsets.UTF_8))));
            Orchestrator.apiWhatsapp(w2);
            esit("imzali webhook: 200", "200", String.valueOf(w2.kod));
            esit("teslim olayi notu DELIVERED yapti", "DELIVERED", doc.notes.get(0).durum);

            // Belgeyi anahtarla acma: uyari yalniz sahibe
            SahteExchange b1 = new SahteExchange("GET", "/api/belge?token=" + doc.ownerToken, "");
            Orchestrator.apiBelge(b1);
            dogru("sahip gorunumunde uyari var", b1.kod == 200 && b1.yanit().contains("taslakUyari"));
            SahteExchange b2 = new SahteExchange("GET", "/api/belge?token=" + doc.signers.get(0).token, "");
            Orchestrator.apiBelge(b2);
            dogru("imzaci gorunumunde uyari ve anahtar yok", b2.kod == 200 && !b2.yanit().contains("taslakUyari")
                    && !b2.yanit().contains(doc.ownerToken));
            SahteExchange b3 = new SahteExchange("GET", "/api/belge?token=YOK", "");
            Orchestrator.apiBelge(b3);
            esit("bilinmeyen anahtar: 404", "404", String.valueOf(b3.kod));
            Orchestrator.DOCS.remove(doc.id);
        } finally {
            srv.stop(0);
            Orchestrator.CFG = eskiCfg; Orchestrator.DATA = eskiData; Services.VARSAYILAN_SABLON_DIZIN = eskiSablon;
            sil(d);
        }
    }

    /** /api/extract duz metindeki taraflari (LLM yoksa regex) dondurur. */
    static void testTarafCikarimUcu() throws Exception {
        Services.Config eski = Orchestrator.CFG;
        Orchestrator.CFG = new Services.Config(Paths.get("test-yok.properties"));
        try {
            SahteExchange e = new SahteExchange("POST", "/api/extract", "{\"text\":"
                    + Services.jstr("Arabulucu : Melek Ozan\nTaraf 1\nAd\u0131 Soyad\u0131 : Ali Veli, ali@ornek.example\n"
                    + "Taraf 2\nAd\u0131 Soyad\u0131 : Aksigorta A.\u015e.") + "}");
            Orchestrator.apiExtract(e);
            Map<String, Object> j = Services.obj(Services.parseJson(e.yanit()));
            List<Object> t = Services.arr(j.get("taraflar"));
            esit("extract: 3 taraf", "3", String.valueOf(t.size()));
            dogru("extract: e-postasiyla taraf 1", e.yanit().contains("\"ad\":\"Ali Veli\"") && e.yanit().contains("ali@ornek.example"));
            dogru("extract: kurum onerisi geldi", e.yanit().contains("epostaOneri"));
        } finally { Orchestrator.CFG = eski; }
    }

    /** main ile baslayan sunucu kendi portunda belge olusturur; yeniden baslayinca belge anahtariyla acilir. */
    static void testSunucuYenidenBaslatma() throws Exception {
        System.out.println("\n-- Sunucu: baslat, olustur, yeniden baslat --");
        Path d = Files.createTempDirectory("imzaly-sunucu-");
        int port;
        try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
        try {
            Process p = sunucuBaslat(d, port);
            String yanit = istek("POST", port, "/api/create", "{\"docType\":\"toplanti\",\"source\":\"taslak\",\"info\":\"Ali Veli\","
                    + "\"signers\":[{\"ad\":\"Ali Veli\",\"email\":\"ali@ornek.example\"}]}");
            p.destroy(); p.waitFor();
            String sahip = Services.str(Services.obj(Services.parseJson(yanit)).get("ownerToken"));
            dogru("sunucu portunda belge olusturdu", !sahip.isEmpty());
            p = sunucuBaslat(d, port);
            String geri = istek("GET", port, "/api/belge?token=" + sahip, null);
            p.destroy(); p.waitFor();
            dogru("yeniden baslatmadan sonra belge anahtariyla acildi",
                    geri.contains("\"docType\":\"toplanti\"") && geri.contains("\"name\":\"Ali Veli\""));
        } finally { sil(d); }
    }

    static Process sunucuBaslat(Path dizin, int port) throws Exception {
        // Sunucu gecici dizinde calisir; sinif yolu mutlak olmali
        StringBuilder cp = new StringBuilder();
        for (String p : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
            cp.append(cp.length() > 0 ? java.io.File.pathSeparator : "").append(Paths.get(p).toAbsolutePath());
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp.toString(), "Orchestrator").directory(dizin.toFile()).redirectErrorStream(true)
                .redirectOutput(dizin.resolve("sunucu.log").toFile());
        pb.environment().put("IMZALY_PORT", String.valueOf(port));
        Process p = pb.start();
        for (int i = 0; i < 100 && !Files.readString(dizin.resolve("sunucu.log")).contains("dinliyor"); i++) Thread.sleep(100);
        return p;
    }

    /** Sunucuya HTTP istegi; baglanti kurulamazsa bos yanit. */
    static String istek(String metod, int port, String yol, String govde) {
        try {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + yol).openConnection();
        c.setRequestMethod(metod);
        if (govde != null) { c.setDoOutput(true); c.getOutputStream().write(govde.getBytes(StandardCharsets.UTF_8)); }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { return ""; }
    }

// ----------------------------------------------------------------------------
//  Araclar kendi surecinde, kullanicinin calistirdigi gibi: LocalAgent,
//  ArsivAktar, GuncellemeImzala. Girdi gecici dizinde uretilir, sonra silinir.
// ----------------------------------------------------------------------------

/** Araci ayri bir java sureci olarak kosar (bu testin sinif yoluyla); cikis kodunu dondurur. */
static int arac(String... args) throws Exception {
    List<String> komut = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
    komut.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(komut).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // A tool that hangs counts as a failure (-1) instead of stalling the whole run.
    if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); return -1; }
    return p.exitValue();
}

/** Tek girdili zip yazar (UDF: content.xml, DOCX: word/document.xml). */
static void zipYaz(Path f, String girdi, String xml) throws IOException {
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f))) {
        z.putNextEntry(new ZipEntry(girdi));
        z.write(xml.getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
    }
}

static void testLocalAgentDurum() throws Exception {
    // Ajan surum.txt'yi kendi sinif dizininde arar: LocalAgent.class gecici dizine
    // kopyalanir ve sinif yolunun basina konur (Services gerisinden gelir).
    Path dir = Files.createTempDirectory("imzaly-ajan-test-");
    Process p = null;
    try {
        try (InputStream in = LocalAgent.class.getResourceAsStream("LocalAgent.class")) {
            Files.copy(in, dir.resolve("LocalAgent.class"));
        }
        Files.write(dir.resolve("surum.txt"), "3.4.5\r\n".getBytes(StandardCharsets.UTF_8));
        // If the fixed port is taken (say, by a real agent) the answer would come from that
        // process, so the test stops with one clear failure instead.
        try (ServerSocket s = new ServerSocket(LocalAgent.PORT, 1, InetAddress.getLoopbackAddress())) {
        } catch (IOException e) {
            dogru("port " + LocalAgent.PORT + " bos (calisan ajan kapatilmali)", false);
            return;
        }
        p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", dir + System.getProperty("path.separator") + System.getProperty("java.class.path"),
                "LocalAgent").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String cevap = null;
        // Up to 10 s for the agent to start listening.
        for (int i = 0; i < 50 && cevap == null; i++) {
            try (InputStream in = URI.create("http://127.0.0.1:" + LocalAgent.PORT + "/status").toURL().openStream()) {
                cevap = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) { Thread.sleep(200); }
        }
        esit("ajan /status uygulama dizinindeki surum.txt'yi bildiriyor", "{\"surum\":\"3.4.5\"}", cevap);
    } finally {
        if (p != null) { p.destroy(); p.waitFor(10, TimeUnit.SECONDS); }
        sil(dir);
    }
}

static void testArsivAktar() throws Exception {
    Path dir = Files.createTempDirectory("imzaly-arsiv-test-");
    Path eski = Services.SABLON_DIZIN;
    try {
        Path arsiv = Files.createDirectories(dir.resolve("arsiv"));
        String govde = "Taraflar arabulucu huzurunda bir araya gelerek uyusmazligi gorustu.\n".repeat(14);
        String alanlar = "Dosya No: 2024/117\nBasvuru Tarihi: 12.03.2024\nArabulucu: Ayse Kaya\n"
                + "Basvuran: Ali Veli\nKarsi Taraf: Deniz Ltd\nKonu: Iscilik alacagi\n";
        // A (UDF, en yuksek puan) ve yalniz rakamlari farkli kopyasi: tek ornek sayilmali.
        String a = "SON TUTANAK ORNEK-A\n" + alanlar + govde + "MUZAKERE NETICESI\nIMZALAR\n";
        zipYaz(arsiv.resolve("a1.udf"), "content.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<template><content><![CDATA[" + a + "]]></content></template>");
        zipYaz(arsiv.resolve("a2.udf"), "content.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<template><content><![CDATA[" + a.replace("2024", "2023").replace("117", "842")
                + "]]></content></template>");
        // B (DOCX) ikinci; C (alansiz, dusuk puan) adet 2 sinirina takilir.
        String b = "SON TUTANAK ORNEK-B\n" + alanlar + govde + "IMZA\n";
        String c = "SON TUTANAK ORNEK-C\n" + govde;
        String d = "BILGILENDIRME TUTANAGI ORNEK-D\n" + alanlar + govde;
        String e = "Tur bilgisi olmayan bir yazi ORNEK-E\n" + alanlar + govde;
        String[][] docx = {{"b.docx", b}, {"c.docx", c}, {"d.docx", d}, {"e.docx", e}};
        for (String[] x : docx) {
            StringBuilder xml = new StringBuilder("<w:document><w:body>");
            // Alan satirlarinda ":" ile deger arasinda ayri bir <w:tab/> run'i (sekme yok sayilir).
            for (String satir : x[1].split("\n")) xml.append("<w:p><w:r><w:t>").append(satir.replace(": ",
                    ":</w:t></w:r><w:r><w:tab/></w:r><w:r><w:t xml:space=\"preserve\"> ")).append("</w:t></w:r></w:p>");
            zipYaz(arsiv.resolve(x[0]), "word/document.xml", xml.append("</w:body></w:document>").toString());
        }
        // Kisa belge (400 karakter alti) turu taninsa da atlanir.
        zipYaz(arsiv.resolve("kisa.udf"), "content.xml", "<template><content><![CDATA[ANLASMA BELGESI\n"
                + alanlar + "]]></content></template>");

        Path data = dir.resolve("data");
        esit("ArsivAktar cikis kodu", "0", String.valueOf(arac("ArsivAktar", arsiv.toString(), data.toString(), "2")));
        String yazilan;
        try (var ls = Files.list(data.resolve("sablonlar"))) { yazilan = ls.map(f -> f.getFileName().toString()).sorted().toList().toString(); }
        esit("yalniz taninan turlere dosya (kisa ve bilinmeyen yok)", "[bilgilendirme.txt, son-tutanak.txt]", yazilan);
        String st = new String(Files.readAllBytes(data.resolve("sablonlar/son-tutanak.txt")), StandardCharsets.UTF_8);
        esit("adet sinirina kadar ornek", "2", String.valueOf(say(st, "--- GIRDI ---")));
        esit("rakam farkli kopya tek ornek", "1", String.valueOf(say(st, "ORNEK-A")));
        dogru("puan sirasi: B alindi, C sinira takildi", st.contains("ORNEK-B") && !st.contains("ORNEK-C"));

        // Yazilan dosya ornek kutuphanesinin okudugu bicimde; DOCX paragraflari satir olur,
        // alan satirlari GIRDI'ye gecer.
        Services.SABLON_DIZIN = data.resolve("sablonlar");
        List<String[]> ornekler = Services.ornekleriOku("bilgilendirme");
        dogru("ornekleriOku yazilani okuyor", ornekler.size() == 1 && ornekler.get(0)[1].startsWith("BILGILENDIRME TUTANAGI ORNEK-D")
                && ornekler.get(0)[0].startsWith("Dosya No: 2024/117\nBasvuru Tarihi: 12.03.2024"));

        Path rapor = dir.resolve("rapor");
        esit("--rapor cikis kodu", "0", String.valueOf(arac("ArsivAktar", arsiv.toString(), rapor.toString(), "--rapor")));
        dogru("--rapor hicbir sey yazmiyor", !Files.exists(rapor));
    } finally { Services.SABLON_DIZIN = eski; sil(dir); }
}

static void testGuncellemeImzala() throws Exception {
    Path dir = Files.createTempDirectory("imzaly-guncelleme-test-");
    try {
        String key = dir.resolve("anahtar/imzaly-guncelleme.key").toString();
        String pub = dir.resolve("anahtar/imzaly-guncelleme.pub").toString();
        esit("--uret anahtar cifti", "0", String.valueOf(arac("GuncellemeImzala", "--uret", dir.resolve("anahtar").toString())));
        byte[] ozel = Files.readAllBytes(Paths.get(key));
        esit("--uret ikinci kez REDDEDILIR", "3", String.valueOf(arac("GuncellemeImzala", "--uret", dir.resolve("anahtar").toString())));
        dogru("ozel anahtar ezilmedi", Arrays.equals(ozel, Files.readAllBytes(Paths.get(key))));

        Path jar = dir.resolve("imzaly-1.0.jar");
        Files.write(jar, "ajan jar icerigi".getBytes(StandardCharsets.UTF_8));
        String json = dir.resolve("guncelleme.json").toString();
        esit("--imzala", "0", String.valueOf(arac("GuncellemeImzala", "--imzala", key, jar.toString(), "1.5", json)));
        String j = new String(Files.readAllBytes(Paths.get(json)), StandardCharsets.UTF_8);
        String sha = sha256(Files.readAllBytes(jar));
        dogru("json jar'in sha256'sini ve imzayi tasiyor", j.contains("\"sha256\":\"" + sha + "\"") && j.matches(".*\"imza\":\"[A-Za-z0-9+/=]{80,}\".*"));
        Path beta = dir.resolve("beta.json");
        esit("surumNormal'in degistirdigi surum REDDEDILIR", "3",
                String.valueOf(arac("GuncellemeImzala", "--imzala", key, jar.toString(), "1.5-beta", beta.toString())));
        dogru("reddedilen surum icin json yazilmadi", !Files.exists(beta));

        esit("--dogrula saglam guncelleme", "0", String.valueOf(arac("GuncellemeImzala", "--dogrula", pub, json, jar.toString())));
        Path jar2 = dir.resolve("degisik.jar");
        Files.write(jar2, "ajan jar icerigi!".getBytes(StandardCharsets.UTF_8));
        esit("--dogrula degismis jar", "4", String.valueOf(arac("GuncellemeImzala", "--dogrula", pub, json, jar2.toString())));
        // Imza surumu de kapsar: surumu degistirilmis json'un imzasi tutmaz.
        Path sahte = dir.resolve("sahte.json");
        Files.write(sahte, j.replace("\"surum\":\"1.5\"", "\"surum\":\"9.9\"").getBytes(StandardCharsets.UTF_8));
        esit("--dogrula imzasi tutmayan json", "4", String.valueOf(arac("GuncellemeImzala", "--dogrula", pub, sahte.toString(), jar.toString())));
    } finally { sil(dir); }
}

    /** PocSign, kart yerine SoftHSM2 token'i (stubs/softhsm-kur.sh) ile imzalar. PIN, Xvfb
        uzerindeki Swing penceresine xdotool ile yazilir. Dogru PIN'de cikti dosyanin ayrik CMS
        imzasidir ve token sertifikasiyla dogrulanir; yanlis PIN'de cikti dosyasi olusmaz. */
    static void testPocSignKart() throws Exception {
        System.out.println("\n-- PocSign: SoftHSM2 token ile kart imzasi --");
        String eksik = komut(null, 10, "sh", "-c", "for a in Xvfb xdotool softhsm2-util pkcs11-tool openssl; do "
                + "command -v $a >/dev/null || { echo $a; exit 0; }; done").trim();
        if (!eksik.isEmpty()) { System.out.println("  ATLANDI: " + eksik + " yok"); return; }
        Path dizin = Files.createTempDirectory("pocsign-kart");
        Process xvfb = null;
        try {
            String pin = "4321";
            String kurulum = komut(null, 60, "sh", "stubs/softhsm-kur.sh", dizin.toString(), pin);
            Path cfg = dizin.resolve("pkcs11.cfg");
            dogru("token kuruldu (pkcs11.cfg)", Files.exists(cfg));
            if (!Files.exists(cfg)) { System.out.println(kurulum); return; }
            // -displayfd 1: Xvfb bos bir ekran numarasi secer ve onu stdout'a yazar.
            Path ekranNo = dizin.resolve("ekran.txt");
            xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp")
                    .redirectOutput(ekranNo.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String ekran = "";
            for (int i = 0; i < 100 && ekran.isEmpty(); i++) {
                Thread.sleep(100);
                ekran = Files.readString(ekranNo).trim();
            }
            dogru("Xvfb basladi", !ekran.isEmpty());
            if (ekran.isEmpty()) return;
            Map<String, String> ortam = Map.of("DISPLAY", ":" + ekran,
                    "SOFTHSM2_CONF", dizin.resolve("softhsm2.conf").toString());
            byte[] veri = "PocSign kart testi\n\u00e7\u011f\u0131\u00f6\u015f\u00fc\n".getBytes(StandardCharsets.UTF_8);
            Path veriDosya = dizin.resolve("veri.txt");
            Files.write(veriDosya, veri);
            // Once dogru, sonra yanlis PIN; her biri ayri PocSign sureci (PocSign System.exit ile biter).
            for (String denenen : new String[]{pin, "9999"}) {
                boolean dogruPin = denenen.equals(pin);
                Path cikti = dizin.resolve(dogruPin ? "cikti.sgn" : "yanlis.sgn");
                ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                        "-cp", System.getProperty("java.class.path"), "PocSign", veriDosya.toString(), cikti.toString(),
                        cfg.toString()).redirectErrorStream(true).redirectOutput(dizin.resolve("pocsign.log").toFile());
                pb.environment().putAll(ortam);
                Process poc = pb.start();
                try {
                    // Pencere yoneticisi yok: pencere tus almaz, once alana tiklanir. Alan ustte ortada,
                    // OK dugmesi alt satirda ortanin solunda (Metal gorunumu, 262x90 pencere).
                    String g = komut(ortam, 30, "xdotool", "search", "--sync", "--onlyvisible", "--name", "PIN",
                            "getwindowgeometry", "--shell");
                    java.util.Properties p = new java.util.Properties();
                    p.load(new java.io.StringReader(g));
                    dogru((dogruPin ? "dogru" : "yanlis") + " PIN: pencere acildi", p.getProperty("WIDTH") != null);
                    if (p.getProperty("WIDTH") == null) return;
                    int x = Integer.parseInt(p.getProperty("X")), y = Integer.parseInt(p.getProperty("Y"));
                    int w = Integer.parseInt(p.getProperty("WIDTH")), h = Integer.parseInt(p.getProperty("HEIGHT"));
                    // 'type' kendinden sonraki her argumani metin sayar, bu yuzden zincirin sonunda durur.
                    komut(ortam, 30, "xdotool", "mousemove", "" + (x + w / 2), "" + (y + 26), "click", "1",
                            "sleep", "0.3", "type", "--delay", "50", denenen);
                    komut(ortam, 30, "xdotool", "sleep", "0.3", "mousemove", "" + (x + w / 2 - 38), "" + (y + h - 26), "click", "1");
                    boolean bitti = poc.waitFor(60, TimeUnit.SECONDS);
                    String log = Files.readString(dizin.resolve("pocsign.log"));
                    dogru((dogruPin ? "dogru" : "yanlis") + " PIN: PocSign sona erdi", bitti);
                    if (!dogruPin) {
                        dogru("yanlis PIN: hata koduyla cikti", bitti && poc.exitValue() != 0);
                        dogru("yanlis PIN: cikti dosyasi yok", !Files.exists(cikti));
                        continue;
                    }
                    esit("dogru PIN: cikis kodu 0", "0", bitti ? String.valueOf(poc.exitValue()) : "bitmedi");
                    dogru("dogru PIN: imzaci yazildi", log.contains("Imzaci: ") && log.contains("CN=POC Test Imzaci"));
                    if (!Files.exists(cikti)) { dogru("dogru PIN: cikti dosyasi var", false); System.out.println(log); break; }
                    byte[] sgn = Files.readAllBytes(cikti);
                    // Ayrik imza: kapta icerik yok, dogrulama veri dosyasiyla yapilir.
                    dogru("imza ayrik (icerik gomulu degil)", new CMSSignedData(sgn).getSignedContent() == null);
                    CMSSignedData imza = new CMSSignedData(new CMSProcessableByteArray(veri), sgn);
                    SignerInformation si = imza.getSignerInfos().getSigners().iterator().next();
                    X509CertificateHolder sert = (X509CertificateHolder) imza.getCertificates()
                            .getMatches(si.getSID()).iterator().next();
                    // Kaptaki sertifika, kurulum betiginin token'a yazdigi sertifikadir.
                    X509Certificate tokenSert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dizin.resolve("imzaci.pem"))));
                    dogru("kaptaki sertifika token sertifikasi", Arrays.equals(sert.getEncoded(), tokenSert.getEncoded()));
                    dogru("imza veri dosyasi uzerinde dogrulandi", Orchestrator.imzalariDogrula(veri, sgn) != null);
                } finally {
                    poc.destroyForcibly();
                }
            }
        } finally {
            if (xvfb != null) { xvfb.destroy(); xvfb.waitFor(10, TimeUnit.SECONDS); }
            sil(dizin);
        }
    }

    /** Komutu calistirir, en cok 'saniye' bekler (sonra oldurur) ve stdout+stderr'i dondurur. */
    static String komut(Map<String, String> ortam, int saniye, String... komut) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(komut).redirectErrorStream(true);
        if (ortam != null) pb.environment().putAll(ortam);
        Path log = Files.createTempFile("komut", ".log");
        pb.redirectOutput(log.toFile());
        Process p = pb.start();
        if (!p.waitFor(saniye, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        String cikti = Files.readString(log);
        Files.deleteIfExists(log);
        return cikti;
    }

// ----------------------------------------------------------------------------
//  E-posta — gercek SMTP sunucusu (stubs/smtp-sahte.sh, aiosmtpd) 127.0.0.1'de:
//  STARTTLS zorunlu, sertifika "localhost" adina, AUTH LOGIN tek kullanici.
// ----------------------------------------------------------------------------
static void testEpostaGonderimi() throws Exception {
    System.out.println("\n[TEST] E-posta: STARTTLS + AUTH LOGIN (sahte SMTP sunucusu)");
    Path d = Files.createTempDirectory("imzaly-smtp-test-");
    int port;
    try (ServerSocket bos = new ServerSocket(0)) { port = bos.getLocalPort(); }
    Path gunluk = d.resolve("smtp.log");
    Process smtp = new ProcessBuilder("bash", "stubs/smtp-sahte.sh", String.valueOf(port), d.toString(),
            "posta@imzala.example", "dogru-parola").redirectErrorStream(true).redirectOutput(gunluk.toFile()).start();
    try {
        // The script prints "hazir" once the certificate, the truststore and the listener exist.
        for (int i = 0; i < 150 && smtp.isAlive()
                && !(Files.exists(gunluk) && new String(Files.readAllBytes(gunluk), StandardCharsets.UTF_8).contains("hazir")); i++)
            Thread.sleep(100);
        // The default SSL context is built at its first use and then kept, so the store must be
        // set before anything in this JVM has used SSL; nothing before this test does.
        System.setProperty("javax.net.ssl.trustStore", d.resolve("truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "degistir");
        String taban = "mail.smtp.host=localhost\nmail.smtp.port=" + port
                + "\nmail.smtp.user=posta@imzala.example\nmail.from=posta@imzala.example\n";
        Path p = d.resolve("a.properties");
        Files.write(p, (taban + "mail.smtp.pass=dogru-parola\n").getBytes(StandardCharsets.UTF_8));
        String konu = "\u0130mza daveti: \u00e7\u00f6z\u00fcm", govde = ".\nMerhaba \u015eule,\n.\n.\n.net uzantili ek\nimza ba\u011flant\u0131s\u0131";
        dogru("STARTTLS + AUTH ile ileti teslim edildi",
              Services.sendEmail(new Services.Config(p), "taraf@ornek.example", konu, govde));
        List<Path> iletiler = new ArrayList<Path>();
        try (var s = Files.list(d.resolve("posta"))) { s.forEach(iletiler::add); }
        esit("sunucuda bir ileti var", "1", String.valueOf(iletiler.size()));
        String ileti = iletiler.isEmpty() ? "" : new String(Files.readAllBytes(iletiler.get(0)), StandardCharsets.UTF_8);
        dogru("konu =?UTF-8?B? ile kodlu", ileti.contains("Subject: =?UTF-8?B?"
              + Base64.getEncoder().encodeToString(konu.getBytes(StandardCharsets.UTF_8)) + "?="));
        // Every line starting with a dot is doubled on the wire and restored by the server, so the body
        // (a lone dot line or a line like ".net" included) arrives whole.
        dogru("govde (tek noktali satir dahil) aynen ulasti", ileti.contains(govde.replace("\n", "\r\n")));

        Path p2 = d.resolve("b.properties");
        Files.write(p2, (taban + "mail.smtp.pass=yanlis\n").getBytes(StandardCharsets.UTF_8));
        dogru("reddedilen parola -> false",
              !Services.sendEmail(new Services.Config(p2), "taraf@ornek.example", konu, govde));
        Path p3 = d.resolve("c.properties");
        Files.write(p3, (taban.replace("=localhost", "=127.0.0.1") + "mail.smtp.pass=dogru-parola\n").getBytes(StandardCharsets.UTF_8));
        dogru("sertifika adi tutmayan sunucu (127.0.0.1) -> false",
              !Services.sendEmail(new Services.Config(p3), "taraf@ornek.example", konu, govde));
    } finally {
        smtp.destroy();
        smtp.waitFor();
        sil(d);
    }
}

// ----------------------------------------------------------------------------
//  SMS — netgsm (sms.netgsm.url) ve genel saglayici (sms.api.url, {to}/{text}),
//  yerel sahte HTTP sunucusuna. Hata yaniti false dondurur.
// ----------------------------------------------------------------------------
static void testSmsGonderimi() throws Exception {
    System.out.println("\n[TEST] SMS: netgsm ve genel saglayici");
    final List<String> sorgular = new ArrayList<String>();
    final String[] netgsmYanit = { "00 123456" };
    final int[] genelKod = { 200 };
    HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/sms/send/get/", ex -> {
        sorgular.add(java.net.URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
        byte[] b = netgsmYanit[0].getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close();
    });
    srv.createContext("/gonder", ex -> {
        sorgular.add(java.net.URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
        byte[] b = "OK".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(genelKod[0], b.length); ex.getResponseBody().write(b); ex.close();
    });
    srv.setExecutor(null);
    srv.start();
    String adres = "http://127.0.0.1:" + srv.getAddress().getPort();
    Path d = Files.createTempDirectory("imzaly-sms-test-");
    String metin = "\u0130mza daveti: https://imzala.example/s/abc";
    try {
        Path p = d.resolve("n.properties");
        Files.write(p, ("sms.netgsm.url=" + adres + "/sms/send/get/\nsms.api.user=kullanici\nsms.api.key=anahtar\n"
                + "sms.sender=IMZALY\n").getBytes(StandardCharsets.UTF_8));
        Services.Config netgsm = new Services.Config(p);
        dogru("netgsm '00 <id>' -> gonderildi", Services.sendSms(netgsm, "+90 532 123 45 67", metin));
        String q = sorgular.isEmpty() ? "" : sorgular.get(0);
        dogru("netgsm sorgusu: kullanici, parola, 5xx numara, metin, baslik",
              q.contains("usercode=kullanici&password=anahtar&gsmno=5321234567&message=" + metin + "&msgheader=IMZALY"));
        netgsmYanit[0] = "30";
        dogru("netgsm hata kodu -> false", !Services.sendSms(netgsm, "05321234567", metin));

        Path p2 = d.resolve("g.properties");
        Files.write(p2, ("sms.provider=genel\nsms.api.url=" + adres + "/gonder?to={to}&text={text}\n").getBytes(StandardCharsets.UTF_8));
        Services.Config genel = new Services.Config(p2);
        sorgular.clear();
        dogru("genel saglayici -> gonderildi", Services.sendSms(genel, "0532 123 45 67", metin));
        esit("genel saglayici {to}/{text} dolduruldu", "to=5321234567&text=" + metin, sorgular.isEmpty() ? "" : sorgular.get(0));
        genelKod[0] = 500;
        dogru("genel saglayici HTTP 500 -> false", !Services.sendSms(genel, "0532 123 45 67", metin));
    } finally {
        srv.stop(0);
        sil(d);
    }
}

// ----------------------------------------------------------------------------
//  WhatsApp Cloud API — whatsapp.api.url'deki yerel sahte sunucuya. Basarida
//  null ve wamid; hata yanitinda yoneticiye gosterilecek sade sebep.
// ----------------------------------------------------------------------------
static void testWhatsappGonderimi() throws Exception {
    System.out.println("\n[TEST] WhatsApp gonderimi (whatsapp.api.url)");
    final List<String> istekler = new ArrayList<String>();
    final int[] kod = { 200 };
    final String[] yanit = { "" };
    HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/", ex -> {
        istekler.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] b = yanit[0].getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(kod[0], b.length); ex.getResponseBody().write(b); ex.close();
    });
    srv.setExecutor(null);
    srv.start();
    Path d = Files.createTempDirectory("imzaly-wa-test-");
    try {
        Path p = d.resolve("w.properties");
        Files.write(p, ("whatsapp.api.key=anahtar\nwhatsapp.phone.id=12345\nwhatsapp.api.url=http://127.0.0.1:"
                + srv.getAddress().getPort() + "/v21.0\n").getBytes(StandardCharsets.UTF_8));
        Services.Config cfg = new Services.Config(p);
        String wamid = "wamid." + java.util.UUID.randomUUID().toString().replace("-", "");
        yanit[0] = "{\"messaging_product\":\"whatsapp\",\"messages\":[{\"id\":\"" + wamid + "\"}]}";
        String[] cikan = new String[1];
        esit("basarida sebep yok (null)", null,
             Services.whatsappGonder(cfg, "0532 123 45 67", "Son Tutanak", "https://imzala.example/s/x", cikan));
        esit("wamid yazildi", wamid, cikan[0]);
        String istek = istekler.isEmpty() ? "" : istekler.get(0);
        dogru("istek /v21.0/12345/messages yoluna Bearer anahtarla gitti", istek.startsWith("/v21.0/12345/messages Bearer anahtar "));
        dogru("numara 90'li bicimde gitti", istek.contains("\"to\":\"905321234567\""));

        kod[0] = 400;
        yanit[0] = "{\"error\":{\"message\":\"Message undeliverable\",\"type\":\"OAuthException\",\"code\":131047}}";
        cikan[0] = null;
        esit("131047 -> sade sebep", "24 saatlik pencere kapal\u0131 \u2014 onayl\u0131 \u015fablon gerekiyor",
             Services.whatsappGonder(cfg, "905321234567", "Son Tutanak", "https://imzala.example/s/x", cikan));
        esit("hatada wamid yazilmadi", null, cikan[0]);
    } finally {
        srv.stop(0);
        sil(d);
    }
}

// ----------------------------------------------------------------------------
//  Bildirim kaydi — Services.NOTES ve <store>/notifications.log; durum,
//  kanalin anahtari tanimli mi ona gore.
// ----------------------------------------------------------------------------
static void testBildirimKaydi() throws Exception {
    System.out.println("\n[TEST] Bildirim kaydi (NOTES + notifications.log)");
    Path d = Files.createTempDirectory("imzaly-bildirim-test-");
    int once = Services.NOTES.size();
    try {
        Path p = d.resolve("c.properties");
        Files.write(p, "whatsapp.api.key=anahtar\n".getBytes(StandardCharsets.UTF_8));
        Services.Config cfg = new Services.Config(p);
        Services.notify(cfg, d, "whatsapp", "0532 111 22 33", "Imza daveti", "govde", "https://imzala.example/s/abc");
        Services.notify(cfg, d, "email", "a@ornek.example", "Bilgi", "govde", "https://imzala.example/s/def");
        esit("NOTES'a iki kayit eklendi", "2", String.valueOf(Services.NOTES.size() - once));
        Services.Note n = Services.NOTES.get(once);
        esit("kayit: kanal/alici/konu/baglanti", "whatsapp|0532 111 22 33|Imza daveti|https://imzala.example/s/abc",
             n.channel + "|" + n.to + "|" + n.subject + "|" + n.link);
        esit("anahtarli kanal -> hazir", "hazir(anahtar var)", n.status);
        esit("sunucusu tanimsiz e-posta -> LOG", "LOG", Services.NOTES.get(once + 1).status);
        List<String> satirlar = Files.readAllLines(d.resolve("notifications.log"), StandardCharsets.UTF_8);
        esit("gunlukte iki satir", "2", String.valueOf(satirlar.size()));
        dogru("gunluk satiri kanal, alici, konu ve baglantiyi tasiyor", satirlar.size() > 0
              && satirlar.get(0).endsWith(" | whatsapp | -> 0532 111 22 33 | Imza daveti | https://imzala.example/s/abc"));
    } finally {
        while (Services.NOTES.size() > once) Services.NOTES.remove(Services.NOTES.size() - 1);
        sil(d);
    }
}

// ----------------------------------------------------------------------------
//  Ornek kutuphanesi — data/sablonlar/<tur>.txt: ekle, oku, sil; dizin
//  disina cikan tur adi reddedilir.
// ----------------------------------------------------------------------------
static void testOrnekKutuphanesi() throws Exception {
    System.out.println("\n[TEST] Ornek kutuphanesi (ornekEkle / ornekleriOku / ornekleriSil)");
    Path eski = Services.SABLON_DIZIN;
    Path d = Files.createTempDirectory("imzaly-ornek-test-");
    try {
        Services.SABLON_DIZIN = d.resolve("sablonlar");
        dogru("kayit yokken bos liste", Services.ornekleriOku("toplanti").isEmpty());
        Services.ornekEkle("toplanti", "Taraf 1: Ali Veli", "ARABULUCULUK TOPLANTI TUTANA\u011eI\nTaraf 1\t: Ali Veli");
        Services.ornekEkle("toplanti", null, "IKINCI ORNEK");
        List<String[]> l = Services.ornekleriOku("toplanti");
        esit("iki ornek okundu", "2", String.valueOf(l.size()));
        if (l.size() == 2) {
            esit("ilk ornek: girdi | cikti", "Taraf 1: Ali Veli|ARABULUCULUK TOPLANTI TUTANA\u011eI\nTaraf 1\t: Ali Veli",
                 l.get(0)[0] + "|" + l.get(0)[1]);
            esit("girdisiz ornek", "|IKINCI ORNEK", l.get(1)[0] + "|" + l.get(1)[1]);
        }
        Services.ornekleriSil("toplanti");
        dogru("silinince bos liste", Services.ornekleriOku("toplanti").isEmpty());
        boolean reddedildi = false;
        try { Services.ornekEkle("../x", "", "kacak"); } catch (IOException e) { reddedildi = true; }
        dogru("dizin disina cikan tur adi reddedildi", reddedildi && !Files.exists(d.resolve("x.txt")));
    } finally {
        Services.SABLON_DIZIN = eski;
        sil(d);
    }
}
}
