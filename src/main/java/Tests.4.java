import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

public class Tests {

    static void testYamaBicimKorumasi() {
        // Sekme + italik + satır aralığı işlenmiş bir UDF üret: editörün kaydettiği
        // dosyanın bire bir eşi olsun.
        String orijinal = "BASLIK SATIRI\nTaraf : Ahmet Yilmaz\nGovde satiri burada.\nSon satir.";
        // Every left-aligned paragraph gets TabSet and LineSpacing. Only the first content run
        // gets italic and family, because replaceFirst is used.
        String izli = new String(Services.buildUdfContent(orijinal), java.nio.charset.StandardCharsets.UTF_8)
            .replace("<paragraph Alignment=\"0\">",
                     "<paragraph Alignment=\"0\" TabSet=\"56.7,113.4\" LineSpacing=\"1.5\">")
            .replaceFirst("<content startOffset", "<content italic=\"true\" family=\"Arial\" startOffset");
        byte[] udf = izli.getBytes(java.nio.charset.StandardCharsets.UTF_8);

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
        String y = new String(yamali, java.nio.charset.StandardCharsets.UTF_8);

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
        String yeniden = new String(Services.buildUdfContent(yeni), java.nio.charset.StandardCharsets.UTF_8);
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
            String s = new String(cikti, java.nio.charset.StandardCharsets.UTF_8);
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
            Services.patchUdfContent("<a/>".getBytes(java.nio.charset.StandardCharsets.UTF_8), "x") == null);
        dogru("null girdi -> null", Services.patchUdfContent(null, "x") == null);
    }

    /** Bir döküm xml'inde son run'ın bittiği offset. */
    static int sonKapsam(String xml) {
        int bas = xml.indexOf("<elements");
        java.util.regex.Matcher m = java.util.regex.Pattern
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
        java.util.regex.Matcher m = java.util.regex.Pattern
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
        byte[] sign = "sahte-imza-baytlari".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] props = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n"
            + "<entry key=\"uyapdogrulamakodu\">4N9Xkkgj</entry>\n"
            + "<entry key=\"uyapsicil\">1122222</entry>\n</properties>").getBytes(java.nio.charset.StandardCharsets.UTF_8);

        // zip'i elle kur: alt dizinli bir girdi ve yol geçişi örüntüleri içerir
        java.io.ByteArrayOutputStream zipBuf = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zipOut = new java.util.zip.ZipOutputStream(zipBuf)) {
            yaz(zipOut, "content.xml", content);
            yaz(zipOut, "sign.sgn", sign);
            yaz(zipOut, "documentproperties.xml", props);
            yaz(zipOut, "resimler/imza-gorseli.png", "PNG-VERISI".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Four rejected shapes: parent-relative, backslash-relative, absolute, and
            // drive-letter paths.
            yaz(zipOut, "../../../etc/passwd", "kotu".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            yaz(zipOut, "..\\..\\windows\\system32\\evil.dll", "kotu".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            yaz(zipOut, "/mutlak/yol.txt", "kotu".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            yaz(zipOut, "C:/surucu.txt", "kotu".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        byte[] udf = zipBuf.toByteArray();

        Orchestrator.UdfPaket paket = Orchestrator.unzipUdfTum(udf);
        dogru("content.xml okundu", java.util.Arrays.equals(content, paket.content));
        dogru("sign.sgn okundu", java.util.Arrays.equals(sign, paket.sign));
        // Only documentproperties.xml and the image count. content.xml and sign.sgn go to their
        // own fields, and the four path-traversal names are dropped.
        esit("korunan ek girdi sayisi (2 gecerli)", "2", String.valueOf(paket.ekler.size()));
        dogru("documentproperties.xml korundu", paket.ekler.containsKey("documentproperties.xml"));
        dogru("dogrulama kodu bozulmadan korundu",
            new String(paket.ekler.get("documentproperties.xml"), java.nio.charset.StandardCharsets.UTF_8).contains("4N9Xkkgj"));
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
        java.util.Map<String, Orchestrator.Doc> eskiDocs = new java.util.LinkedHashMap<>(Orchestrator.DOCS);
        var eskiToken = new java.util.LinkedHashMap<>(Orchestrator.TOKEN2DOC);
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
                    && new String(geri.ekler.get("documentproperties.xml"), java.nio.charset.StandardCharsets.UTF_8).contains("4N9Xkkgj"));
                dogru("alt dizindeki resim geri yuklendi", geri.ekler.containsKey("resimler/imza-gorseli.png"));
            }
            // ekler sonradan silinirse dosya kalmamalı (eski ekler geri gelmesin)
            d.ekler = new java.util.LinkedHashMap<>();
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

    static void yaz(java.util.zip.ZipOutputStream zipOut, String ad, byte[] icerik) throws IOException {
        zipOut.putNextEntry(new java.util.zip.ZipEntry(ad));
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
        java.util.List<org.bouncycastle.cms.SignerInformation> tek = new java.util.ArrayList<>();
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
        dogru("CMS detached (icerik gomulu degil)", imzali.getSignedContent() != null);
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
        java.util.regex.Matcher m = java.util.regex.Pattern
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
}
