/*
 * Walks an archive directory tree, pulls plain text out of UDF and DOCX files, and keeps texts
 * longer than 400 characters that a keyword search can assign to one of five document types. Each
 * kept Belge holds its type, file name, cleaned text and a quality score from puanla. main groups
 * the documents by type and sorts each group by score. It then drops near-duplicates by comparing
 * parmakIzi fingerprints and, unless --rapor is given, writes the best few of each type to
 * <data>/sablonlar/<type>.txt as input/output example pairs. Keywords are matched on text that tr
 * has uppercased and folded to ASCII.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Ornek belge madenciligi.
 *
 * Arsivdeki UDF/DOCX belgelerini okur, turlerine ayirir,
 * her turden en iyi ornekleri <data>/sablonlar/ altina yazar.
 *
 * Kullanim: ArsivAktar <arsiv> <data> [adet] [--rapor]
 */
public class ArsivAktar {

    /**
     * One extracted document; tur stays null when no keyword matched, and such documents are never
     * added to the list that main groups.
     */
    static class Belge {
        String tur;
        String kaynak;
        String metin;
        int puan;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("kullanim: ArsivAktar <arsiv> <data> [adet] [--rapor]");
            return;
        }
        Path docsKoku = Paths.get(args[0]);
        Path dataKoku = Paths.get(args[1]);
        // Default of five examples per type; the count is only taken from the third argument when
        // it is all digits, so "ArsivAktar a d --rapor" keeps five.
        int adet = 5;
        if (args.length > 2 && args[2].matches("\\d+")) {
            adet = Integer.parseInt(args[2]);
        }
        // --rapor may appear anywhere among the arguments and turns the run into a listing that
        // writes no files.
        boolean rapor = Arrays.asList(args).contains("--rapor");

        System.out.println("Taraniyor: " + docsKoku);
        List<Belge> hepsi = new ArrayList<Belge>();
        // Array slots let the anonymous visitor increment counters, since it may only capture
        // effectively final locals; index 0 counts read documents, index 1 counts files whose
        // extraction threw.
        int[] sayac = {0, 0};

        Files.walkFileTree(docsKoku, new SimpleFileVisitor<Path>() {
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                String ad = f.getFileName().toString().toLowerCase();
                try {
                    String metin = null;
                    if (ad.endsWith(".udf")) metin = udfMetni(f);
                    else if (ad.endsWith(".docx")) metin = docxMetni(f);
                    // Extensions are compared in lower case, so ".DOCX" also matches; other files,
                    // missing entries and texts of 400 trimmed characters or fewer are skipped
                    // without being counted in either counter.
                    if (metin == null || metin.trim().length() <= 400) return FileVisitResult.CONTINUE;

                    Belge b = new Belge();
                    b.metin = temizle(metin);
                    b.tur = turBul(f.getFileName().toString(), b.metin);
                    b.kaynak = f.getFileName().toString();
                    b.puan = puanla(b.metin);
                    if (b.tur != null) hepsi.add(b);
                    // Documents without a type still count as read, so the "Okunan" figure can
                    // exceed "Siniflandirilan".
                    sayac[0]++;
                } catch (Exception e) { sayac[1]++; }
                return FileVisitResult.CONTINUE;
            }
            // Files or directories that cannot be opened are skipped silently and are not counted
            // as failures.
            public FileVisitResult visitFileFailed(Path f, IOException e) { return FileVisitResult.CONTINUE; }
        });

        System.out.println("Okunan belge: " + sayac[0] + " (hatali: " + sayac[1] + ")");
        System.out.println("Siniflandirilan: " + hepsi.size());
        System.out.println();

        // Tur bazinda en iyilerini sec
        Map<String, List<Belge>> tumTurler = new LinkedHashMap<String, List<Belge>>();
        // LinkedHashMap keeps types in the order they were first met during the walk, which sets
        // the order of the printed sections.
        for (Belge b : hepsi) {
            tumTurler.computeIfAbsent(b.tur, k -> new ArrayList<Belge>()).add(b);
        }

        for (Map.Entry<String, List<Belge>> e : tumTurler.entrySet()) {
            List<Belge> liste = e.getValue();
            // Descending by score, so the fingerprint loop below keeps the highest-scoring
            // document of each fingerprint.
            liste.sort((a, b) -> b.puan - a.puan);
            System.out.println("=== " + e.getKey() + " : " + liste.size() + " belge ===");

            // Yalniz birbirinden belirgin farkli ornekleri al (parmak izi)
            List<Belge> secilen = new ArrayList<Belge>();
            Set<String> gorulen = new HashSet<String>();
            // Goes in score order and stops after adet distinct fingerprints; with adet 0 one
            // document is still taken, because the size check comes after the add.
            for (Belge b : liste) {
                String pi = parmakIzi(b.metin);
                if (gorulen.contains(pi)) continue;
                gorulen.add(pi);
                secilen.add(b);
                if (secilen.size() >= adet) break;
            }

            for (Belge b : secilen) {
                System.out.printf("   [%3d puan] %-55s %d karakter%n",
                    b.puan, kisalt(b.kaynak, 55), b.metin.length());
            }

            if (!rapor && !secilen.isEmpty()) {
                // Files.write replaces any existing file of the same type name, so each run
                // overwrites earlier templates.
                Path hedef = dataKoku.resolve("sablonlar").resolve(e.getKey() + ".txt");
                Files.createDirectories(hedef.getParent());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < secilen.size(); i++) {
                    // Blocks are separated by a "=====" line; each pairs the extracted field lines
                    // (GIRDI) with the full cleaned text (CIKTI).
                    if (i > 0) sb.append("\n=====\n");
                    sb.append("--- GIRDI ---\n")
                      .append(girdiCikar(secilen.get(i).metin)).append("\n")
                      .append("--- CIKTI ---\n")
                      .append(secilen.get(i).metin).append("\n");
                }
                Files.write(hedef, sb.toString().getBytes(StandardCharsets.UTF_8));
                System.out.println("   -> yazildi: " + hedef + "  (" + secilen.size() + " ornek)");
            }
            System.out.println();
        }

        if (rapor) System.out.println("(--rapor: dosyaya yazilmadi)");
    }

    // --- UDF: content.xml icindeki ilk CDATA'yi al ---
    static String udfMetni(Path f) throws IOException {
        try (ZipFile z = new ZipFile(f.toFile())) {
            ZipEntry ce = z.getEntry("content.xml");
            if (ce == null) return null;
            byte[] ham = oku(z.getInputStream(ce));
            String xml = new String(ham, StandardCharsets.UTF_8);
            // Only the first CDATA section is used; 9 is the length of "<![CDATA[". Without a
            // marker bas is -1, the search for "]]>" starts from 0, and the bas >= 0 test rejects
            // the result.
            int bas = xml.indexOf("<![CDATA[");
            int son = xml.indexOf("]]>", bas);
            if (bas >= 0 && son > bas) return xml.substring(bas + 9, son);
            return null;
        }
    }

    // --- DOCX: document.xml icindeki <w:t> ve paragraflari topla ---
    static String docxMetni(Path f) throws IOException {
        try (ZipFile z = new ZipFile(f.toFile())) {
            ZipEntry de = z.getEntry("word/document.xml");
            if (de == null) return null;
            String xml = new String(oku(z.getInputStream(de)), StandardCharsets.UTF_8);
            StringBuilder out = new StringBuilder();
            // Splitting on the closing paragraph tag gives one piece per paragraph plus the tail
            // after the last one, and each piece becomes one output line; empty paragraphs leave
            // blank lines that temizle later squeezes.
            for (String para : xml.split("</w:p>")) {
                StringBuilder satir = new StringBuilder();
                int i = 0;
                while (true) {
                    int t = para.indexOf("<w:t", i);
                    if (t < 0) break;
                    int gt = para.indexOf('>', t);
                    if (gt < 0) break;
                    // <w:tab/>, <w:tbl>, <w:tr>, <w:tc> ... da "<w:t" ile baslar; yalniz <w:t> ve <w:t ...> metin tasir
                    char c = para.charAt(t + 4);
                    // c is the character right after "<w:t"; for "<w:tab/>" it is 'a', so the scan
                    // resumes after that tag's '>' without copying anything.
                    if (c != '>' && c != ' ') { i = gt + 1; continue; }
                    int son = para.indexOf("</w:t>", gt);
                    if (son < 0) break;
                    // Run text is copied raw and entities are decoded per paragraph afterwards,
                    // with &amp; last so that "&amp;lt;" ends as "&lt;" and not "<".
                    satir.append(para, gt + 1, son);
                    // 6 is the length of "</w:t>", so the next search starts after the closing
                    // tag.
                    i = son + 6;
                }
                // <w:tab/> yok sayilir
                out.append(satir.toString().replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&")).append("\n");
            }
            return out.toString();
        }
    }

    /**
     * Normalises CR and CRLF to LF, turns no-break spaces into spaces, strips spaces and tabs
     * before line ends, squeezes three or more newlines into one blank line and trims; "a
     * \r\n\r\n\r\nb" becomes "a\n\nb".
     */
    static String temizle(String s) {
        return s.replace("\r\n", "\n").replace("\r", "\n")
            .replace("\u00A0", " ")
            .replaceAll("[ \\t]+\\n", "\n")
            .replaceAll("\\n{3,}", "\n\n")
            .trim();
    }

    static byte[] oku(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    // Once belgenin basi, sonra dosya adi, sonra ilk 3000 karakter denenir.
    static String turBul(String dosyaAdi, String metin) {
        // The three windows are tried in order, so a type named in the heading wins over one in
        // the file name, and the file name wins over a keyword deeper in the text; text past 3000
        // characters is never searched.
        String bas = tr(metin.length() > 400 ? metin.substring(0, 400) : metin);
        String ad = tr(dosyaAdi);
        String hepsi = tr(metin.length() > 3000 ? metin.substring(0, 3000) : metin);

        String s;
        if ((s = turAra(bas)) != null) return s;
        if ((s = turAra(ad)) != null) return s;
        if ((s = turAra(hepsi)) != null) return s;
        return null;
    }

    static String turAra(String b) {
        // The first hit decides, so "BILGILENDIRME VE ILK OTURUM" yields bilgilendirme even though
        // it also contains "ILK OTURUM"; stems like "TUTANAG" cover both TUTANAGI and TUTANAGA.
        if (b.contains("UCRET SOZLESMESI") || b.contains("ARABULUCULUK SOZLESMESI")) return "avukat-sozlesme";
        if (b.contains("SON TUTANAK") || b.contains("SON TUTANAG")) return "son-tutanak";
        if (b.contains("ANLASMA BELGESI")) return "anlasma";
        if (b.contains("BILGILENDIRME TUTANAG") || b.contains("BILGILENDIRME VE ILK OTURUM")) return "bilgilendirme";
        if (b.contains("ILK OTURUM") || b.contains("IKINCI OTURUM")
            || b.contains("OTURUM TUTANAG") || b.contains("TOPLANTI TUTANAG")) return "toplanti";
        return null;
    }

    static String tr(String s) {
        // Uppercases with Turkish rules, so 'i' becomes 'İ' and 'ı' becomes 'I', then folds
        // Turkish letters to ASCII; "Ücret sözleşmesi" becomes "UCRET SOZLESMESI".
        return s.toUpperCase(new Locale("tr", "TR"))
            .replace('İ', 'I').replace('Ş', 'S').replace('Ğ', 'G')
            .replace('Ü', 'U').replace('Ö', 'O').replace('Ç', 'C').replace('Â', 'A');
    }

    // Ornek secim puani: tam, temiz, zengin formlu, gurultusuz
    static int puanla(String metin) {
        // Worked example: a 5000-character text with 10 field lines that mentions "imza" and
        // "arabulucu" scores 30 + 30 + 8 + 5 = 73; field lines stop adding after 15 (45 points).
        int p = 0;
        int uzun = metin.length();
        if (uzun > 900 && uzun < 9000) p += 30;        // ideal boy
        else if (uzun >= 9000) p += 10;

        int alanSatir = 0;
        for (String satir : metin.split("\n")) {
            // A field line is optional spaces, a non-space character, 2 to 40 non-colon
            // characters, a colon and a non-space value; "Dosya No: 12" matches, while "Not:" with
            // nothing after it does not.
            if (satir.matches("^\\s*\\S[^:]{2,40}:\\s*\\S.*")) alanSatir++;
        }
        p += Math.min(alanSatir * 3, 45);              // zengin "Ad: deger" yapisi

        String b = tr(metin);
        if (b.contains("MUZAKERE NETICESI")) p += 12;
        if (b.contains("IMZALAR") || b.contains("IMZA")) p += 8;
        if (b.contains("ARABULUCU")) p += 5;

        // Any '[' costs 5 points, and any U+FFFD replacement character, which marks bytes that
        // failed to decode, costs 40, pushing such texts below clean ones.
        if (metin.contains("[")) p -= 5;
        if (metin.contains("\uFFFD")) p -= 40;
        return p;
    }

    // Iki belge cok benzer acilisa sahipse parmak izleri ayni olur; birini eleriz
    static String parmakIzi(String metin) {
        // Digits become '#' and whitespace runs become one space before the cut to 300 characters,
        // so forms whose openings differ only in numbers or spacing share a fingerprint.
        String b = tr(metin).replaceAll("[0-9]", "#").replaceAll("\\s+", " ");
        return b.length() > 300 ? b.substring(0, 300) : b;
    }

    // "Etiket: deger" satirlarini cikar (en fazla 18)
    static String girdiCikar(String metin) {
        StringBuilder s = new StringBuilder();
        int n = 0;
        for (String satir : metin.split("\n")) {
            String k = satir.trim();
            // Lines are trimmed before matching and the label may run to 45 characters, wider than
            // in puanla; after 18 matches nothing more is added, though the loop still runs to the
            // end.
            if (k.matches("^\\S[^:]{2,45}:\\s*\\S.*") && n < 18) {
                s.append(k.replaceAll("\\s+", " ")).append("\n");
                n++;
            }
        }
        if (s.length() == 0) s.append("(bilgiler belgede)");
        return s.toString().trim();
    }

    static String kisalt(String s, int n) {
        // Keeps n-1 characters plus an ellipsis, so the result is exactly n long; a 60-character
        // name with n 55 keeps 54 characters.
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }
}
