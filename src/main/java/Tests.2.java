import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Raw List and Set are used throughout, hence the suppression.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Tests {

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

}
