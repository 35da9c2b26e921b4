import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Regresyon testleri. Turkce karakterler ASCII kacis ile yazilir.
 */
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
        testWhatsappWebhook();
        testKurumRehberi();
        testBozukUdfReddi();
        testDavetKonusu();
        testImzaKabinda();
        testDogrulaUcu();
        testTamamlandiBildirimi();
        testKimlikBaglama();
        testToplantiVeSure();
        testHizSiniri();
        testGoruntuleyici();
        testSilmeVeKayit();
        testOtomatikTemizlik();
        testDosyaPanosu();
        testKatilmadiVeUyap();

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
        java.util.List<int[]> r = runlar(xml);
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

}
