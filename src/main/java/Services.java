/*
 * Builds and edits UDF documents, extracts parties and identity numbers from free text, drafts
 * documents through a chat-completions HTTP endpoint, and sends notifications by SMTP, SMS and
 * WhatsApp, using only the JDK. A UDF is XML whose text sits in a CDATA body, while each
 * `<paragraph>` in `<elements>` holds runs that point back into that text by startOffset/length.
 * The formatting methods split the XML at the first "]]></content>" and rewrite only the tags
 * after it, so the text never shifts. generateDraft picks a template, fills it through the LLM or
 * appends the supplied info, then passes the text through basligiKoru, sonucVarsayilani and
 * kimlikNumaralariniKoru. It ends in patchUdfContent, or in buildUdfContent when patching fails.
 * Shared state is the Config lookup (environment first), the lazily loaded KURUMLAR map and the
 * in-memory NOTES list.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Belge (UDF), LLM ve bildirim servisleri (yalnız JDK).
 */
public class Services {

    // ---------- YAPILANDIRMA (config.properties) ----------
    // Önce ortam değişkeni, yoksa dosya değeri.
    public static class Config {
        /**
         * Holds the file values; they are loaded once in the constructor and only read afterwards,
         * while environment lookups happen again on every get call.
         */
        final Properties p = new Properties();
        /**
         * Never throws. An absent file leaves p empty, and a read or parse error is only printed,
         * so the object still works from environment variables alone.
         */
        public Config(Path path) {
            try {
                if (Files.exists(path)) {
                    try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) { p.load(r); }
                }
            } catch (Exception e) { System.err.println("config okunamadi: " + e.getMessage()); }
        }
        /**
         * The environment variable wins whenever it is non-blank, and both sources are trimmed. An
         * unknown key yields "" rather than null, so callers can chain isEmpty and equals without
         * null checks.
         */
        public String get(String key) {
            String env = ortam(key);
            if (env != null && !env.trim().isEmpty()) return env.trim();
            String v = p.getProperty(key);
            return v == null ? "" : v.trim();
        }
        /**
         * A value that is blank or whitespace only counts as absent, because get trims before this
         * test.
         */
        public boolean has(String key) { return !get(key).isEmpty(); }
        /**
         * Tells whether the effective value comes from the environment rather than the file, using
         * the same non-blank test as get.
         */
        public boolean ortamdan(String key) { String env = ortam(key); return env != null && !env.trim().isEmpty(); }
        /**
         * Builds the environment name by prefixing, turning '.' and '-' into '_' and upper-casing.
         * For example, "mail.smtp.host" becomes IMZALY_MAIL_SMTP_HOST.
         */
        static String ortam(String key) {
            // Locale.ROOT keeps 'i' as 'I' whatever the default locale is, so a Turkish default
            // locale cannot produce a dotted capital and miss the variable.
            String k = "IMZALY_" + key.replace('.', '_').replace('-', '_').toUpperCase(Locale.ROOT);
            return System.getenv(k);
        }
    }


    // ---------- UDF ÜRETİMİ (content CDATA + <elements>) ----------
    /** Düz metinden UDF üretir: ilk satır ortalı kalın, büyük harfli satırlar kalın başlık,
     *  "Etiket: Değer" satırlarında etiket kalın, sekmeyle başlayan alıntılar italik. */
    public static byte[] buildUdfContent(String text) {
        // A null input becomes empty text, which still yields one empty paragraph whose run has
        // length 0.
        if (text == null) text = "";
        // Line endings are normalised first so that every break counts as exactly one character in
        // the offsets written below.
        String norm = text.replace("\r\n", "\n").replace("\r", "\n");
        // The limit of -1 keeps trailing empty strings, so each newline, including trailing ones,
        // produces its own paragraph, and paragraphs map one to one onto lines.
        String[] lines = norm.split("\n", -1);
        StringBuilder content = new StringBuilder();
        StringBuilder elements = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Each paragraph covers its line plus its own '\n' (except on the last line), so the
            // runs tile the text with no gaps. For "A\nB", A gets start 0 and length 2, and B gets
            // start 2 and length 1.
            int start = content.length();
            content.append(line);
            if (i < lines.length - 1) content.append("\n");
            int len = content.length() - start;
            String trim = line.trim();
            // A blank or whitespace-only line gets a plain run with no Alignment attribute and no
            // styling.
            if (trim.isEmpty()) {
                elements.append("<paragraph><content startOffset=\"").append(start)
                        .append("\" length=\"").append(len).append("\" /></paragraph>");
            } else if (line.startsWith("\t") && (trim.startsWith("\"") || trim.startsWith("\u201c"))) {
                elements.append("<paragraph Alignment=\"3\">")
                        .append("<content italic=\"true\" startOffset=\"").append(start)
                        .append("\" length=\"").append(len).append("\" />")
                        .append("</paragraph>");
            } else {
                // A line is labeled when its ':' sits at index 1..45 with a non-blank label before
                // it, as etiketSonu decides.
                boolean labeled = etiketSonu(line) > 0;
                boolean first = (i == 0);
                // A heading must not be labeled and must not be the first line, must hold letters
                // with no lowercase, and must be at most 70 characters after trimming. "İMZALAR"
                // qualifies, but "Taraf 1: Ali" does not.
                boolean heading = !labeled && !first && buyukHarfMi(trim) && trim.length() <= 70;
                boolean bold = first || heading;
                // The first line is centred (1), bold or labeled lines get 0, and all others get
                // 3. The labeled branch below writes its own Alignment 0 instead of using this
                // value.
                int alignment = first ? 1 : (bold || labeled ? 0 : 3);
                // The label split is only taken when the line is not bold, so a labeled first line
                // becomes one fully bold run. For "Ad: Ali\n" at start 10, col is 2, giving a bold
                // run at 10 with length 2 and a plain run at 12 with length 6.
                if (!bold && etiketSonu(line) > 0) {
                    int col = etiketSonu(line);
                    elements.append("<paragraph Alignment=\"0\">")
                            .append("<content bold=\"true\" startOffset=\"").append(start)
                            .append("\" length=\"").append(col).append("\" />")
                            .append("<content startOffset=\"").append(start + col)
                            .append("\" length=\"").append(len - col).append("\" />")
                            .append("</paragraph>");
                } else {
                    // The single-run branch covers headings, the first line and plain body lines;
                    // only the bold attribute varies.
                    elements.append("<paragraph Alignment=\"").append(alignment).append("\">")
                            .append("<content").append(bold ? " bold=\"true\"" : "")
                            .append(" startOffset=\"").append(start).append("\" length=\"").append(len).append("\" />")
                            .append("</paragraph>");
                }
            }
        }
        // The offsets above were counted on the unescaped text. Escaping splits any "]]>" across
        // two adjacent CDATA sections, and extractText joins those sections back into the same
        // characters.
        String cdata = cdataKacir(content.toString());
        StringBuilder xml = new StringBuilder();
        // The format id and the header are written verbatim; readers of the result expect exactly
        // this template element.
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n\n")
           .append("<template format_id=\"1.8\" >\n");
        xml.append("<content><![CDATA[").append(cdata).append("]]></content>");
        // The page format values are fixed constants written verbatim. Any change here alters
        // every document built by this method, but not documents produced through patchUdfContent.
        xml.append("<properties><pageFormat mediaSizeName=\"1\" leftMargin=\"42.525000000000006\" ")
           .append("rightMargin=\"42.525000000000006\" topMargin=\"42.525000000000006\" ")
           .append("bottomMargin=\"42.525000000000006\" paperOrientation=\"1\" ")
           .append("headerFOffset=\"20.0\" footerFOffset=\"20.0\" /></properties>\n");
        // The resolver name must match a style name declared in the styles block below
        // ("hvl-default").
        xml.append("<elements resolver=\"hvl-default\" >\n")
           .append(elements)
           .append("\n</elements>\n");
        xml.append("<styles>")
           .append("<style name=\"default\" description=\"Geçerli\" family=\"Dialog\" size=\"12\" bold=\"false\" italic=\"false\" />")
           .append("<style name=\"hvl-default\" family=\"Times New Roman\" size=\"12\" description=\"Gövde\" />")
           .append("</styles>\n");
        xml.append("</template>\n");
        // The XML is encoded as UTF-8 to match the encoding declared in its header.
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- METİN DÜZENİNİ KORUYARAK UDF YAMA ----
    // Orijinal <content><![CDATA[..]]></content> gövdesi yeni metinle değiştirilir.
    // Run'lar bir SATIR eşlemesiyle yeni konumlarına taşınır; eşlenmeyen yeni
    // satırlar komşu paragraf örnek alınarak yeni paragraflar olarak eklenir.
    // Döner: UDF baytları; yama yapılamazsa null.

    static final Pattern RUN = Pattern.compile("startOffset=\"(\\d+)\" length=\"(\\d+)\"");

    /**
     * Callers treat null as "cannot patch" and fall back to buildUdfContent, so every early return
     * below is a signal rather than an error.
     */
    public static byte[] patchUdfContent(byte[] udf, String newText) {
        // Either input being null gives null before any parsing happens.
        if (udf == null || newText == null) return null;
        String xml = new String(udf, StandardCharsets.UTF_8);
        // The old text comes from the adjacent CDATA sections joined together, so escaped "]]>"
        // splits count as one body. An empty body leaves nothing to map runs against, so the
        // method returns null.
        String oldText = extractText(udf);
        String nt = newText.replace("\r\n", "\n").replace("\r", "\n");
        // This check runs after the new text is normalised, but the method only ever uses the old
        // text as extracted.
        if (oldText.isEmpty()) return null;

        // The limit of -1 keeps trailing empty lines, so the line counts agree with satirBaslari,
        // where the last element is the total length.
        String[] oldLines = oldText.split("\n", -1);
        String[] newLines = nt.split("\n", -1);
        // The result is null when oldLines × newLines exceeds 4,000,000, which prevents the LCS
        // table from being built.
        int[] oldToNew = satirEslestir(oldLines, newLines);
        if (oldToNew == null) return null;          // satır sayısı çok büyük → yama yok
        // This fills LCS gaps position by position. With old [A,B,C] and new [A,X,C], the LCS maps
        // A→0 and C→2, and B then takes the single free slot 1, so an edited line keeps its
        // formatting.
        esleriGenislet(oldToNew, oldLines.length, newLines.length);
        // Each array has one more entry than there are lines, so starts[k+1] - starts[k] is the
        // length of line k including its newline.
        int[] oldStarts = satirBaslari(oldLines);
        int[] newStarts = satirBaslari(newLines);

        // 1) gövdeyi yeni metinle değiştir
        final String CS = "<![CDATA[", CE = "]]></content>";
        // Everything from the first CDATA opener to the first "]]></content>" is replaced,
        // including any extra sections that the old escaping had created.
        int cs = xml.indexOf(CS), ce = xml.indexOf(CE);
        if (cs < 0 || ce < 0 || ce < cs) return null;
        // head ends with the escaped new text, and tail begins with "]]></content>", so joining
        // them closes the CDATA correctly.
        String head = xml.substring(0, cs + CS.length()) + cdataKacir(nt);
        // All later offset rewriting happens inside tail only; the text in head is never scanned
        // for run attributes.
        String tail = xml.substring(ce);            // "]]></content> … sonuna kadar

        // 2) run'ları yeni konuma taşı (satır bazlı)
        Matcher rm = RUN.matcher(tail);
        // Every startOffset/length pair in the tail is collected, whether it sits on a content,
        // tab or space tag, and in document order.
        List<int[]> runs = new ArrayList<int[]>();  // [matchStart,matchEnd,newStart,newEnd,newLine,oldLine]
        while (rm.find()) {
            // The group values are digits only, per the RUN pattern, so parseInt fails only on
            // overflow.
            int os = Integer.parseInt(rm.group(1));
            int ol = Integer.parseInt(rm.group(2));
            // satirBul clamps offsets outside the range to the first or last line, so every run is
            // assigned to some old line.
            int ln = satirBul(oldStarts, os);
            int nl = (ln >= 0 && ln < oldToNew.length) ? oldToNew[ln] : -1;
            int ns, ne;
            if (nl >= 0) {
                // The run keeps its position within its line, clamped to the new line's length.
                // For example, a run at rel 2 with length 4 on a new line of length 3 ends up at
                // [start+2, start+3).
                int rel = os - oldStarts[ln];
                int nlen = newStarts[nl + 1] - newStarts[nl];
                ns = newStarts[nl] + Math.min(rel, nlen);
                ne = newStarts[nl] + Math.min(rel + ol, nlen);
            } else {
                // A run on an old line with no partner gets -1 markers here; the pass below turns
                // it into a zero-length run.
                ns = -1; ne = -1;
            }
            // Math.max guarantees that the end is never before the start, even after clamping.
            runs.add(new int[]{rm.start(), rm.end(), ns, Math.max(ns, ne), nl, ln});
        }
        // Without any run the tail has nothing to remap, so the method returns null and the caller
        // rebuilds the document.
        if (runs.isEmpty()) return null;
        // bir eski satırın son run'u yeni satırın sonuna kadar uzatılır
        for (int k = 0; k < runs.size(); k++) {
            // The last run belonging to each old line is stretched to the end of its new line, so
            // text added to an edited line is still covered. For "Ad: Ali" becoming "Ad: Veli
            // Can", the value run grows to include "Veli Can".
            int[] r = runs.get(k);
            if (r[4] < 0) continue;
            // A run counts as last for its line when it is the final run overall or the next run
            // belongs to a different old line, which relies on runs following document order.
            boolean sonKesme = (k + 1 == runs.size()) || runs.get(k + 1)[5] != r[5];
            if (sonKesme) r[3] = newStarts[r[4] + 1];
        }
        // eşlenmeyen run'lar önceki uca yapışır; aralıklar artan sırada kalır
        int prevEnd = 0;
        // A single forward pass makes the offsets monotone and non-overlapping: unmapped runs
        // collapse to zero length at the previous end, and mapped runs are pushed up to it.
        for (int[] r : runs) {
            // Zero-length runs created here are what hayaletParagraflariSil later deletes when a
            // whole paragraph consists of them.
            if (r[2] < 0) { r[2] = prevEnd; r[3] = prevEnd; }
            if (r[2] < prevEnd) r[2] = prevEnd;
            if (r[3] < r[2]) r[3] = r[2];
            prevEnd = r[3];
        }

        // hangi yeni satırlar eski paragraflar tarafından sahiplenildi?
        boolean[] covered = new boolean[newLines.length];
        // The bounds check guards against out-of-range values even though the mapping fills only
        // indexes below newLines.length.
        for (int i = 0; i < oldToNew.length; i++)
            if (oldToNew[i] >= 0 && oldToNew[i] < covered.length) covered[oldToNew[i]] = true;

        // 3) paragraf bazlı yeniden yaz: araya eklenen satırları örnek paragrafla üret
        List<int[]> paras = paragrafBloklari(tail);
        StringBuilder out = new StringBuilder();
        // pos is the copy cursor into tail, ri the next unconsumed run, and maxEnd the furthest
        // new offset already covered by written runs or inserted paragraphs.
        int pos = 0, ri = 0, maxEnd = 0;
        for (int[] p : paras) {
            // The following loop takes every run whose match starts before this paragraph's
            // closing tag ends, so any run lying between two paragraphs joins the next one.
            int first = ri;
            while (ri < runs.size() && runs.get(ri)[0] < p[1]) ri++;
            // A paragraph without runs is left as it is; its bytes are copied later together with
            // the next gap.
            if (first == ri) continue;              // run'suz paragraf — dokunma
            // gen is where this paragraph's text now begins, and end is where its runs stop.
            int gen = runs.get(first)[2];
            int end = runs.get(ri - 1)[3];          // bu paragrafın runlarının yaptığı sınır
            // A gap between maxEnd and gen means new lines were inserted before this paragraph.
            // They get paragraphs cloned from this paragraph's opening tag and first content
            // attributes.
            if (gen > maxEnd) {                     // bu paragraftan ÖNCE eklenen yeni satırlar
                // tail.substring(p[0], p[1]) passes the whole paragraph block, which
                // yeniParagraflar uses only as a sample for tags and attributes.
                String ekleme = yeniParagraflar(tail.substring(p[0], p[1]), maxEnd, gen, nt, newStarts, covered);
                // When no paragraph could be produced (all lines covered, or a sample without
                // '>'), the first run is pulled back to maxEnd so the gap text still belongs to a
                // run.
                if (ekleme.isEmpty()) {             // eklenemeyen satırların metni run'a yedirilsin
                    runs.get(first)[2] = maxEnd;
                    if (runs.get(first)[3] < maxEnd) runs.get(first)[3] = maxEnd;
                } else {
                    // The tail is copied up to this paragraph's opening tag, and the new
                    // paragraphs are placed before it.
                    out.append(tail, pos, p[0]); pos = p[0];
                    out.append(ekleme);
                }
            }
            // Only the attribute pair of each run is rewritten; every other byte between runs,
            // including other attributes and tags, is copied unchanged.
            for (int k = first; k < ri; k++) {
                int[] r = runs.get(k);
                out.append(tail, pos, r[0]).append("startOffset=\"").append(r[2])
                   .append("\" length=\"").append(r[3] - r[2]).append("\"");
                pos = r[1];
            }
            // maxEnd uses the end of the last run of the paragraph, which after the pass above is
            // also its largest end.
            maxEnd = Math.max(maxEnd, end);
        }
        // paragraf dışında kalan run'lar da taşınır
        for (; ri < runs.size(); ri++) {
            // Runs left after the last paragraph block are rewritten the same way, so none keeps
            // an old offset.
            int[] r = runs.get(ri);
            out.append(tail, pos, r[0]).append("startOffset=\"").append(r[2])
               .append("\" length=\"").append(r[3] - r[2]).append("\"");
            pos = r[1];
            maxEnd = Math.max(maxEnd, r[3]);
        }
        // The remainder after the last run, such as closing tags and styles, is copied verbatim.
        out.append(tail, pos, tail.length());
        String yeniTail = out.toString();

        // 4) sondaki yeni satırları son paragraf örneğiyle ekle
        if (maxEnd < nt.length() && !paras.isEmpty()) {
            // Text past maxEnd was appended at the end of the new text. It gets paragraphs cloned
            // from the last paragraph of the unrewritten tail.
            int[] last = paras.get(paras.size() - 1);
            String ekleme = yeniParagraflar(tail.substring(last[0], last[1]), maxEnd, nt.length(), nt, newStarts, covered);
            // The insertion goes right after the last closing paragraph tag of the rewritten tail.
            // If there is none, the method gives up with null.
            int idx = yeniTail.lastIndexOf("</paragraph>");
            if (idx < 0) return null;
            yeniTail = yeniTail.substring(0, idx + "</paragraph>".length()) + ekleme + yeniTail.substring(idx + "</paragraph>".length());
        }

        // 5) <tab/>/<space/> türlerini metne göre doğrula, tüm run'ları sıfır uzunluklu paragrafları at
        return (head + hayaletParagraflariSil(turleriDogrula(yeniTail, nt)))
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Run'ları olup hepsinin uzunluğu 0 olan paragrafları siler. */
    static String hayaletParagraflariSil(String tail) {
        // The regex is DOTALL and non-greedy so each paragraph body is matched separately even
        // across newlines.
        Matcher m = Pattern.compile("<paragraph\\b[^>]*>(.*?)</paragraph>", Pattern.DOTALL).matcher(tail);
        StringBuilder o = new StringBuilder();
        int pos = 0;
        while (m.find()) {
            Matcher r = RUN.matcher(m.group(1));
            boolean var = false, hepsiSifir = true;
            while (r.find()) {
                var = true;
                int len;
                // An unparsable length is treated as non-zero, so the paragraph is kept.
                try { len = Integer.parseInt(r.group(2)); } catch (Exception e) { len = 1; }
                if (len != 0) { hepsiSifir = false; break; }
            }
            // A paragraph is removed only when it has at least one run and all its runs have
            // length 0. Paragraphs without any run attributes are kept.
            if (var && hepsiSifir) { o.append(tail, pos, m.start()); pos = m.end(); }
        }
        // pos is still 0 only when nothing was removed, because any removal moves it to a match
        // end, which is greater than 0; in that case the same string is returned.
        if (pos == 0) return tail;
        o.append(tail, pos, tail.length());
        return o.toString();
    }

    /** <tab/> ve <space/> etiketlerinin kapsadığı metin yalnız sekme/boşluk değilse
     *  etiket <content/> olarak yazılır. Sınırlar (startOffset/length) değişmez. */
    static String turleriDogrula(String tail, String newText) {
        // Only self-closing tab and space tags are checked; the attribute text is kept in group 2
        // so it can be reused unchanged.
        Matcher m = Pattern.compile("<(tab|space)\\b([^>]*?)/>").matcher(tail);
        StringBuilder o = new StringBuilder();
        int pos = 0; boolean degisti = false;
        while (m.find()) {
            String nitelik = m.group(2);
            Matcher rm = RUN.matcher(nitelik);
            // Tags without an offset pair are left alone.
            if (!rm.find()) continue;
            int so, len;
            try { so = Integer.parseInt(rm.group(1)); len = Integer.parseInt(rm.group(2)); }
            catch (Exception e) { continue; }
            // Offsets outside the new text are skipped rather than rewritten, since there is
            // nothing to compare against.
            if (len <= 0 || so < 0 || so + len > newText.length()) continue;
            // The char is widened to int and then compared with each char of the covered range.
            int beklenen = m.group(1).equals("tab") ? '\t' : ' ';
            boolean tutuyor = true;
            for (int i = so; i < so + len; i++)
                if (newText.charAt(i) != beklenen) { tutuyor = false; break; }
            // A tag whose every covered character is the expected tab or space stays as it is.
            if (tutuyor) continue;
            // The tag name becomes content while its attributes, and so its offsets, stay the
            // same. For example, `<space startOffset="4" length="1"/>` over an 'x' becomes
            // `<content startOffset="4" length="1"/>`.
            o.append(tail, pos, m.start()).append("<content").append(nitelik).append("/>");
            pos = m.end(); degisti = true;
        }
        if (!degisti) return tail;
        o.append(tail, pos, tail.length());
        return o.toString();
    }

    // ---- KARAKTER / PARAGRAF BİÇİMLEME ----

    static final Pattern CONTENT_ETIKET = Pattern.compile("<content([^>]*?)/>");
    /**
     * These are the only attribute names bicimVer accepts. "temizle" is not written as an
     * attribute; nitelikYaz treats it as a command to strip all of them.
     */
    static final Set<String> RUN_NITELIK = new HashSet<String>(Arrays.asList(
        "bold", "italic", "underline", "strikethrough", "family", "size", "foreground", "temizle"));

    /** Karakter biçimi değerinin niteliğe uygun olup olmadığı. */
    static boolean bicimDegeriGecerli(String nitelik, String deger) {
        // A null value is rejected for every attribute, including temizle.
        if (deger == null) return false;
        switch (nitelik) {
            case "bold": case "italic": case "underline": case "strikethrough":
                return deger.equals("true") || deger.equals("false");
            // Sizes are 1–3 digits, so "12" passes and "1000" fails; colours must be "#" followed
            // by six hex digits, such as "#1a2b3c".
            case "size": return deger.matches("\\d{1,3}");
            case "family": return deger.matches("[\\p{L}0-9 .-]{1,40}");
            case "foreground": return deger.matches("#[0-9a-fA-F]{6}");
            case "temizle": return true;
            default: return false;
        }
    }

    /** "#rrggbb" → opak ARGB tamsayı renk (ondalık metin). */
    static String hexToUdfRenk(String hex) {
        // The full alpha byte is ORed in and the result is printed as a signed Java int. "#000000"
        // gives -16777216 and "#ffffff" gives -1.
        return String.valueOf(0xff000000 | Integer.parseInt(hex.substring(1), 16));
    }

    /** [bas, bas+uzunluk) aralığına karakter biçimi verir; aralığı kesen run'lar en fazla
     *  üç parçaya bölünür, yalnız ortadaki parça biçimlenir. Değişiklik yoksa null. */
    public static byte[] bicimVer(byte[] udf, int bas, int uzunluk, String nitelik, String deger) {
        // An empty or negative range gives null.
        if (udf == null || uzunluk <= 0 || bas < 0) return null;
        if (nitelik == null || !RUN_NITELIK.contains(nitelik) || !bicimDegeriGecerli(nitelik, deger)) return null;
        // The colour is converted before nitelikYaz writes it, so the document stores the decimal
        // ARGB form and not the hex text.
        if ("foreground".equals(nitelik)) deger = hexToUdfRenk(deger);
        String xml = new String(udf, StandardCharsets.UTF_8);
        // Splitting at the CDATA end keeps the text untouched, because only tags after it are
        // rewritten.
        int ce = xml.indexOf("]]></content>");
        if (ce < 0) return null;
        String head = xml.substring(0, ce);
        String tail = xml.substring(ce);
        int son = bas + uzunluk;
        StringBuilder out = new StringBuilder();
        int pos = 0; boolean degisti = false;
        // Only self-closing content tags are split; tab and space runs keep their extent even when
        // the range cuts through them.
        Matcher m = CONTENT_ETIKET.matcher(tail);
        while (m.find()) {
            String nitelikler = m.group(1);
            Matcher rm = RUN.matcher(nitelikler);
            // Content tags without an offset pair are skipped and copied as they are.
            if (!rm.find()) continue;
            int so = Integer.parseInt(rm.group(1));
            int len = Integer.parseInt(rm.group(2));
            // This is a half-open overlap test: a run ending exactly at bas, or starting at son,
            // is not touched.
            if (so + len <= bas || so >= son) continue;     // aralıkla kesişmiyor
            out.append(tail, pos, m.start());
            // The run is cut into before, inside and after pieces. For a run at so=10 with len=10
            // and a range [14,17), that gives [10,14), [14,17) and [17,20).
            int[][] parcalar = {{so, Math.min(bas, so + len)},
                                {Math.max(so, bas), Math.min(so + len, son)},
                                {Math.max(so, son), so + len}};
            for (int k = 0; k < 3; k++) {
                int a = parcalar[k][0], b = parcalar[k][1];
                // Empty pieces are dropped. The outer pieces keep their old attributes (null
                // attribute), and only the middle piece, k == 1, gets the change.
                if (b > a) out.append("<content").append(nitelikYaz(nitelikler, a, b - a, k == 1 ? nitelik : null, deger)).append("/>");
            }
            pos = m.end(); degisti = true;
        }
        out.append(tail, pos, tail.length());
        // null means no content run intersected the range, so nothing changed.
        return degisti ? (head + out).getBytes(StandardCharsets.UTF_8) : null;
    }

    /** Run niteliklerini yeniden yazar: "temizle" tüm biçimleri kaldırır, diğer nitelikler
     *  değiştirilir ("false" ise kaldırılır); konum/uzunluk sona eklenir. */
    static String nitelikYaz(String nitelikler, int so, int len, String nitelik, String deger) {
        // The output always starts with a space and ends with a space, so callers can place it
        // directly between "<content" and "/>".
        String s = nitelikler;
        // Clearing removes every styling attribute but leaves any others, such as a style
        // reference.
        if ("temizle".equals(nitelik)) {
            for (String n : new String[]{"bold", "italic", "underline", "strikethrough", "foreground", "family", "size"})
                s = s.replaceAll("\\s" + n + "=\"[^\"]*\"", "");
        } else if (nitelik != null) {
            // The old value is removed first, so at most one copy of the attribute remains.
            s = s.replaceAll("\\s" + nitelik + "=\"[^\"]*\"", "");
            // "false" only removes the attribute; any other value is put at the front. For
            // example, italic=true on ` bold="true" ...` yields ` italic="true" bold="true"
            // startOffset=.. length=.. `.
            if (!"false".equals(deger)) s = " " + nitelik + "=\"" + deger + "\"" + s;
        }
        // The old offsets are stripped and whitespace is collapsed, so the new offsets can be
        // appended at the end.
        String kalan = s.replaceAll("\\s*startOffset=\"\\d+\"", "").replaceAll("\\s*length=\"\\d+\"", "")
                .replaceAll("\\s+", " ").trim();
        return (kalan.isEmpty() ? " " : " " + kalan + " ") + "startOffset=\"" + so + "\" length=\"" + len + "\" ";
    }

    /** Aralığa değen paragraflara satır aralığı (LineSpacing) ya da göreli sol girinti
     *  (LeftIndent, 0..216 arasında) verir. Değişiklik yoksa null. */
    public static byte[] paragrafNitelikVer(byte[] udf, int bas, int uzunluk, String nitelik, String deger) {
        // The range must be non-empty and non-negative, and both the attribute name and its value
        // must be present.
        if (udf == null || uzunluk <= 0 || bas < 0 || nitelik == null || deger == null) return null;
        boolean aralik = nitelik.equals("LineSpacing");
        boolean girinti = nitelik.equals("LeftIndent");
        if (!aralik && !girinti) return null;
        // Line spacing must be 1, 2 or 3 with up to two decimals, such as "1.5".
        if (aralik && !deger.matches("[1-3](\\.\\d{1,2})?")) return null;
        // An indent is a signed delta with an explicit sign, such as "+18" or "-18", and not an
        // absolute value.
        if (girinti && !deger.matches("[+-]\\d{1,3}")) return null;
        String xml = new String(udf, StandardCharsets.UTF_8);
        int ce = xml.indexOf("]]></content>");
        if (ce < 0) return null;
        String head = xml.substring(0, ce);
        String tail = xml.substring(ce);
        int son = bas + uzunluk;
        StringBuilder out = new StringBuilder();
        int pos = 0; boolean degisti = false;
        // A paragraph's span runs from the start of its first run to the end of its last run, both
        // taken in tag order.
        for (int[] p : paragrafBloklari(tail)) {
            String blok = tail.substring(p[0], p[1]);
            Matcher rm = RUN.matcher(blok);
            int ilk = -1, sonOfs = -1;
            while (rm.find()) {
                int so = Integer.parseInt(rm.group(1));
                int len = Integer.parseInt(rm.group(2));
                if (ilk < 0) ilk = so;
                sonOfs = so + len;
            }
            // Paragraphs without runs, or outside the half-open range, are left untouched.
            if (ilk < 0 || sonOfs <= bas || ilk >= son) continue;
            // Only the opening tag up to its first '>' is rewritten; the body is copied as it is.
            int gt = blok.indexOf('>');
            if (gt < 0) continue;
            String acilis = blok.substring(0, gt);
            String yeni = deger;
            if (girinti) {
                double eski = 0.0;
                // An existing indent is parsed as a decimal; if it cannot be parsed, the base
                // stays 0.
                Matcher im = Pattern.compile("LeftIndent=\"([\\d.]+)\"").matcher(acilis);
                if (im.find()) {
                    try { eski = Double.parseDouble(im.group(1)); } catch (Exception e) {}
                }
                // The sum is clamped to 0..216. Starting from 200, "+36" gives 216; starting from
                // 10, "-18" gives 0.
                double v = Math.max(0.0, Math.min(216.0, eski + Integer.parseInt(deger)));
                // Whole values are printed without ".0", so 18.0 is written as "18".
                yeni = v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
            }
            // Any previous value of the same attribute is removed, so the tag never carries it
            // twice.
            String etiket = acilis.replaceAll("\\s*" + nitelik + "=\"[^\"]*\"", "");
            // An indent of 0 is written by leaving the attribute out entirely.
            if (!girinti || !"0".equals(yeni)) etiket = etiket + " " + nitelik + "=\"" + yeni + "\"";
            out.append(tail, pos, p[0]).append(etiket).append('>');
            // pos skips past the old opening tag, including its '>'.
            pos = p[0] + gt + 1; degisti = true;
        }
        out.append(tail, pos, tail.length());
        return degisti ? (head + out).getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * Every list attribute is removed before new ones are added, so switching from bullet to
     * number leaves no stale NumberType or BulletType behind.
     */
    static final Pattern LISTE_NITELIK = Pattern.compile("\\s*(?:Bulleted|BulletType|Numbered|NumberType|ListLevel|ListId)=\"[^\"]*\"");

    /** Aralığa değen paragrafları madde/numara listesi yapar; hepsi zaten o türdeyse
     *  liste niteliklerini kaldırır. Paragraf yoksa null. */
    public static byte[] listeVer(byte[] udf, int bas, int uzunluk, String tur) {
        // Only the kinds "madde" and "numara" are accepted; anything else gives null.
        if (udf == null || uzunluk <= 0 || bas < 0) return null;
        boolean madde = "madde".equals(tur);
        if (!madde && !"numara".equals(tur)) return null;
        String xml = new String(udf, StandardCharsets.UTF_8);
        int ce = xml.indexOf("]]></content>");
        if (ce < 0) return null;
        String head = xml.substring(0, ce);
        String tail = xml.substring(ce);
        int son = bas + uzunluk;
        // The "already a list" test looks for this exact substring in the opening tag.
        String isaret = madde ? "Bulleted=\"true\"" : "Numbered=\"true\"";
        List<int[]> secilen = new ArrayList<int[]>();
        // The loop below clears this flag when any selected paragraph lacks the marker; if all
        // have it, the call acts as a toggle and removes the list.
        boolean hepsiListe = true;
        for (int[] p : paragrafBloklari(tail)) {
            String blok = tail.substring(p[0], p[1]);
            Matcher rm = RUN.matcher(blok);
            int ilk = -1, sonOfs = -1;
            while (rm.find()) {
                int so = Integer.parseInt(rm.group(1));
                int len = Integer.parseInt(rm.group(2));
                if (ilk < 0) ilk = so;
                sonOfs = so + len;
            }
            if (ilk < 0 || sonOfs <= bas || ilk >= son) continue;
            int gt = blok.indexOf('>');
            if (gt < 0) continue;
            secilen.add(p);
            if (!blok.substring(0, gt).contains(isaret)) hepsiListe = false;
        }
        // When no paragraph intersects the range, the result is null. Otherwise bytes are always
        // returned, because the call either adds or removes list attributes.
        if (secilen.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (int[] p : secilen) {
            String blok = tail.substring(p[0], p[1]);
            int gt = blok.indexOf('>');
            String etiket = LISTE_NITELIK.matcher(blok.substring(0, gt)).replaceAll("");
            // A new list always uses level 1 and list id 1, so every paragraph listed by this
            // method joins the same list.
            if (!hepsiListe) {
                etiket = etiket + (madde
                        ? " Bulleted=\"true\" BulletType=\"BULLET_TYPE_ELLIPSE\" ListLevel=\"1\" ListId=\"1\""
                        : " Numbered=\"true\" NumberType=\"NUMBER_TYPE_NUMBER_DOT\" ListLevel=\"1\" ListId=\"1\"");
            }
            out.append(tail, pos, p[0]).append(etiket).append('>');
            pos = p[0] + gt + 1;
        }
        out.append(tail, pos, tail.length());
        return (head + out).getBytes(StandardCharsets.UTF_8);
    }

    /** Aralığa değen paragrafların hizalamasını (0..3) ayarlar. Değişiklik yoksa null. */
    public static byte[] hizalamaVer(byte[] udf, int bas, int uzunluk, int hiza) {
        // Only alignments 0..3 are accepted.
        if (udf == null || uzunluk <= 0 || bas < 0 || hiza < 0 || hiza > 3) return null;
        String xml = new String(udf, StandardCharsets.UTF_8);
        int ce = xml.indexOf("]]></content>");
        if (ce < 0) return null;
        String head = xml.substring(0, ce);
        String tail = xml.substring(ce);
        int son = bas + uzunluk;
        StringBuilder out = new StringBuilder();
        int pos = 0; boolean degisti = false;
        for (int[] p : paragrafBloklari(tail)) {
            String blok = tail.substring(p[0], p[1]);
            Matcher rm = RUN.matcher(blok);
            int ilk = -1, sonOfs = -1;
            while (rm.find()) {
                int so = Integer.parseInt(rm.group(1));
                int len = Integer.parseInt(rm.group(2));
                if (ilk < 0) ilk = so;
                sonOfs = so + len;
            }
            if (ilk < 0 || sonOfs <= bas || ilk >= son) continue;
            int gt = blok.indexOf('>');
            if (gt < 0) continue;
            // Any previous Alignment is replaced. The paragraph counts as changed even when the
            // value was already the same.
            String etiket = blok.substring(0, gt).replaceAll("\\s*Alignment=\"[^\"]*\"", "") + " Alignment=\""
                    + hiza + "\"";
            out.append(tail, pos, p[0]).append(etiket).append('>');
            pos = p[0] + gt + 1; degisti = true;
        }
        out.append(tail, pos, tail.length());
        return degisti ? (head + out).getBytes(StandardCharsets.UTF_8) : null;
    }

    /** <paragraph ...>...</paragraph> bloklarının [başlangıç, bitiş) konumları. */
    static List<int[]> paragrafBloklari(String tail) {
        // Paragraphs are found by plain text search: a block runs from "<paragraph" to the next
        // "</paragraph>", and 12 is the length of that closing tag.
        List<int[]> out = new ArrayList<int[]>();
        int from = 0, a;
        // An opening tag without a later closing tag stops the scan, so blocks after it are not
        // returned.
        while ((a = tail.indexOf("<paragraph", from)) >= 0) {
            int b = tail.indexOf("</paragraph>", a);
            if (b < 0) break;
            out.add(new int[]{a, b + 12});
            from = b + 12;
        }
        return out;
    }

    /** [bas, son) metin aralığının sahiplenilmemiş her satırı için örnek paragrafın
     *  açılış etiketi ve ilk content nitelikleriyle yeni paragraf üretir. */
    static String yeniParagraflar(String ornek, int bas, int son, String metin, int[] satirBas, boolean[] sahipli) {
        // Without a '>' in the sample there is no opening tag to copy, so nothing is generated.
        int gt = ornek.indexOf('>');
        if (gt < 0) return "";
        String acilis = ornek.substring(0, gt + 1);
        // Only the first content tag's attributes are copied, so a bold label run sets the style
        // for every new paragraph.
        String nitelikler = contentNitelikleri(ornek);
        StringBuilder out = new StringBuilder();
        int sonraki;
        // The range is walked one line at a time, and each piece includes its '\n' when that lies
        // before son. For [20,35) with a newline at 27, the pieces are [20,28) and [28,35).
        for (int i = bas; i < son; i = sonraki) {
            int nl = metin.indexOf('\n', i);
            sonraki = nl >= 0 && nl < son ? nl + 1 : son;
            int satir = satirBul(satirBas, i);
            // Lines already owned by an old paragraph are skipped, so their text is not
            // duplicated.
            if (satir >= 0 && satir < sahipli.length && sahipli[satir]) continue;
            out.append(acilis).append("<content").append(nitelikler).append(" startOffset=\"").append(i)
               .append("\" length=\"").append(sonraki - i).append("\" />").append("</paragraph>");
        }
        return out.toString();
    }

    /** İlk <content> etiketinin konum/uzunluk dışındaki nitelikleri (başta boşlukla). */
    static String contentNitelikleri(String ornek) {
        // The character after "<content" (8 characters long) starts its attributes; if there is no
        // content tag, the result is an empty string.
        int a = ornek.indexOf("<content");
        if (a < 0) return "";
        int b = ornek.indexOf('>', a);
        if (b < 0) return "";
        // Offsets, the trailing self-closing slash and extra whitespace are removed, so the caller
        // can append new offsets.
        String s = ornek.substring(a + 8, b).replaceAll("startOffset=\"\\d+\"", "")
                .replaceAll("length=\"\\d+\"", "").replaceAll("/\\s*$", "").replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? "" : " " + s;
    }

    /** Eşlenmemiş eski satır boşluklarını, iki eşleşme arasındaki boş yeni satırlarla sırayla eşler. */
    static void esleriGenislet(int[] eslem, int eskiSay, int yeniSay) {
        int i = 0, onceki = -1;
        while (i < eskiSay) {
            // Already matched entries are kept and only move the lower bound forward.
            if (eslem[i] >= 0) { onceki = eslem[i]; i++; continue; }
            int bosBas = i;
            while (i < eskiSay && eslem[i] < 0) i++;
            // A gap at the end is bounded by the total number of new lines.
            int sonraki = i < eskiSay ? eslem[i] : yeniSay;
            int ilkYeni = onceki + 1;
            // n is the smaller of the gap length and the number of free new lines between the
            // neighbouring matches. Old lines beyond n stay at -1.
            int n = Math.min(i - bosBas, sonraki - ilkYeni);
            for (int k = 0; k < n; k++) eslem[bosBas + k] = ilkYeni + k;
            // The lower bound moves past the lines just assigned so a later gap cannot reuse them.
            if (n > 0) onceki = ilkYeni + n - 1;
        }
    }

    /** Satır başlangıç konumları; son eleman metnin uzunluğu. */
    static int[] satirBaslari(String[] lines) {
        // For lines ["ab","c",""], the result is [0,3,5,5]; the last line adds no newline, so the
        // final entry is the text length.
        int[] bas = new int[lines.length + 1];
        for (int i = 0; i < lines.length; i++)
            bas[i + 1] = bas[i] + lines[i].length() + (i < lines.length - 1 ? 1 : 0);
        return bas;
    }

    /** Konumun düştüğü satır (ikili arama); aralık dışındaysa ilk ya da son satır. */
    static int satirBul(int[] bas, int ofs) {
        // The search runs over line indexes 0..lines-1, which are the entries before the final
        // total.
        int lo = 0, hi = bas.length - 2;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (ofs < bas[mid]) { hi = mid - 1; continue; }
            // The start is inclusive and the end exclusive, so an offset equal to the next line's
            // start belongs to that next line.
            if (ofs < bas[mid + 1]) return mid;
            lo = mid + 1;
        }
        return Math.min(Math.max(ofs >= bas[bas.length - 1] ? bas.length - 2 : 0, 0), bas.length - 2);
    }

    /** En uzun ortak alt dizi ile eski→yeni satır eşlemesi (-1 = eşleşmedi).
     *  Satır sayılarının çarpımı 4.000.000'u aşarsa null. */
    static int[] satirEslestir(String[] eski, String[] yeni) {
        // The result has one entry per old line, and -1 means no partner.
        int n = eski.length, m = yeni.length;
        // The product is taken in long so that large counts cannot overflow before the comparison.
        if ((long) n * m > 4000000L) return null;
        // The (n+1)×(m+1) int table is the memory cost that the cap above limits.
        int[][] lcs = new int[n + 1][m + 1];
        // The table holds suffix LCS lengths: lcs[i][j] is the longest common subsequence of
        // eski[i..] and yeni[j..].
        for (int i = n - 1; i >= 0; i--)
            for (int j = m - 1; j >= 0; j--)
                lcs[i][j] = eski[i].equals(yeni[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
        int[] eslem = new int[n];
        Arrays.fill(eslem, -1);
        int i = 0, j = 0;
        // The greedy walk takes exact matches and otherwise moves to whichever side keeps the
        // larger LCS. Ties advance the old index, and comparison includes whitespace.
        while (i < n && j < m) {
            if (eski[i].equals(yeni[j])) { eslem[i] = j; i++; j++; }
            else if (lcs[i + 1][j] >= lcs[i][j + 1]) i++;
            else j++;
        }
        return eslem;
    }

    /** CDATA içinde "]]>" dizisini bölerek kaçırır. */
    public static String cdataKacir(String s) {
        // For example, "a]]>b" becomes "a]]]]><![CDATA[>b": one section ends after "]]" and the
        // next begins with ">". A null input gives "".
        return s == null ? "" : s.replace("]]>", "]]]]><![CDATA[>");
    }

    /** En az bir harf içeren ve hiç küçük harf içermeyen metin mi? */
    static boolean buyukHarfMi(String s) {
        // Digits and punctuation are ignored, so "2. MADDE" counts as uppercase, while "123" does
        // not because it has no letter.
        boolean harfVar = false;
        for (char ch : s.toCharArray()) {
            if (Character.isLetter(ch)) {
                harfVar = true;
                if (Character.isLowerCase(ch)) return false;
            }
        }
        return harfVar;
    }

    /** "Etiket: Değer" satırında ':' konumu (1..45), değilse -1. */
    static int etiketSonu(String s) {
        // For example, "Ad Soyad: X" gives 8, ": X" gives -1 because the colon is at index 0, and
        // a label longer than 45 characters gives -1.
        int c = s.indexOf(':');
        if (c <= 0 || c > 45) return -1;
        if (s.substring(0, c).trim().isEmpty()) return -1;
        return c;
    }

    /** UDF içindeki ardışık CDATA bölümlerinin birleşik metni. */
    public static String extractText(byte[] udf) {
        // Any failure, such as a null array, ends in the catch block and yields "".
        try {
            String xml = new String(udf, StandardCharsets.UTF_8);
            int p = xml.indexOf("<![CDATA[");
            if (p < 0) return "";
            StringBuilder sb = new StringBuilder();
            while (p >= 0) {
                // Nine is the length of "<![CDATA[". Each section's text runs up to the next
                // "]]>".
                int cs = p + 9;
                int ce = xml.indexOf("]]>", cs);
                if (ce < 0) break;
                sb.append(xml, cs, ce);
                int next = ce + 3;
                // Only sections that follow each other directly are joined; the first gap ends the
                // text.
                if (xml.startsWith("<![CDATA[", next)) p = next; else break;
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * The pattern accepts local parts of word characters, '.', '+' and '-', and requires a dot
     * after the first domain label.
     */
    static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+\\.[\\w.-]+");
    /**
     * The pattern matches a 10-digit number starting with 5, with optional +90 or 0 before it and
     * optional space, dot or dash between the groups.
     */
    static final Pattern PHONE = Pattern.compile("(?:\\+90|0)?\\s*5\\d{2}[\\s.-]?\\d{3}[\\s.-]?\\d{2}[\\s.-]?\\d{2}");

    // ---------- TARAF ÇIKARIMI ----------

    public static Map<String, List<String>> extractContacts(String text) {
        // Linked sets remove duplicates while keeping the order in which matches were first found.
        Set<String> emails = new LinkedHashSet<String>();
        Set<String> phones = new LinkedHashSet<String>();
        if (text != null) {
            Matcher me = EMAIL.matcher(text);
            while (me.find()) emails.add(me.group());
            Matcher mp = PHONE.matcher(text);
            while (mp.find()) {
                // Separators are stripped before storing, so "0532 123 45 67" is kept as
                // "05321234567".
                String p = mp.group().replaceAll("[\\s.-]", "");
                // The length check keeps only numbers that still have at least 10 digits.
                if (p.length() >= 10) phones.add(p);
            }
        }
        // Both keys are always present, with empty lists for null input.
        Map<String, List<String>> res = new HashMap<String, List<String>>();
        res.put("emails", new ArrayList<String>(emails));
        res.put("phones", new ArrayList<String>(phones));
        return res;
    }

    /** Tarafları çıkar: LLM (config'te anahtar varsa) veya regex (yedek). */
    public static List<Map<String, String>> taraflariCikar(Services.Config cfg, String text) {
        // Blank text gives an empty list without any network call.
        if (text == null || text.trim().isEmpty()) return new ArrayList<Map<String, String>>();
        // The LLM path is tried only when a key is configured. An exception or an empty result
        // falls through to the regex path, so the method never throws for LLM failures.
        if (cfg.has("llm.api.key")) {
            try {
                List<Map<String, String>> l = llmTaraflar(cfg, text);
                // Both exits go through kurumOnerisiEkle, so suggestions appear whichever
                // extractor produced the parties.
                if (!l.isEmpty()) return kurumOnerisiEkle(l);              // LLM başarılı
            } catch (Exception e) { System.err.println("taraf cikarimi (LLM) hatasi: " + e.getMessage()); }
        }
        // LLM yok veya boş döndü → regex yolu
        return kurumOnerisiEkle(taraflarRegex(text));
    }

    /** E-posta alanı BOŞ olan tarafa, adı kurum rehberinde bulunuyorsa e-posta/KEP
     *  bilgisini ÖNERİ olarak ekler (epostaOneri / kepOneri / epostaOneriAd).
     *  E-posta alanı otomatik doldurulmaz. */
    static List<Map<String, String>> kurumOnerisiEkle(List<Map<String, String>> taraflar) {
        // The maps are changed in place, and the same list is returned.
        if (taraflar == null) return new ArrayList<Map<String, String>>();
        for (Map<String, String> tr : taraflar) {
            String em = tr.get("email");
            // A non-blank email is never overwritten or supplemented.
            if (em != null && !em.trim().isEmpty()) continue;              // zaten girilmiş
            String[] rec = kurumAra(tr.get("ad"));
            if (rec == null) continue;
            // Empty directory fields are not added, but the matched directory name is always set.
            if (!rec[0].isEmpty()) tr.put("epostaOneri", rec[0]);
            if (!rec[1].isEmpty()) tr.put("kepOneri", rec[1]);
            tr.put("epostaOneriAd", rec[2]);                               // rehberdeki kurum adı
        }
        return taraflar;
    }

    // ---------- LLM (OpenAI-uyumlu chat/completions) ----------

    /** Sürüm metnini normalize et: yalnız 1-4 parçalı noktalı sayı kabul edilir. */
    public static String surumNormal(String s) {
        // For example, "1.2.3" stays, while "1.2.3.4.5" and "v1" become "".
        String t = s == null ? "" : s.trim();
        return t.matches("[0-9]+(\\.[0-9]+){0,3}") ? t : "";
    }

    // ---- MODEL ZİNCİRİ ----
    // Birincil model kota/oran sınırına takılırsa yedek modellere sırayla geçilir.
    // Yedek listesi llm.model.yedek (virgülle ayrılmış) ile verilebilir; yoksa
    // aşağıdaki varsayılan kullanılır.
    static final String[] YEDEK_MODELLER = new String[]{"llama-3.1-8b-instant", "openai/gpt-oss-120b"};

    /**
     * The chain is the configured comma-separated list without blanks and duplicates, or the
     * built-in default when that key is unset.
     */
    static List<String> modelZinciri(Services.Config cfg) {
        List<String> z = new ArrayList<String>();
        if (cfg.has("llm.model.yedek")) {
            for (String m : cfg.get("llm.model.yedek").split(",")) {
                String t = m.trim();
                if (!t.isEmpty() && !z.contains(t)) z.add(t);
            }
        } else {
            for (String m : YEDEK_MODELLER) z.add(m);
        }
        // The primary model is removed so it is not tried twice; remove takes out its first
        // occurrence.
        z.remove(cfg.has("llm.model") ? cfg.get("llm.model").trim() : "");
        return z;
    }

    /** Hatanın kota/oran tıkanması ya da geçici sunucu hatası olup olmadığı — yalnız
     *  böyle durumlarda yedek modele geçilir. */
    static boolean kotaHatasiMi(String msg) {
        // The checks match the lowercased "LLM HTTP <code>" prefix that llmTekModel builds, plus
        // phrases found in provider error bodies.
        if (msg == null) return false;
        String m = msg.toLowerCase(Locale.ROOT);
        return m.contains("llm http 429") || m.contains("rate limit") || m.contains("rate_limit")
            || m.contains("tokens per day") || m.contains("quota")
            || m.contains("over capacity") || m.contains("llm http 503") || m.contains("llm http 502");
    }

    /** JSON istek gövdesindeki "model" değerini değiştir; gpt-oss modelleri için
     *  "reasoning_effort":"low" eklenir, diğerlerinde kaldırılır. */
    static String payloadModelDegistir(String json, String model) {
        // This is a text edit, not a parse: it finds the first "model": key and the end of its
        // string value.
        int at = json.indexOf("\"model\":");
        if (at < 0) return json;
        int q1 = json.indexOf('"', at + 8);
        if (q1 < 0) return json;
        int end = q1;
        // An escaped character is skipped so that a quoted quote inside the old model name does
        // not end the value early.
        for (int i = q1 + 1; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '\\') { i++; continue; }
            if (ch == '"') { end = i; break; }
        }
        if (end <= q1) return json;
        String yeni = json.substring(0, at) + "\"model\":" + jstr(model) + json.substring(end + 1);
        // Only this exact form with a trailing comma is removed, which is the form the line below
        // inserts.
        yeni = yeni.replace("\"reasoning_effort\":\"low\",", "");
        // The flag goes after the first '{'. Payloads built in this file open with {"model":, so
        // that brace belongs to the top-level object.
        if (model.contains("gpt-oss"))
            yeni = yeni.replaceFirst("\\{", "{\"reasoning_effort\":\"low\",");
        return yeni;
    }

    /** LLM çağrısı: birincil model kota/tıkanmaya düşerse zincirdeki yedeklere sırayla
     *  geçer; son hata fırlatılır. Kota hatası dışındaki hatalarda zincir dönmez. */
    static String llmIstek(Services.Config cfg, String payload) throws IOException {
        // son is always set before the throw below, because every path through the loop either
        // returns or assigns it.
        IOException son = null;
        List<String> zincir = modelZinciri(cfg);
        // Step 0 uses the payload as given, and step i uses chain model i-1, so the chain has one
        // more attempt than it has fallbacks.
        for (int i = 0; i <= zincir.size(); i++) {
            String p = i == 0 ? payload : payloadModelDegistir(payload, zincir.get(i - 1));
            try { return llmTekModel(cfg, p); }
            catch (IOException e) {
                son = e;
                // A non-quota error stops the chain at once, so auth or request errors are not
                // repeated on other models.
                if (!kotaHatasiMi(e.getMessage())) break;
                if (i < zincir.size())
                    System.err.println("LLM kota/tikanma -> yedek modele geciliyor: " + zincir.get(i));
            }
        }
        throw son;
    }

    /**
     * Makes one POST to base + "/chat/completions" and returns the raw body for status below 400.
     * Otherwise it throws an IOException whose message starts with "LLM HTTP <code>", which
     * kotaHatasiMi and uyar match on.
     */
    static String llmTekModel(Services.Config cfg, String payload) throws IOException {
        // Without a configured base URL the public default endpoint is used, and the path is
        // appended to it.
        String base = cfg.has("llm.base.url") ? cfg.get("llm.base.url") : "https://api.openai.com/v1";
        HttpURLConnection c = null;
        IOException son = null;
        // There are at most two attempts, each on a fresh connection, because HttpURLConnection
        // cannot resend a body.
        for (int deneme = 0; deneme < 2; deneme++) {                 // 429/5xx yanıtlarında bir kez yeniden dene
            c = (HttpURLConnection) new URL(base + "/chat/completions").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000); c.setReadTimeout(60000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + cfg.get("llm.api.key"));
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(payload.getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            // Error statuses come with an error stream instead, so the body is read either way and
            // put into the exception message.
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            String resp = new String(readAll(is), StandardCharsets.UTF_8);
            if (code < 400) return resp;
            son = new IOException("LLM HTTP " + code + ": " + resp);
            // The second attempt happens only after a first failure with 429 or any 5xx, and only
            // if the computed wait fits under the 2000 ms cap.
            if (deneme == 0 && (code == 429 || code >= 500)) {
                // For example, a Retry-After of "1" waits 1000 ms and retries, while a body saying
                // "try again in 4m10.08s" gives 250080 ms, so the error is thrown without
                // retrying.
                long bekle = yenidenDenemeGecikmesi(c.getHeaderField("Retry-After"), resp);
                if (bekle <= YENIDEN_DENEME_TAVANI_MS) {
                    // On interrupt the flag is restored and the loop stops, so the last error is
                    // thrown.
                    try { Thread.sleep(bekle); continue; } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
            break;
        }
        throw son;
    }

    // Bekleme süresi Retry-After başlığından ya da hata gövdesinden okunur:
    // "try again in 368ms" / "try again in 4m10.08s" / "try again in 12.5s".
    // Tavanın üzerindeki beklemelerde yeniden denenmez, hata döndürülür.
    static final long YENIDEN_DENEME_TAVANI_MS = 2000;
    /**
     * Milliseconds are matched in their own pattern so the minute/second pattern is never confused
     * by the "m" in "ms".
     */
    static final Pattern BEKLE_MS =
        Pattern.compile("(?i)try again in\\s+([0-9.]+)\\s*ms\\b");
    /**
     * The negative lookahead keeps "m" from matching the start of "ms". Both groups are optional,
     * so the match must be checked for at least one group.
     */
    static final Pattern BEKLE_DK_SN =
        Pattern.compile("(?i)try again in\\s+(?:([0-9]+)\\s*m(?!s))?\\s*(?:([0-9.]+)\\s*s)?");

    /**
     * Returns a wait in milliseconds, trying the header first, then the body in ms form, then the
     * body in m/s form; the fallback is 500.
     */
    static long yenidenDenemeGecikmesi(String retryAfter, String govde) {
        if (retryAfter != null && !retryAfter.trim().isEmpty()) {
            try {
                // Only numeric seconds are read from the header; a date-form header fails here and
                // falls through to the body.
                double s = Double.parseDouble(retryAfter.trim());
                return (long) (s * 1000);
            } catch (Exception ignore) {}
        }
        String g = govde == null ? "" : govde;
        Matcher mMs = BEKLE_MS.matcher(g);
        // For example, "try again in 368ms" yields 368.
        if (mMs.find()) { try { return (long) Double.parseDouble(mMs.group(1)); } catch (Exception ignore) {} }
        Matcher mDk = BEKLE_DK_SN.matcher(g);
        // Without either group the pattern matched only "try again in", so this branch is skipped.
        if (mDk.find() && (mDk.group(1) != null || mDk.group(2) != null)) {
            try {
                long dk = mDk.group(1) == null ? 0 : Long.parseLong(mDk.group(1));
                double sn = mDk.group(2) == null ? 0 : Double.parseDouble(mDk.group(2));
                // For example, "12.5s" gives 12500, and "1m2s" gives 62000.
                return dk * 60000L + (long) (sn * 1000);
            } catch (Exception ignore) { return 500; }
        }
        // When no duration is found, a 500 ms pause is used, which fits under the retry cap.
        return 500;       // süre yok → kısa bekleme
    }

    /** Taslak üretimi için model. */
    static String taslakModeli(Services.Config cfg) {
        // The configured model is used, otherwise a built-in default name.
        return cfg.has("llm.model") ? cfg.get("llm.model") : "gpt-4o-mini";
    }

    /** Taraf çıkarımı için model (llm.model.cikarim); yoksa taslak modeli. */
    static String cikarimModeli(Services.Config cfg) {
        // The extraction model is separate from the drafting model but falls back to it when
        // unset.
        return cfg.has("llm.model.cikarim") ? cfg.get("llm.model.cikarim") : taslakModeli(cfg);
    }

    static List<Map<String, String>> llmTaraflar(Services.Config cfg, String text) throws IOException {
        // The response must contain a JSON array; any text around it is ignored by the bracket
        // slice below.
        String model = cikarimModeli(cfg);
        String sys = "Verilen arabuluculuk/hukuk belgesinden veya bilgi notundan BELGEYİ İMZALAYACAK kişileri çıkar.\n"
            + "Kural: Arabulucu, taraflar ve taraf vekilleri imzacıdır. Vekili olan tarafın kendisi yerine VEKİLİ imzalar; hem tarafı hem vekilini ayrı ayrı ekle (kullanıcı gereksizi silecek).\n"
            + "SADECE JSON dizi döndür, başka hiçbir şey yazma. Biçim:\n"
            + "[{\"ad\":\"Ad Soyad\",\"rol\":\"Arabulucu|Taraf 1|Taraf 1 Vekili|Taraf 2|Taraf 2 Vekili\",\"email\":\"\",\"telefon\":\"\"}]\n"
            + "Bilinmeyen alanı boş string bırak. Kişi bulunamazsa boş dizi [] döndür.";
        // metnin yalnız ilk 6000 karakteri gönderilir
        String t = text.length() > 6000 ? text.substring(0, 6000) : text;
        // The temperature is 0; jstr escapes the system prompt and the text so they are valid JSON
        // strings.
        String payload = "{\"model\":" + jstr(model)
            + ",\"messages\":[{\"role\":\"system\",\"content\":" + jstr(sys) + "},"
            + "{\"role\":\"user\",\"content\":" + jstr(t) + "}],\"temperature\":0}";
        // Only the first "content" string of the response is read, which in a chat-completion
        // reply is the assistant message.
        String json = extractJsonContent(llmIstek(cfg, payload));
        if (json == null) return new ArrayList<Map<String, String>>();
        // The slice goes from the first '[' to the last ']', which strips code fences or prose
        // around the array.
        int s = json.indexOf('['), e = json.lastIndexOf(']');
        if (s < 0 || e <= s) return new ArrayList<Map<String, String>>();
        // Invalid JSON gives null, and arr(null) gives an empty list, so malformed replies produce
        // no parties rather than an exception.
        Object root = parseJson(json.substring(s, e + 1));
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        // Elements that are not objects become empty maps, and their empty name makes them
        // skipped.
        for (Object o : arr(root)) {
            Map<String, Object> m = obj(o);
            // str turns non-string values into text, so a numeric value becomes something like
            // "5.0".
            String ad = str(m.get("ad")).trim();
            if (ad.isEmpty()) continue;
            Map<String, String> tr = new LinkedHashMap<String, String>();
            tr.put("ad", ad);
            tr.put("rol", str(m.get("rol")).trim());
            tr.put("email", str(m.get("email")).trim());
            tr.put("telefon", str(m.get("telefon")).trim());
            out.add(tr);
        }
        return out;
    }

    /**
     * Scans "Label: Value" lines and attributes names to the last section header seen, so the
     * lines' order in the text matters.
     */
    static List<Map<String, String>> taraflarRegex(String text) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        // The current section is null until a header appears, so a name line before any header is
        // dropped.
        String lastToplu = null;
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            // The Turkish locale makes lowercase 'i' uppercase to 'İ', which the "VEKİLİ" test
            // below relies on.
            String up = line.toUpperCase(new Locale("tr", "TR"));
            // A header line may also be a "Label: Value" line; the section is set first and the
            // line is then parsed as usual.
            if (up.startsWith("ARABULUCU")) lastToplu = "Arabulucu";
            else if (up.startsWith("TARAF 1")) lastToplu = "Taraf 1";
            else if (up.startsWith("TARAF 2")) lastToplu = "Taraf 2";
            int ci = line.indexOf(':');
            if (ci < 0) continue;
            // The key is cut from the uppercased line at the colon index found in the original
            // line.
            String key = up.substring(0, ci).trim();
            String val = line.substring(ci + 1).trim();
            if (val.isEmpty()) continue;
            String rol = null;
            // Name labels take the current section role, such as "Taraf 1".
            if (key.contains("ADI VE SOYADI") || key.contains("ADI SOYADI") || key.equals("AD SOYAD")) {
                rol = lastToplu;
            } else if (key.startsWith("VEKİLİ") || key.startsWith("VEKILI")) {
                rol = (lastToplu == null ? "Taraf" : lastToplu) + " Vekili";
            } else if (key.startsWith("ARABULUCU")) {
                rol = "Arabulucu";
            }
            if (rol == null) continue;
            // The name is the part before the first comma, with parenthesised parts removed. "Ali
            // Veli (Sicil 5), Ankara" becomes "Ali Veli".
            String ad = val.split(",")[0].replaceAll("\\(.*?\\)", "").trim();
            // Names shorter than 3 or longer than 60 characters are discarded.
            if (ad.length() < 3 || ad.length() > 60) continue;
            Map<String, String> tr = new LinkedHashMap<String, String>();
            tr.put("ad", ad); tr.put("rol", rol);
            // Email and phone are looked up only in this line's value, so contacts on other lines
            // are not attached.
            Map<String, List<String>> c = extractContacts(val);
            tr.put("email", c.get("emails").isEmpty() ? "" : c.get("emails").get(0));
            tr.put("telefon", c.get("phones").isEmpty() ? "" : c.get("phones").get(0));
            boolean dup = false;
            // A name already seen, compared case-insensitively, is skipped, so the first role
            // found for a person wins.
            for (Map<String, String> e : out) if (e.get("ad").equalsIgnoreCase(ad)) dup = true;
            if (!dup) out.add(tr);
        }
        return out;
    }

    // ---------- KURUM ADRES REHBERİ ----------
    /** kurum-adresleri.tsv: anahtar<TAB>kurum adı<TAB>eposta<TAB>kep ('#' ile başlayan
     *  satırlar yorumdur). Bilgiler yalnız öneri olarak kullanılır. */
    public static Path VARSAYILAN_SABLON_DIZIN = Paths.get("sablonlar-varsayilan");
    /**
     * Public and mutable, but kurumlar reads it only once; changing it after the first lookup has
     * no effect.
     */
    public static Path KURUM_REHBERI = Paths.get("kurum-adresleri.tsv");
    /**
     * This cache is null until kurumlar first runs and is never reset afterwards.
     */
    static Map<String, String[]> KURUMLAR;                 // anahtar -> {eposta, kep, kurum adı}
    /**
     * These are trailing tokens that kurumNorm strips repeatedly. "ABC TİCARET A.Ş." normalises to
     * the tokens ABC TICARET A S, and removing S and then A leaves "ABC TICARET".
     */
    static final Set<String> KURUM_SON_EK = new HashSet<String>(Arrays.asList(
        "A", "S", "T", "O", "AS", "TAS", "TAO", "ANONIM", "SIRKETI", "SIRKET", "LTD", "STI"));

    /**
     * Returns uppercase ASCII words separated by single spaces, with trailing company suffixes
     * removed; null gives "".
     */
    public static String kurumNorm(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // The Turkish-locale uppercase maps 'ı' to 'I' and 'i' to 'İ', and the switch then folds
        // both to plain 'I'.
        for (char ch : s.toUpperCase(new Locale("tr", "TR")).toCharArray()) {
            switch (ch) {
                case 'Ç': b.append('C'); break;
                case 'Ğ': b.append('G'); break;
                case 'İ': case 'Î': case 'I': b.append('I'); break;
                case 'Ö': b.append('O'); break;
                case 'Ş': case '\u0218': b.append('S'); break;
                case 'Ü': case 'Û': b.append('U'); break;
                case 'Â': b.append('A'); break;
                default:
                    // Any character that is not an ASCII letter or digit becomes a space, so
                    // punctuation separates tokens.
                    if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) b.append(ch);
                    else b.append(' ');
            }
        }
        List<String> toks = new ArrayList<String>();
        // Splitting on runs of whitespace, after trimming, leaves no empty tokens.
        for (String t : b.toString().trim().split("\\s+")) if (!t.isEmpty()) toks.add(t);
        while (!toks.isEmpty() && KURUM_SON_EK.contains(toks.get(toks.size() - 1))) toks.remove(toks.size() - 1);
        // The result is the key format compared against the directory.
        return String.join(" ", toks);
    }

    /**
     * Synchronized so that concurrent first callers load the file only once; later calls return
     * the cached map.
     */
    static synchronized Map<String, String[]> kurumlar() {
        // Once loaded, even an empty map from an absent file is kept, so the file is never read
        // again.
        if (KURUMLAR != null) return KURUMLAR;
        Map<String, String[]> m = new LinkedHashMap<String, String[]>();
        try {
            if (Files.exists(KURUM_REHBERI))
                for (String ln : Files.readAllLines(KURUM_REHBERI, StandardCharsets.UTF_8)) {
                    // Empty lines and lines starting with '#' are skipped.
                    if (ln.isEmpty() || ln.charAt(0) == '#') continue;
                    String[] f = ln.split("\t", -1);
                    // The limit of -1 keeps empty trailing fields. Columns 2, 3 and 1 are stored
                    // as {email, kep, name}, and the key must be non-blank.
                    if (f.length >= 3 && !f[0].trim().isEmpty())
                        m.put(f[0].trim(), new String[]{f[2].trim(), f.length > 3 ? f[3].trim() : "", f[1].trim()});
                }
        } catch (Exception e) { System.err.println("kurum rehberi okunamadi: " + e.getMessage()); }
        // On a read error the entries parsed so far are cached, and the error is only printed.
        KURUMLAR = m;
        return m;
    }

    /** Adı rehberde ara: önce tam eşleşme; değilse çok kelimeli rehber anahtarının
     *  kelime sınırlı olarak adın içinde geçmesi (en uzun anahtar kazanır).
     *  Dönen dizi: {eposta, kep, kurum adı} — eşleşme yoksa null. */
    public static String[] kurumAra(String ad) {
        // The name is normalised first. Directory keys are used as written in the file, so they
        // match only if stored in this normalised form.
        String key = kurumNorm(ad);
        // Keys shorter than 3 characters are refused, which keeps tiny names from matching
        // anything.
        if (key.length() < 3) return null;
        Map<String, String[]> m = kurumlar();
        String[] tam = m.get(key);
        if (tam != null) return tam;
        String en = null;
        // An exact match returns directly. Otherwise the key must occur whole-word within the
        // name, and the longest such key wins.
        for (String k : m.keySet()) {
            if (k.indexOf(' ') < 0) continue;                 // tek kelimelik anahtarlar kısmi eşleşmede yok sayılır
            // The padding spaces enforce word boundaries. "ABC TICARET" matches "ISTANBUL ABC
            // TICARET" but not "ABC TICARETI".
            if ((" " + key + " ").contains(" " + k + " ") && (en == null || k.length() > en.length())) en = k;
        }
        return en == null ? null : m.get(en);
    }

    /** Belge türünün varsayılan şablonu (sablonlar-varsayilan/<tip>.xml) — tam UDF baytları.
     *  Dosya yoksa ya da okunamazsa null. */
    public static byte[] varsayilanSablonXml(String tip) {
        try {
            // dizinIcinde throws for names that resolve outside the directory, and the catch turns
            // that into null.
            Path f = dizinIcinde(VARSAYILAN_SABLON_DIZIN, tip + ".xml");
            if (!Files.exists(f)) return null;
            return Files.readAllBytes(f);
        } catch (Exception e) { System.err.println("varsayilan sablon okunamadi (" + tip + "): " + e.getMessage()); return null; }
    }

    /** Taslak belge üretir; her durumda UDF baytları döner. */
    public static byte[] generateDraft(Services.Config cfg, String docType, String info) { return generateDraft(cfg, docType, info, null); }

    /**
     * Passes no template bytes, so the saved-example and default-template rules decide the source.
     */
    public static byte[] generateDraft(Services.Config cfg, String docType, String info, List<String> uyarilar) { return generateDraft(cfg, docType, info, uyarilar, null); }

    /** sablonBytes: istemcinin gönderdiği şablon UDF'nin ham baytları.
     *
     *  Sıra: sablonBytes → (kayıtlı örnek yoksa) belge türünün varsayılan şablonu
     *  doldurulur; şablon yoksa LLM taslağı; o da yoksa sabit şablon. */
    public static byte[] generateDraft(Services.Config cfg, String docType, String info, List<String> uyarilar, byte[] sablonBytes) {
        // The supplied info is trimmed once and used by every path below.
        String infoVal = info == null ? "" : info.trim();

        // 0) ŞABLON → düzen korunur, bilgiler alanlara yerleştirilir
        byte[] sablon = sablonBytes != null && sablonBytes.length > 0 ? sablonBytes
                : ornekleriOku(docType).isEmpty() ? varsayilanSablonXml(docType) : null;
        // The source order is: client bytes; else the type's default template, but only when no
        // saved examples exist; else no template, so the LLM draft uses the examples.
        if (sablon != null) {
            // A template without CDATA text cannot be filled, so control falls through to the
            // draft paths.
            String tpl = extractText(sablon);
            if (!tpl.isEmpty()) {
                String merged;
                boolean llmOk = false;
                // Filling by LLM needs both non-empty info and a configured key; in every other
                // case merged starts as null.
                if (!infoVal.isEmpty() && cfg.has("llm.api.key")) {
                    try { merged = llmSablonDoldur(cfg, tpl, infoVal); llmOk = true; }
                    catch (Exception e) { System.err.println("LLM sablon doldurma hatasi: " + e.getMessage()); uyar(uyarilar, e); merged = null; }
                } else merged = null;
                // A result of 40 characters or fewer after trimming counts as failed, and the
                // template is kept with the info appended under a marker.
                if (merged == null || merged.trim().length() <= 40) {
                    // Doldurma başarısız/kısa → bilgileri şablonun altına ekle
                    if (llmOk && uyarilar != null && uyarilar.isEmpty()) uyar(uyarilar, null);
                    merged = infoVal.isEmpty() ? tpl
                        : tpl + "\n\n----- SAĞLANAN BİLGİLER (düzenleyiniz) -----\n" + infoVal + "\n";
                }
                // The order is: the template header is restored, then the result line is
                // defaulted, then the identity numbers are written.
                merged = sonucVarsayilani(docType, basligiKoru(tpl, merged.trim()).trim());
                merged = kimlikNumaralariniKoru(merged.trim(), infoVal);
                // metin şablonla aynıysa aynı baytları dön
                if (normalSatir(merged).equals(normalSatir(tpl))) return sablon;
                // Patching keeps the template's fonts and paragraph tags; a null result means the
                // mapping failed.
                byte[] u = patchUdfContent(sablon, merged);               // şablon biçimi korunur
                // The rebuilt document uses the default formatting of buildUdfContent instead of
                // the template's formatting.
                return u != null ? u : buildUdfContent(merged);            // yama olmazsa yeniden üret
            }
        }

        // 1) LLM varsa örneklerden üslup alan taslak
        if (cfg.has("llm.api.key")) {
            // Any exception from the draft call adds a warning and falls through to the fixed
            // template.
            try {
                String txt = llmDraft(cfg, docType, infoVal);
                // A draft must be longer than 40 characters; it gets the same result and number
                // post-processing as the template path.
                if (txt != null && txt.trim().length() > 40) return buildUdfContent(kimlikNumaralariniKoru(sonucVarsayilani(docType, txt.trim()), infoVal));
            } catch (Exception e) { System.err.println("LLM taslak hatasi, sablona dusuluyor: " + e.getMessage()); uyar(uyarilar, e); }
        }
        // 2) Sabit şablon
        return buildUdfContent(templateFill(docType, infoVal));
    }

    /** Belgenin şablondan üretildiğini ve bilgilerin yerleştirilmediğini uyarı listesine
     *  ekler; neden hata mesajına göre seçilir. Listede zaten uyarı varsa eklemez. */
    static void uyar(List<String> uyarilar, Exception e) {
        // Only the first warning is kept, so a later failure cannot overwrite the earlier reason.
        if (uyarilar == null || !uyarilar.isEmpty()) return;
        // A null exception or message leaves m empty, which selects the generic "unreachable"
        // reason.
        String m = e == null || e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        String neden = "yapay zekâ servisine şu an ulaşılamadı";
        // The status texts match the "LLM HTTP <code>" prefix built by llmTekModel.
        if (m.contains("llm http 429") || m.contains("tokens per day") || m.contains("rate limit")
                || m.contains("rate_limit") || m.contains("quota"))
            neden = "yapay zekâ servisinin kullanım sınırı şu an dolu";
        else if (m.contains("llm http 401") || m.contains("llm http 403") || m.contains("blocked_api_access"))
            neden = "yapay zekâ servisine erişilemiyor (yetki/erişim sorunu — site yöneticisine bildirin)";
        uyarilar.add("Belge hazır şablondan oluşturuldu — " + neden + ". Girdiğiniz bilgiler "
            + "ilgili alanlara YERLEŞTİRİLMEDİ; metni gözden geçirip düzenleyin. "
            + "Birkaç dakika sonra aynı bilgilerle yeni bir belge oluşturarak tekrar deneyebilirsiniz.");
    }

    /**
     * Used for comparisons, so line-ending style and outer whitespace are ignored.
     */
    static String normalSatir(String s) { return s == null ? "" : s.replace("\r\n", "\n").replace("\r", "\n").trim(); }

    /** Son tutanakta "ARABULUCULUK SONUCU:" değeri anlaşma bildirmiyorsa (ya da köşeli
     *  parantezli yer tutucuysa) "ANLAŞMA SAĞLANAMAMIŞTIR" yazılır. */
    static String sonucVarsayilani(String docType, String t) {
        // Only "son-tutanak" documents are touched; for every other type the text is returned as
        // it is.
        if (!"son-tutanak".equals(docType)) return t;
        // The pattern is multiline and case-insensitive, and only the first line containing the
        // label is examined.
        Matcher m = Pattern.compile("(?im)^(.*ARABULUCULUK\\s+SONUCU\\s*:)([^\\n]*)$").matcher(t);
        if (!m.find()) return t;
        String deger = m.group(2), up = deger.toUpperCase(new Locale("tr", "TR"));
        // A value with no '[' that contains "ANLAŞ" or "SAĞLAN" is kept as written.
        if (!deger.contains("[") && (up.contains("ANLAŞ") || up.contains("SAĞLAN"))) return t;   // sonuç yazılmış
        // Everything after the colon is replaced. "Arabuluculuk Sonucu\t: [Sonuç]" becomes
        // "Arabuluculuk Sonucu\t: ANLAŞMA SAĞLANAMAMIŞTIR".
        return t.substring(0, m.start()) + m.group(1) + " ANLAŞMA SAĞLANAMAMIŞTIR" + t.substring(m.end());
    }

    /** Şablonun ilk boş satıra kadarki başlık satırları çıktının başına aynen yazılır;
     *  çıktının başlık bölümü daha uzunsa fazla satırları ve gövdesi korunur. */
    static String basligiKoru(String tpl, String out) {
        // The header is the lines before the first blank line of the template.
        String[] tLines = normalSatir(tpl).split("\n", -1);
        List<String> baslik = new ArrayList<String>();
        // A template that starts with a blank line has an empty header, and the output is returned
        // unchanged.
        for (String ln : tLines) { if (ln.trim().isEmpty()) break; baslik.add(ln); }
        if (baslik.isEmpty()) return out;
        String[] oLines = normalSatir(out).split("\n", -1);
        // body is the index of the output's first blank line, which is where its own header ends.
        int body = 0;
        while (body < oLines.length && !oLines[body].trim().isEmpty()) body++;
        // The template header always comes first, replacing the output's header lines at the same
        // positions.
        List<String> sonuc = new ArrayList<String>(baslik);                 // şablon başlığı
        // Output header lines beyond the template's count are kept. If the output header is
        // shorter, this loop does nothing and the body follows directly.
        for (int i = baslik.size(); i < body; i++) sonuc.add(oLines[i]);    // çıktının fazla başlık satırları
        for (int i = body; i < oLines.length; i++) sonuc.add(oLines[i]);    // çıktı gövdesi
        return String.join("\n", sonuc);
    }

    // ---- KİMLİK NUMARALARINI KORU ----
    // Bilgilerdeki Vergi/TC/Mersis/Detsis numaraları çıkarılır, ada göre üretilen
    // metindeki taraf bloklarına atanır ve bloğa yazılır: aynı türde farklı değerli
    // satır varsa değeri değiştirilir, yoksa yeni satır eklenir. Tüzel kişi
    // bloklarında TC satırları Vergi Numarası'na çevrilir ya da silinir.

    /** Türkçe normalize (büyük harf + ÇĞİÖŞÜ→ASCII) — etiket/ad karşılaştırması için. */
    static String trNorm(String s) {
        // Produces exactly one output character per input character, which lets callers use match
        // positions in the result as indexes into the input.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            // Character.toUpperCase is locale-free, so 'i' becomes 'I' and 'ı' becomes 'I' as
            // well.
            char u = Character.toUpperCase(ch);
            switch (u) {
                case 'Ç': u = 'C'; break; case 'Ğ': u = 'G'; break;
                case 'İ': case 'ı': case 'Î': u = 'I'; break;
                case 'Ö': u = 'O'; break; case 'Ş': u = 'S'; break;
                case 'Ü': u = 'U'; break; case 'Û': u = 'U'; break;
                case 'Â': u = 'A'; break;
                default: break;
            }
            b.append(u);
        }
        return b.toString();
    }

    /** Etiketin türü: MERSIS | DETSIS | VERGI | TC | null (numara etiketi değil). */
    static String numaraTuru(String etiket) {
        // The order of checks matters: "Vergi Kimlik No" contains KIMLIK but returns VERGI first,
        // while "T.C. Kimlik No" returns TC.
        String n = trNorm(etiket);
        if (n.contains("MERSIS")) return "MERSIS";
        if (n.contains("DETSIS")) return "DETSIS";
        if (n.contains("VERGI") || n.contains("VKN")) return "VERGI";
        if (n.contains("TCKN") || n.contains("KIMLIK")) return "TC";
        return null;
    }

    /**
     * Any kind other than the three named ones, including TC, gets the T.C. label.
     */
    static String numaraEtiketi(String tur) {
        if ("VERGI".equals(tur)) return "Vergi Numarası";
        if ("MERSIS".equals(tur)) return "Mersis Numarası";
        if ("DETSIS".equals(tur)) return "Detsis Numarası";
        return "T.C. Kimlik Numarası";
    }

    /**
     * Applied to trNorm output. Each suffix must stand as its own token between non-alphanumerics,
     * and "A.S." allows spaces around the dots.
     */
    static final Pattern TUZEL_KISI = Pattern.compile("(^|[^A-Z0-9])(A\\s*\\.\\s*S\\.?|ANONIM|LIMITED|LTD|STI|SIRKET|SIRKETI|SIRKETLERI|KOLLEKTIF|KOMANDIT|KOOPERATIF|KOOPERATIFI|DERNEK|DERNEGI|VAKIF|VAKFI|SENDIKA|SENDIKASI|ODASI|BIRLIGI|HOLDING|ISLETMESI|ISLETMELERI|FABRIKASI|TICARET|SANAYI|INSAAT|NAKLIYAT|LOJISTIK|BELEDIYE|BELEDIYESI|BAKANLIGI|MUDURLUGU|BASKANLIGI|VALILIGI|KAYMAKAMLIGI|UNIVERSITESI|HASTANESI|KURUMU|KURULU)($|[^A-Z0-9])");

    /** Taraf adı tüzel kişi mi? (şirket, kooperatif, dernek, kamu kurumu vb. ekleri) */
    static boolean tuzelKisiMi(String ad) {
        // A null name is treated as a natural person.
        return ad != null && TUZEL_KISI.matcher(trNorm(ad)).find();
    }

    /**
     * A label word must be bounded by non-letters, so "ADI" matches in "ADI SOYADI" but not inside
     * a longer word.
     */
    static final Pattern AD_ETIKETI = Pattern.compile(
        "(^|[^A-Z])(ADI|AD|SOYADI|UNVAN|UNVANI|ISVEREN|ISCI|BASVURUCU|BASVURAN|DAVALI|DAVACI|TARAF|TARAFI|SIRKET|SIRKETI|FIRMA|MUHATAP)([^A-Z]|$)");

    /** "Etiket\t: Değer" satırında taraf adı değerini döndür (değilse null).
     *  Vekil satırları elenir. */
    static String adSatiri(String satir) {
        // The colon must be at index 1..60.
        int c = satir.indexOf(':');
        if (c <= 0 || c > 60) return null;
        String et = trNorm(satir.substring(0, c));
        // Attorney lines are skipped so a number written under an attorney is not credited to the
        // party.
        if (et.contains("VEKIL")) return null;                 // vekilin numarası vekile aittir
        if (!AD_ETIKETI.matcher(et).find()) return null;
        String val = satir.substring(c + 1).trim();
        // A value must have 3–120 characters and at least 3 letters. "Taraf: 12345" gives null
        // because it has no letters.
        if (val.length() < 3 || val.length() > 120) return null;
        int harf = 0;
        for (char ch : val.toCharArray()) if (Character.isLetter(ch)) harf++;
        if (harf < 3) return null;                             // değer ad değil (tarih/numara)
        return val;
    }

    /** "Etiket\t: Değer" satırında numara türü + değerdeki rakamlar (değilse null). */
    static String[] numaraSatiri(String satir) {
        // Returns the kind and all digits after the colon. "Vergi No: 123 456" gives {VERGI,
        // "123456"}, and the digit string may be empty.
        int c = satir.indexOf(':');
        if (c <= 0 || c > 60) return null;
        String tur = numaraTuru(satir.substring(0, c));
        if (tur == null) return null;
        // This keeps every digit on the line, unlike numaraOku, which stops at the first
        // non-separator.
        String rakam = satir.substring(c + 1).replaceAll("[^0-9]", "");
        return new String[]{tur, rakam};
    }

    /** from konumundan sonraki ilk sayıyı okur ('.', '-', '/', ' ' ayraçlarına izin
     *  verir). Boşlukla ayrılmış gruplarda ilk grup en az 6 haneyse yalnız o alınır.
     *  6-20 hane değilse boş döner. */
    static String numaraOku(String s, int from) {
        // Up to 30 non-digit characters are skipped, and a newline stops the search with "".
        int i = Math.max(0, from);
        int atlanan = 0;                                // en fazla 30 rakam dışı karakter atlanır
        while (i < s.length() && !Character.isDigit(s.charAt(i))) {
            if (s.charAt(i) == '\n' || ++atlanan > 30) return "";
            i++;
        }
        StringBuilder tum = new StringBuilder();        // tüm rakamlar
        StringBuilder ilkGrup = new StringBuilder();    // ilk boşluktan önceki rakamlar
        boolean bosluk = false;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch)) { tum.append(ch); if (!bosluk) ilkGrup.append(ch); i++; continue; }
            // A separator counts only when a digit follows it, so a trailing dot or slash ends the
            // number.
            if ((ch == '.' || ch == '-' || ch == '/' || ch == ' ') && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                if (ch == ' ') bosluk = true;
                i++; continue;
            }
            break;
        }
        // "12345678 90" gives "12345678", "12.345.678" gives "12345678", and "123 456 789" falls
        // back to all digits, "123456789".
        String d = ilkGrup.length() >= 6 ? ilkGrup.toString() : tum.toString();
        // Results shorter than 6 or longer than 20 digits are rejected.
        return d.length() >= 6 && d.length() <= 20 ? d : "";
    }

    /**
     * Matched against trNorm output, so only uppercase ASCII forms are needed here.
     */
    static final Pattern NUMARA_ETIKETI = Pattern.compile(
        "(T\\s*\\.?\\s*C\\s*\\.?\\s*KIMLIK|TCKN|KIMLIK\\s*(NO|NUMARA)|VERGI\\s*KIMLIK|VERGI|VKN|MERSIS|DETSIS)");

    /** Metinden numaraları çıkar: [tür, rakam, yakındaki-taraf-adı].
     *  Ad, numaradan ÖNCEKİ son ad satırından alınır. */
    static List<String[]> numaralariCikar(String metin) {
        // Each entry is {kind, digits, last name seen}. Numbers appearing before any name line get
        // "" as their name.
        List<String[]> out = new ArrayList<String[]>();
        if (metin == null) return out;
        // sonAd carries over blank and unrelated lines and only changes when a new name line
        // appears.
        String sonAd = "";
        for (String raw : metin.replace("\r", "").split("\n")) {
            String s = raw.trim();
            if (s.isEmpty()) continue;
            String[] ns = numaraSatiri(s);
            // A line whose label is a number kind is read from just after its colon, and no other
            // labels on that line are searched.
            if (ns != null) {
                String d = numaraOku(s, s.indexOf(':') + 1);
                if (!d.isEmpty()) numaraEkle(out, ns[0], d, sonAd);
                continue;
            }
            // A name line only updates the current name; it is never scanned for numbers.
            String ad = adSatiri(s);
            if (ad != null) { sonAd = ad; continue; }
            // Matching runs on trNorm(s) while reading from s; this works because trNorm keeps
            // length, so me.end() indexes the same place in both.
            Matcher me = NUMARA_ETIKETI.matcher(trNorm(s));          // satırdaki TÜM numara etiketleri
            while (me.find()) {
                String tur = numaraTuru(me.group(1));
                String d = numaraOku(s, me.end());
                if (tur != null && !d.isEmpty()) numaraEkle(out, tur, d, sonAd);
            }
        }
        return out;
    }

    /**
     * Entries are deduplicated on the full triple, so the same digits under two names are kept
     * twice.
     */
    static void numaraEkle(List<String[]> out, String tur, String rakam, String ad) {
        for (String[] o : out)
            if (o[0].equals(tur) && o[1].equals(rakam) && o[2].equals(ad)) return;
        out.add(new String[]{tur, rakam, ad});
    }

    /** İki adın benzerlik puanı: 3 = anahtar eşit, 2 = biri diğerini içeriyor (en az
     *  3 kelime), 1 = ilk iki kelime aynı (toplam en az 6 harf), 0 = eşleşmez. */
    static int adPuan(String a, String b) {
        // Scores go 3 for equal keys, 2 for containment when both names have at least 3 words, 1
        // for the same first two words with 6 or more letters, and 0 otherwise.
        String x = adAnahtar(a), y = adAnahtar(b);
        if (x.isEmpty() || y.isEmpty()) return 0;
        if (x.equals(y)) return 3;
        String[] wx = x.split(" "), wy = y.split(" ");
        // "ABC TICARET ANONIM" inside "ABC TICARET ANONIM SUBESI" scores 2; the containment test
        // is plain substring matching on the keys.
        if ((x.contains(y) || y.contains(x)) && Math.min(wx.length, wy.length) >= 3) return 2;
        // "Ali Veli Can" and "Ali Veli Cem" score 1, since ALI plus VELI give 7 letters.
        if (wx.length >= 2 && wy.length >= 2 && wx[0].equals(wy[0]) && wx[1].equals(wy[1])
                && wx[0].length() + wx[1].length() >= 6) return 1;
        return 0;
    }

    /** Ad anahtarı: büyük harf, yalnız [A-Z0-9] ve tek boşluk. */
    static String adAnahtar(String s) {
        // Turkish letters are folded, and every other non-alphanumeric character becomes a single
        // space.
        return trNorm(s).replaceAll("[^A-Z0-9]", " ").replaceAll("\\s+", " ").trim();
    }

    /** Blokta, etiket uzunluğu hedef etikete en yakın satırın etiket ile ':' arasındaki
     *  boşluğunu döndürür (daha uzun etiketler 12, kısalar 8 karaktere kadar); yoksa tek sekme. */
    static String hizaBosluk(List<String> lines, String hedefEtiket) {
        // Only labels followed by whitespace before ':' are candidates. The closest label that is
        // at least as long wins (difference up to 12); otherwise the closest shorter one (up to
        // 8).
        String ustTab = null, altTab = null; int ustFark = Integer.MAX_VALUE, altFark = Integer.MAX_VALUE;
        for (String s : lines) {
            int c = s.indexOf(':');
            if (c <= 0 || c > 60) continue;
            String et = s.substring(0, c), etTrim = et.trim();
            if (etTrim.isEmpty()) continue;
            int j = et.length();
            while (j > 0 && Character.isWhitespace(et.charAt(j - 1))) j--;
            // Lines like "Ad: X" set no alignment example, since they have no gap to copy.
            if (j == et.length()) continue;                          // etiketten hemen sonra ':' → referans değil
            int d = etTrim.length() - hedefEtiket.length();
            // For target "Vergi Numarası" (14 characters) and a line "T.C. Kimlik Numarası\t: …"
            // (20 characters), d is 6 and that line's "\t" is reused.
            if (d >= 0) { if (d < ustFark) { ustFark = d; ustTab = et.substring(j); } }
            else if (-d < altFark) { altFark = -d; altTab = et.substring(j); }
        }
        // A longer neighbour is preferred; when nothing qualifies, a single tab is used.
        if (ustTab != null && ustFark <= 12) return ustTab;
        if (altTab != null && altFark <= 8) return altTab;
        return "\t";
    }

    /** Girintiyi ve hizayı bozmadan satırın etiketini değiştir. */
    static String etiketiDegistir(String s, String yeniEtiket, List<String> lines) {
        // Lines without a colon are returned unchanged.
        int c = s.indexOf(':');
        if (c < 0) return s;
        String et = s.substring(0, c);
        int i = 0; while (i < et.length() && Character.isWhitespace(et.charAt(i))) i++;
        // Leading indentation is kept, then the new label with a fitting gap, then the original
        // ':' and value.
        return et.substring(0, i) + yeniEtiket + hizaBosluk(lines, yeniEtiket) + s.substring(c);
    }

    /** Satırın değerini aynı sütundan başlayacak şekilde yeniden yaz. */
    static String degeriDegistir(String s, String yeniDeger) {
        // Lines without a colon are returned unchanged.
        int c = s.indexOf(':');
        if (c < 0) return s;
        String rest = s.substring(c + 1);
        int i = 0; while (i < rest.length() && (rest.charAt(i) == ' ' || rest.charAt(i) == '\t')) i++;
        // The spaces and tabs after the colon are kept, so "Vergi No:\t111" becomes "Vergi
        // No:\t222". With none, a single space is inserted.
        return s.substring(0, c + 1) + (i == 0 ? " " : rest.substring(0, i)) + yeniDeger;
    }

    /** Bilgilerdeki kimlik/vergi numaralarını üretilen metindeki taraf bloklarına yazar. */
    static String kimlikNumaralariniKoru(String out, String info) {
        // Blank output is returned as it is, and info may be null since numaralariCikar handles
        // that.
        if (out == null || out.trim().isEmpty()) return out;
        List<String> lines = new ArrayList<String>(Arrays.asList(
            out.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1)));

        // üretilmiş metindeki taraf blokları: [ad-satırı, boş satıra ya da sonraki ad satırına kadar)
        List<int[]> blok = new ArrayList<int[]>();
        // Blocks start at a name line and end before the next blank line or the next name line.
        List<String> blokAd = new ArrayList<String>();
        // Each block's name comes from its first line; numbers are later matched against it.
        for (int i = 0; i < lines.size(); i++) {
            if (adSatiri(lines.get(i)) == null) continue;
            int end = i + 1;
            while (end < lines.size()
                    && !lines.get(end).trim().isEmpty()
                    && adSatiri(lines.get(end)) == null) end++;
            blok.add(new int[]{i, end});
            blokAd.add(adSatiri(lines.get(i)));
        }
        // Without party blocks there is nowhere to write numbers, so the text is returned
        // untouched.
        if (blok.isEmpty()) return out;

        // numaraları ada göre bloklara dağıt
        List<List<String[]>> atama = new ArrayList<List<String[]>>();
        for (int i = 0; i < blok.size(); i++) atama.add(new ArrayList<String[]>());
        List<String[]> sahipsiz = new ArrayList<String[]>();
        // Each number goes to the block whose name scores highest against the name seen before the
        // number in the info.
        for (String[] no : numaralariCikar(info)) {
            int en = -1, puan = 0, ayni = 0;
            for (int i = 0; i < blokAd.size(); i++) {
                int p = adPuan(no[2], blokAd.get(i));
                // ayni counts blocks sharing the best score. Two blocks tying at 1 leave the
                // number unowned, while a score of 2 or more is accepted even when tied.
                if (p > puan) { puan = p; en = i; ayni = 1; }
                else if (p == puan && p > 0) ayni++;
            }
            // güçlü eşleşme (puan >= 2) ya da tek en iyi aday; aksi hâlde sahipsiz kalır
            if (en >= 0 && (puan >= 2 || ayni == 1)) atama.get(en).add(no);
            else sahipsiz.add(no);
        }
        // Belgede TEK tüzel kişi varsa sahipsiz TC dışı numaralar ona atanır
        int tuzelIdx = -1, tuzelSay = 0;
        // Counts legal-entity blocks; only when there is exactly one does it receive the unowned
        // numbers.
        for (int i = 0; i < blokAd.size(); i++) if (tuzelKisiMi(blokAd.get(i))) { tuzelSay++; tuzelIdx = i; }
        // TC numbers are never given to this block, matching the rule that legal entities carry no
        // T.C. line.
        if (tuzelSay == 1)
            for (String[] no : sahipsiz) if (!"TC".equals(no[0])) atama.get(tuzelIdx).add(no);

        // aşağıdan yukarı işle: araya yazılan satırlar üst blokların indekslerini kaydırmasın
        for (int i = blok.size() - 1; i >= 0; i--) {
            // Blocks are processed bottom-up, so inserting or removing lines never shifts the
            // indexes of blocks not yet processed.
            int s = blok.get(i)[0], e = blok.get(i)[1];
            boolean tuzel = tuzelKisiMi(blokAd.get(i));
            // bl is a snapshot of the block before any edits, used only as the alignment reference
            // in hizaBosluk.
            List<String> bl = new ArrayList<String>(lines.subList(s, e));

            // Tüzel kişide TC satırı olmaz: Vergi satırı yoksa ilk TC satırı Vergi
            // Numarası'na çevrilir, kalan TC satırları silinir.
            if (tuzel) {
                // The scan finds whether a Vergi line exists and lists every TC line index in the
                // block.
                boolean varVergi = false; List<Integer> tcler = new ArrayList<Integer>();
                for (int j = s; j < e; j++) {
                    String[] ns = numaraSatiri(lines.get(j));
                    if (ns == null) continue;
                    if ("VERGI".equals(ns[0])) varVergi = true; else if ("TC".equals(ns[0])) tcler.add(j);
                }
                boolean donusumYapildi = false;
                // With no Vergi line, the first TC line is relabeled. A block with two TC lines
                // ends with one Vergi line and no TC line.
                if (!varVergi && !tcler.isEmpty()) {
                    int k = tcler.get(0);
                    lines.set(k, etiketiDegistir(lines.get(k), numaraEtiketi("VERGI"), bl));
                    donusumYapildi = true;
                }
                // sondan başa sil; vergiye çevrilen satır kalır
                for (int q = tcler.size() - 1; q >= 0; q--) {
                    // Removal goes from last to first so earlier indexes stay valid; e shrinks by
                    // one for each removed line.
                    if (q == 0 && donusumYapildi) continue;
                    lines.remove((int) tcler.get(q)); e--;
                }
            }

            List<String> eklenenler = new ArrayList<String>();   // bloğa eklenecek yeni satırlar
            // kullan records lines already rewritten, so a second number of the same kind adds a
            // new line instead of overwriting the first.
            Set<Integer> kullan = new HashSet<Integer>();        // aynı blokta iki numara aynı satırı ezmesin
            for (String[] no : atama.get(i)) {
                String tur = no[0], rakam = no[1];
                if (tuzel && "TC".equals(tur)) continue;     // tüzel kişiye TC yazılmaz
                // If the same digits already appear on any line of that kind, nothing is done;
                // otherwise the first unused line of that kind is the one to rewrite.
                int bulunan = -1; boolean ayniDeger = false;
                for (int j = s; j < e; j++) {
                    String[] ns = numaraSatiri(lines.get(j));
                    if (ns == null || !ns[0].equals(tur)) continue;
                    if (ns[1].equals(rakam)) { ayniDeger = true; break; }
                    if (bulunan < 0 && !kullan.contains(j)) bulunan = j;
                }
                // Equal values are skipped, which keeps repeated runs from writing duplicates.
                if (ayniDeger) continue;
                // Only the value part changes, so the label and its alignment stay as the model
                // wrote them.
                if (bulunan >= 0) {
                    lines.set(bulunan, degeriDegistir(lines.get(bulunan), rakam));
                    kullan.add(bulunan);
                } else {
                    String etk = numaraEtiketi(tur);
                    // A new line gets the canonical label, a gap copied from a nearby label and ":
                    // " before the digits.
                    eklenenler.add(etk + hizaBosluk(bl, etk) + ": " + rakam);
                }
            }
            // Yeni satırlar bloğun son numara satırından, yoksa son ADRES satırından,
            // o da yoksa ad satırından sonra eklenir.
            if (!eklenenler.isEmpty()) {
                // The insertion point is the last number line, else the last line starting with
                // ADRES, else the name line itself.
                int son = -1;
                for (int j = s; j < e; j++) if (numaraSatiri(lines.get(j)) != null) son = j;
                // ADRES is tested after trNorm, so "Adres" and "ADRES" both qualify.
                if (son < 0) {
                    for (int j = s; j < e; j++) if (trNorm(lines.get(j)).trim().startsWith("ADRES")) son = j;
                }
                if (son < 0) son = s;
                // The new lines go directly after the chosen line, in the order they were
                // collected.
                lines.addAll(son + 1, eklenenler);
            }
        }
        // The lines are rejoined with '\n', so any CRLF in the input is normalised here.
        return String.join("\n", lines);
    }

    /** Belge ŞABLONUNU koruyarak bilgileri LLM ile yerleştirir. */
    static String llmSablonDoldur(Services.Config cfg, String tpl, String info) throws IOException {
        // Filling uses the drafting model, not the extraction model.
        String model = taslakModeli(cfg);
        // The rules in the prompt ask for the exact line layout to be kept; patchUdfContent maps
        // runs more completely when the returned lines line up with the template.
        String sys =
            "Sen Türkiye'de deneyimli bir arabulucu/hukuk bürosu asistanısın. Sana bir belge ŞABLONU ve dosyaya ait BİLGİLER verilecek.\n"
          + "KURALLAR:\n"
          + "1) SADECE belge metnini düz metin olarak yaz; açıklama, markdown, kod bloğu YOK.\n"
          + "2) ŞABLONUN satır yapısını, satır sırasını, boş satırlarını ve 'Etiket\t: Değer' düzenini (sekmeler dahil) OLDUĞU GİBİ KORU; satır ekleme/çıkarma yapma.\n"
          + "3) Yalnız şablondaki ÖRNEK OLAYA özgü değerleri (ad, unvan, numara, tarih, adres, konu, beyan/talep metinleri) BİLGİLER'e göre değiştir.\n"
          + "4) BİLGİLER'de karşılığı olmayan değeri köşeli parantezle boş bırak: [Tarih], [Adres] gibi; ASLA uydurma.\n"
          + "5) ARABULUCULUK SON TUTANAĞI dolduruyorsan ve BİLGİLER anlaşmaya varıldığını AÇIKÇA söylemiyorsa tutanak ANLAŞMAMA tutanağı olarak kalsın.\n"
          + "6) BAŞLIK satırlarını KELİMESİ KELİMESİNE koru; belge TÜRÜNÜ ASLA değiştirme. BİLGİLER başka türde bir belgenin tam metni olabilir — o yalnız VERİ KAYNAĞIDIR (adlar, numaralar, tarihler oradan alınır), belgenin türü ve iskeleti HER ZAMAN şablonunkidir.\n"
          + "7) TÜZEL KİŞİ taraflarda (A.Ş., Ltd. Şti., kooperatif, dernek, vakıf, belediye, bakanlık, müdürlük, üniversite vb. — işveren çoğunlukla budur) 'T.C. Kimlik Numarası' satırı YAZILMAZ; onun yerine 'Vergi Numarası' kullanılır. T.C. Kimlik Numarası YALNIZCA gerçek kişilerde kalır.\n"
          + "8) BİLGİLER'de bir tarafa ait Vergi Numarası, Mersis Numarası ve Detsis Numarası varsa HEPSİNİ o tarafın bloğuna ALT ALTA ayrı satırlar hâlinde yaz ('Vergi Numarası\t: …', 'Mersis Numarası\t: …', 'Detsis Numarası\t: …'). Şablonda karşılığı olmayan numara için 2. kuralın istisnası olarak SATIR EKLEYEBİLİRSİN; hiçbir numarayı atlama.\n";
        // The template is framed by dashed lines so the model can tell template from info.
        String user = "ŞABLON:\n-----\n" + tpl + "\n-----\n\nBİLGİLER:\n" + info + "\n\nŞablonun düzenini koruyarak doldurulmuş belge metnini yaz.";
        // A low temperature of 0.1 keeps the output close to the template wording.
        String payload = "{\"model\":" + jstr(model)
            + ",\"messages\":[{\"role\":\"system\",\"content\":" + jstr(sys) + "},"
            + "{\"role\":\"user\",\"content\":" + jstr(user) + "}],"
            + "\"temperature\":0.1}";
        // The result may be null when the reply has no content string; generateDraft treats that
        // as a failed fill.
        return extractJsonContent(llmIstek(cfg, payload));
    }

    /** Belge türü → başlık. */
    static String docTitle(String docType) {
        // Unknown types get the generic title "BELGE".
        switch (docType) {
            case "son-tutanak": return "ARABULUCULUK SON TUTANAĞI";
            case "bilgilendirme": return "ARABULUCULUK BİLGİLENDİRME TUTANAĞI";
            case "toplanti": return "ARABULUCULUK TOPLANTI TUTANAĞI";
            case "anlasma": return "ARABULUCULUK ANLAŞMA BELGESİ";
            case "avukat-sozlesme": return "SÖZLEŞME";
            case "ucret-sozlesme": return "ARABULUCULUK ÜCRET SÖZLEŞMESİ";
            default: return "BELGE";
        }
    }

    // ---------- ÖRNEK KÜTÜPHANESİ ----------
    // Her belge türünün örnekleri data/sablonlar/<tur>.txt dosyasında tutulur;
    // kayıtlar "=====" satırlarıyla ayrılır:
    //   --- GIRDI ---
    //   <örnek talep/bilgi>
    //   --- CIKTI ---
    //   <belge metni>

    public static Path SABLON_DIZIN = Paths.get("data/sablonlar");

    /** Dosya adını dizine göre çözer; sonuç dizinin dışına çıkıyorsa IOException. */
    private static Path dizinIcinde(Path dizin, String ad) throws IOException {
        // Both paths are made absolute and normalised before comparing, so ".." segments are
        // resolved first.
        Path taban = dizin.toAbsolutePath().normalize();
        // An absolute ad replaces the base entirely and is then rejected by the check below unless
        // it lies inside.
        Path f = taban.resolve(ad).normalize();
        // "../x.txt" resolves outside the base and throws, and a name resolving to the directory
        // itself throws as well.
        if (!f.startsWith(taban) || f.equals(taban)) throw new IOException("gecersiz dosya adi: " + ad);
        return f;
    }

    /** Bir belge türü için kayıtlı örnekleri {girdi, cikti} olarak döndürür. */
    public static List<String[]> ornekleriOku(String docType) {
        // Errors are only printed, so the caller gets whatever records were parsed, or an empty
        // list.
        List<String[]> out = new ArrayList<String[]>();
        try {
            Path f = dizinIcinde(SABLON_DIZIN, docType + ".txt");
            if (!Files.exists(f)) return out;
            String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            // Records are separated by lines of five or more '=' characters, with optional
            // trailing whitespace.
            for (String blok : s.split("(?m)^=====+\\s*$")) {
                if (blok.trim().isEmpty()) continue;
                // Thirteen is the length of each marker, so the substrings start just after them.
                int gi = blok.indexOf("--- GIRDI ---"), ci = blok.indexOf("--- CIKTI ---");
                // A record with both markers in order is split into input and output; an empty
                // output drops the record.
                if (gi >= 0 && ci > gi) {
                    String girdi = blok.substring(gi + 13, ci).trim();
                    String cikti = blok.substring(ci + 13).trim();
                    if (!cikti.isEmpty()) out.add(new String[]{girdi, cikti});
                } else { // biçimsiz: tamamını çıktı say
                    // A record without both markers in order becomes an output with an empty
                    // input.
                    out.add(new String[]{"", blok.trim()});
                }
            }
        } catch (Exception e) { System.err.println("ornek okunamadi: " + e.getMessage()); }
        return out;
    }

    /** Bir örnek ekler. girdi boş bırakılabilir. */
    public static void ornekEkle(String docType, String girdi, String cikti) throws IOException {
        // The path is checked before any write, so names resolving outside the directory never
        // reach the file system.
        Path f = dizinIcinde(SABLON_DIZIN, docType + ".txt");
        // This creates the configured directory itself, not the parent of the resolved path.
        Files.createDirectories(SABLON_DIZIN);
        StringBuilder sb = new StringBuilder();
        // A separator goes before every record except the first, so ornekleriOku sees clean
        // blocks.
        if (Files.exists(f) && Files.size(f) > 0) sb.append("\n=====\n");
        sb.append("--- GIRDI ---\n").append(girdi == null ? "" : girdi.trim()).append("\n")
          .append("--- CIKTI ---\n").append(cikti == null ? "" : cikti.trim()).append("\n");
        // APPEND with CREATE adds to an existing file and creates it when absent.
        Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Bir belge türünün tüm kayıtlı örneklerini siler. */
    public static void ornekleriSil(String docType) throws IOException {
        // An absent file is not an error.
        Path f = dizinIcinde(SABLON_DIZIN, docType + ".txt");
        Files.deleteIfExists(f);
    }

    /** Kayıtlı örnekleri üslup örneği olarak kullanıp LLM'den taslak üretir. */
    static String llmDraft(Services.Config cfg, String docType, String info) throws IOException {
        // The examples are read from disk on every call; only the first three are used below.
        String model = taslakModeli(cfg);
        List<String[]> ornekler = ornekleriOku(docType);

        StringBuilder sys = new StringBuilder();
        sys.append("Sen Türkiye'de deneyimli bir arabulucu/hukuk bürosu asistanısın. ")
           .append("Verilen bilgilerden resmi bir ").append(docTitle(docType)).append(" metni hazırlarsın.\n\n")
           .append("KURALLAR:\n")
           .append("1) SADECE belge metnini düz metin olarak yaz. Açıklama, başlık dışı yorum, markdown, kod bloğu YOK.\n")
           .append("2) Verilmeyen bilgiyi UYDURMA; köşeli parantez içinde boş bırak: [Tarih], [Adres] gibi.\n")
           .append("3) Etiketli satırlarda 'Etiket : Değer' biçimini koru.\n")
           .append("4) Bölüm başlıklarını BÜYÜK HARF yaz (ör. MÜZAKERE NETİCESİ, İMZALAR).\n")
           .append("5) Türk hukuk diline ve arabuluculuk mevzuatına uygun, resmi bir üslup kullan.\n")
           .append("6) ARABULUCULUK SON TUTANAĞI hazırlıyorsan ve girdide anlaşmaya varıldığı AÇIKÇA yazmıyorsa, sonucu ANLAŞMA SAĞLANAMAMIŞTIR olarak yaz.\n")
           .append("7) ARABULUCULUK ANLAŞMA BELGESİ hazırlıyorsan mutlaka ANLAŞMA ŞARTLARI başlıklı, maddeler halinde bir bölüm koy; girdide şartlar yoksa maddeleri [Anlaşma şartını buraya yazınız] biçiminde boş bırak.\n")
           .append("8) TÜZEL KİŞİ taraflarda (A.Ş., Ltd. Şti., kooperatif, dernek, vakıf, belediye, bakanlık, müdürlük, üniversite vb. — işveren çoğunlukla budur) 'T.C. Kimlik Numarası' YAZMA; onun yerine 'Vergi Numarası' kullan. T.C. Kimlik Numarası yalnızca gerçek kişilerde kalır.\n")
           .append("9) Girdide bir tarafa ait Vergi Numarası, Mersis Numarası ve Detsis Numarası varsa HEPSİNİ o tarafın bilgileri altında ALT ALTA ayrı satırlar halinde yaz; hiçbirini atlama.\n");

        // The instruction to imitate the examples is added only when examples exist.
        if (!ornekler.isEmpty()) {
            sys.append("\nAŞAĞIDAKİ GERÇEK ÖRNEKLER BU BÜRONUN KENDİ FORMATIDIR. ")
               .append("Bölüm sırasını, başlıkları, ifade kalıplarını ve satır düzenini BİREBİR TAKLİT ET. ")
               .append("Sadece kişi/olay bilgilerini yeni girdiye göre değiştir.\n");
        }

        // Messages are built as JSON text, and every string goes through jstr.
        StringBuilder msgs = new StringBuilder();
        msgs.append("{\"role\":\"system\",\"content\":").append(jstr(sys.toString())).append("}");
        // en fazla 3 örnek, her çıktı en fazla 6000 karakter (kullanıcı/asistan çifti olarak)
        int say = 0;
        // Each example becomes a user/assistant pair, so the model sees the house format as
        // earlier turns.
        for (String[] o : ornekler) {
            // At most three examples are sent, taken in file order.
            if (say++ >= 3) break;
            String g = o[0].isEmpty() ? ("Bir " + docTitle(docType) + " hazırla.") : o[0];
            // Outputs are cut at 6000 characters to bound the payload size.
            String c = o[1].length() > 6000 ? o[1].substring(0, 6000) : o[1];
            msgs.append(",{\"role\":\"user\",\"content\":").append(jstr(g)).append("}");
            msgs.append(",{\"role\":\"assistant\",\"content\":").append(jstr(c)).append("}");
        }
        // Empty info is replaced with a generic request for this document type.
        msgs.append(",{\"role\":\"user\",\"content\":")
            .append(jstr(info.isEmpty() ? ("Bir " + docTitle(docType) + " taslağı hazırla.") : info)).append("}");

        // A temperature of 0.15 allows slightly freer wording than template filling.
        String payload = "{\"model\":" + jstr(model) + ",\"messages\":[" + msgs + "],\"temperature\":0.15}";
        return extractJsonContent(llmIstek(cfg, payload));
    }

    /** Yanıttaki ilk "content" dize değerini çözer. */
    static String extractJsonContent(String json) {
        // This is text search, not parsing: the first "content" key anywhere in the body is used.
        int ci = json.indexOf("\"content\"");
        if (ci < 0) return null;
        // The value starts at the next quote after the key.
        int start = json.indexOf('"', ci + 9);
        if (start < 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = start + 1; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '\\') {
                // The character after a backslash decides the escape, and it is consumed here.
                char n = json.charAt(++i);
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    // Escaped '\r' is dropped, so the result uses '\n' line endings only.
                    case 'r': break;
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'u':
                        // Four hex digits form one char; surrogate pairs arrive as two escapes and
                        // are appended one after the other.
                        sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                        i += 4; break;
                    default: sb.append(n);
                }
            } else {
                // An unescaped quote ends the value; everything after it is ignored.
                if (ch == '"') break;
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** LLM yoksa/başarısızsa kullanılan yerel sabit şablon. */
    static String templateFill(String docType, String info) {
        // Every field is a bracketed placeholder, and the date is also left as a placeholder.
        String date = "[Tarih]";
        StringBuilder sb = new StringBuilder();
        sb.append(docTitle(docType)).append("\n\n");
        switch (docType) {
            case "son-tutanak":
                sb.append("Arabuluculuk Bürosu\t: [Büro]\n");
                sb.append("Büro Dosya Numarası\t: [No]\n");
                sb.append("Arabuluculuk Numarası\t: [No]\n\n");
                sb.append("Arabulucu\t\t: [Ad Soyad] (Sicil: [No])\n");
                sb.append("Taraf 1\t\t: [Ad Soyad] ([Vekili])\n");
                sb.append("Taraf 2\t\t: [Ad Soyad] ([Vekili])\n");
                sb.append("Uyuşmazlık Konusu\t: [Konu]\n");
                sb.append("Sürecin Başladığı Tarih\t: [Tarih]\n");
                sb.append("Tutanağın Düzenlendiği Tarih\t: ").append(date).append("\n");
                sb.append("Arabuluculuk Sonucu\t: ANLAŞMA SAĞLANAMAMIŞTIR\n\n");
                sb.append("MÜZAKERE NETİCESİ:\n")
                  .append("Taraflar arasında yürütülen arabuluculuk görüşmeleri neticesinde ")
                  .append("taraflar anlaşamamış ve süreç ANLAŞMA SAĞLANAMADAN sona ermiştir. [Süreç özeti]\n\n");
                sb.append("İMZALAR\n");
                break;
            case "ucret-sozlesme":
                sb.append("Dosya No\t\t: [No]\n");
                sb.append("Arabulucu\t\t: [Ad Soyad] (Sicil: [No])\n");
                sb.append("İş Sahibi / Taraf\t: [Ad Soyad / Unvan]\n");
                sb.append("Uyuşmazlık Konusu\t: [Konu]\n\n");
                sb.append("MADDE 1 - SÖZLEŞMENİN KONUSU\n")
                  .append("İş bu sözleşme, yukarıda bilgileri yazılı uyuşmazlığın arabuluculuk yoluyla çözümü faaliyetine ilişkin arabuluculuk ücretinin belirlenmesi hakkındadır.\n\n");
                sb.append("MADDE 2 - ARABULUCULUK ÜCRETİ\n");
                sb.append("Ücret\t\t: [Tutar] TL\n");
                sb.append("Ödeme Şekli\t: [Peşin / Taksitli]\n");
                sb.append("Ödeme Zamanı\t: [Tarih / Koşul]\n\n");
                sb.append("MADDE 3 - DİĞER HÜKÜMLER\n[Varsa diğer hükümler]\n\n");
                sb.append("Düzenlenme Tarihi\t: ").append(date).append("\n\n");
                sb.append("İMZALAR\n");
                sb.append("Arabulucu\t\t: [İmza]\n");
                sb.append("İş Sahibi / Taraf\t: [İmza]\n");
                break;
            case "avukat-sozlesme":
                sb.append("Taraflar arasında aşağıdaki şartlarla iş bu sözleşme akdedilmiştir.\n\n");
                sb.append("MADDE 1 - TARAFLAR\n[Taraf bilgileri]\n\n");
                sb.append("MADDE 2 - KONU\n[Sözleşme konusu]\n\n");
                sb.append("MADDE 3 - YÜKÜMLÜLÜKLER\n[...]\n\n");
                sb.append("MADDE 4 - SÜRE VE FESİH\n[...]\n\n");
                sb.append("İMZALAR\n");
                break;
            default:
                sb.append("Düzenlenme Tarihi\t: ").append(date).append("\n\n[Belge içeriği]\n\n");
        }
        // Info is appended under the same marker heading that the template path uses.
        if (info != null && !info.trim().isEmpty()) {
            sb.append("\n----- SAĞLANAN BİLGİLER (düzenleyiniz) -----\n").append(info.trim()).append("\n");
        }
        return sb.toString();
    }

    // ---------- BİLDİRİM ----------
    public static class Note { public String channel, to, subject, link, status, at; }
    /**
     * An in-memory, synchronized record of every notify call, shared by all callers in the
     * process.
     */
    public static final List<Note> NOTES = Collections.synchronizedList(new ArrayList<Note>());

    /**
     * Records a notification and appends it to notifications.log in store; this method itself
     * makes no network call.
     */
    public static void notify(Services.Config cfg, Path store, String channel, String to, String subject, String body, String link) {
        // The timestamp comes from Date.toString in the default time zone.
        Note n = new Note(); n.channel = channel; n.to = to; n.subject = subject; n.link = link; n.at = new Date().toString();
        // The status reflects only whether the channel's key setting exists; unknown channels
        // always get "LOG".
        boolean prod = (("email".equals(channel) && cfg.has("mail.smtp.host"))
                     || ("sms".equals(channel) && cfg.has("sms.api.key"))
                     || ("whatsapp".equals(channel) && cfg.has("whatsapp.api.key")));
        // The two status strings are fixed values that readers of NOTES can compare against.
        n.status = prod ? "hazir(anahtar var)" : "LOG";
        NOTES.add(n);
        try {
            // One pipe-separated line per call. Write failures are ignored, so a missing log never
            // stops the notification record.
            String line = n.at + " | " + channel + " | -> " + to + " | " + subject + " | " + link + "\n";
            Files.write(store.resolve("notifications.log"), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ig) {}
    }

    /** SMS gönderir (ayarlar config'ten). Dönüş: gönderim başarılı mı. */
    public static boolean sendSms(Services.Config cfg, String telefon, String metin) {
        // telefonu 5xxxxxxxxx biçimine normalize et (90 ve baştaki 0 atılır)
        String no = telefon.replaceAll("[^0-9]", "");
        // "+90 532 123 45 67" becomes "905321234567" and then "5321234567"; "0532…" loses its
        // leading 0.
        if (no.startsWith("90")) no = no.substring(2);
        if (no.startsWith("0")) no = no.substring(1);
        try {
            // Without a configured provider the built-in default provider URL and its query format
            // are used.
            String provider = cfg.has("sms.provider") ? cfg.get("sms.provider") : "netgsm";
            if ("netgsm".equalsIgnoreCase(provider)) {
                StringBuilder url = new StringBuilder();
                // Every parameter is URL-encoded with enc, which turns null config values into "".
                url.append(cfg.has("sms.netgsm.url") ? cfg.get("sms.netgsm.url") : "https://api.netgsm.com.tr/sms/send/get/").append("?")
                   .append("usercode=").append(enc(cfg.get("sms.api.user")))
                   .append("&password=").append(enc(cfg.get("sms.api.key")))
                   .append("&gsmno=").append(enc(no))
                   .append("&message=").append(enc(metin))
                   .append("&msgheader=").append(enc(cfg.get("sms.sender")))
                   .append("&dil=TR");
                String resp = httpGet(url.toString());
                // Success means the trimmed reply starts with "00", "01" or "02"; anything else is
                // printed and reported as failure.
                boolean ok = resp != null && (resp.trim().startsWith("00") || resp.trim().startsWith("01") || resp.trim().startsWith("02"));
                if (!ok) System.err.println("SMS yanit: " + resp);
                return ok;
            } else {
                // genel sağlayıcı: sms.api.url içindeki {to}/{text} doldurulup GET edilir
                String url = cfg.get("sms.api.url").replace("{to}", enc(no)).replace("{text}", enc(metin));
                String resp = httpGet(url);
                // For the generic provider, success only means the HTTP status was below 400,
                // since httpGet returns null otherwise.
                return resp != null;
            }
        } catch (Exception e) {
            System.err.println("SMS hata: " + e.getMessage());
            return false;
        }
    }

    /** WhatsApp Cloud API ile bildirim gönderir. Dönüş: başarı.
     *  Ayarlar: whatsapp.api.key, whatsapp.phone.id, isteğe bağlı whatsapp.template
     *  (gövdede 2 parametre: belge adı, bağlantı). Dil: tr. */
    public static boolean sendWhatsapp(Services.Config cfg, String telefon, String belgeAdi, String link) {
        // Maps the reason string to a boolean: null means the send succeeded.
        return whatsappGonder(cfg, telefon, belgeAdi, link) == null;
    }

    /** WhatsApp Cloud API gönderimi. Dönüş: başarılı ise null; başarısız ise
     *  yöneticiye gösterilecek sade sebep. */
    public static String whatsappGonder(Services.Config cfg, String telefon, String belgeAdi, String link) {
        // Passes no array, so the message id is discarded.
        return whatsappGonder(cfg, telefon, belgeAdi, link, null);
    }

    /** Başarıda mesaj kimliği (wamid.…) wamidOut[0]'a yazılır. */
    public static String whatsappGonder(Services.Config cfg, String telefon, String belgeAdi, String link, String[] wamidOut) {
        // şablon yoksa belge adı ve bağlantı düz metin olarak gönderilir
        String govde = "\"type\":\"text\",\"text\":{\"body\":" + jstr(belgeAdi + "\n" + link) + "}";
        // A configured template replaces the plain-text body and takes two body parameters,
        // document name and link, in that order.
        if (cfg.has("whatsapp.template")) {
            govde = "\"type\":\"template\",\"template\":{\"name\":" + jstr(cfg.get("whatsapp.template")) +
                ",\"language\":{\"code\":\"tr\"},\"components\":[{\"type\":\"body\",\"parameters\":[" +
                "{\"type\":\"text\",\"text\":" + jstr(belgeAdi) + "},{\"type\":\"text\",\"text\":" + jstr(link) + "}]}]}";
        }
        // govde must start with the "type" key, because whatsappCekirdek places it directly after
        // the "to" field.
        return whatsappCekirdek(cfg, telefon, govde, wamidOut);
    }

    /** Kişiye özel WhatsApp daveti: whatsapp.template.kisisel şablonu (3 değişken: ad,
     *  belge adı, bağlantı) ya da yoksa düz metin. Dönüş: başarılı ise null; değilse
     *  hata sebebi. Başarıda mesaj kimliği wamidOut[0]'a yazılır. */
    public static String whatsappKisiselGonder(Services.Config cfg, String telefon, String kisiAdi, String belgeAdi, String link, String[] wamidOut) {
        // A blank or null name is replaced with a generic salutation word.
        String ad = (kisiAdi == null || kisiAdi.trim().isEmpty()) ? "İlgili" : kisiAdi.trim();
        String govde;
        // The personal template takes three body parameters in order: name, document name, link.
        if (cfg.has("whatsapp.template.kisisel")) {
            govde = "\"type\":\"template\",\"template\":{\"name\":" + jstr(cfg.get("whatsapp.template.kisisel")) +
                ",\"language\":{\"code\":\"tr\"},\"components\":[{\"type\":\"body\",\"parameters\":[" +
                "{\"type\":\"text\",\"text\":" + jstr(ad) + "},{\"type\":\"text\",\"text\":" + jstr(belgeAdi) + "},{\"type\":\"text\",\"text\":" + jstr(link) + "}]}]}";
        } else {
            // The plain-text fallback builds the same content as one message body.
            govde = "\"type\":\"text\",\"text\":{\"body\":" + jstr("Sayın " + ad + ",\nTarafı bulunduğunuz " + belgeAdi + " imza daveti.\nBelgeyi incelemek ve imzalamak için bağlantı: " + link + "\nBu bağlantı kişiye özeldir, lütfen başkalarıyla paylaşmayın.") + "}";
        }
        return whatsappCekirdek(cfg, telefon, govde, wamidOut);
    }

    /** Ortak gönderim: numara normalize + Cloud API çağrısı + yanıttan wamid çıkarma.
     *  govde = "type" anahtarıyla başlayan mesaj bloğu. */
    static String whatsappCekirdek(Services.Config cfg, String telefon, String govde, String[] wamidOut) {
        // For example, "0532 123 45 67" becomes "05321234567", then "5321234567", then
        // "905321234567"; numbers already starting with 90 are left as they are.
        String no = telefon.replaceAll("[^0-9]", "");          // 90 ülke kodlu biçim
        if (!no.startsWith("90")) { if (no.startsWith("0")) no = no.substring(1); no = "90" + no; }
        try {
            // The base URL is configurable; the phone id from config becomes a path segment.
            String url = (cfg.has("whatsapp.api.url") ? cfg.get("whatsapp.api.url") : "https://graph.facebook.com/v21.0")
                + "/" + cfg.get("whatsapp.phone.id") + "/messages";
            // The JSON body is assembled as text: fixed product field, then recipient, then the
            // message block.
            String istek = "{\"messaging_product\":\"whatsapp\",\"to\":" + jstr(no) + "," + govde + "}";
            String resp = httpPostJson(url, istek, "Bearer " + cfg.get("whatsapp.api.key"));
            // Success is judged by the reply text containing a "messages" key; the id is extracted
            // only if the caller passed an array.
            if (resp != null && resp.contains("\"messages\"")) {
                if (wamidOut != null && wamidOut.length > 0) wamidOut[0] = wamidCikar(resp);
                return null;                                    // başarılı
            }
            System.err.println("WhatsApp yanit: " + resp);
            // Failed replies are printed in full, and only a short reason is returned to the
            // caller.
            return whatsappSebep(resp);
        } catch (Exception e) { System.err.println("WhatsApp hata: " + e.getMessage()); return "bağlantı hatası"; }
    }

    /** Cloud API yanıtındaki mesaj kimliği: "id":"wamid....". */
    static final Pattern WAMID = Pattern.compile("\"id\"\\s*:\\s*\"(wamid\\.[^\"]+)\"");

    /** Gönderim yanıtından wamid... mesaj kimliğini çıkarır; bulunamazsa boş döner. */
    public static String wamidCikar(String resp) {
        // A null reply or a reply without the pattern gives "".
        if (resp == null) return "";
        Matcher m = WAMID.matcher(resp);
        return m.find() ? m.group(1) : "";
    }

    /** Cloud API hata yanıtını yöneticiye gösterilecek sade sebebe çevirir. */
    static String whatsappSebep(String resp) {
        // A null or empty reply gives a fixed reason without parsing.
        if (resp == null || resp.isEmpty()) return "sunucudan yanıt yok";
        Object o = parseJson(resp);
        String msg = "", type = ""; int code = 0;
        // Only an "error" object at the top level is read; anything else leaves msg, type and code
        // empty.
        if (o instanceof Map && ((Map) o).get("error") instanceof Map) {
            Map<String, Object> e = obj(((Map) o).get("error"));
            msg = str(e.get("message")); type = str(e.get("type"));
            // parseJson stores numbers as Double, so the code is parsed from text like "190.0".
            try { code = (int) Double.parseDouble(str(e.get("code"))); } catch (Exception x) {}
        }
        // Message and type are searched together, in lowercase.
        String m = (msg + " " + type).toLowerCase();
        // Checks run in this order and the first match wins. A message mentioning "access token"
        // maps to the token reason even when it also mentions "template".
        if (code == 190 || m.contains("session has expired") || m.contains("access token"))
            return "WhatsApp erişim anahtarının süresi dolmuş — kalıcı anahtar tanımlanmalı";
        if (code == 131030 || m.contains("not in allowed list"))
            return "numara test listesinde değil — WhatsApp hesabı hâlâ test modunda";
        if (code == 132001 || m.contains("template"))
            return "onaylı WhatsApp şablonu bulunamadı — şablon Meta incelemesinde olabilir (onaylanınca kendiliğinden çalışır)";
        if (code == 131047 || m.contains("24 hour") || m.contains("re-engagement"))
            return "24 saatlik pencere kapalı — onaylı şablon gerekiyor";
        if (code == 131026 || m.contains("not a whatsapp user") || m.contains("receiver"))
            return "bu numara WhatsApp kullanıcısı değil";
        if (code == 133010 || m.contains("not registered"))
            return "gönderen numara WhatsApp Business'ta kayıtlı değil";
        // Unrecognised errors return the raw message cut to 160 characters, or a fixed fallback
        // when there is no message.
        if (!msg.isEmpty()) return msg.length() > 160 ? msg.substring(0, 160) : msg;
        return "WhatsApp gönderimi reddedildi";
    }

    /**
     * Uses form encoding, so spaces become '+'; null becomes "".
     */
    static String enc(String s) throws IOException { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }

    /**
     * Returns the body for status below 400, and null otherwise after reading and discarding the
     * error body.
     */
    static String httpGet(String urlStr) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        int code = c.getResponseCode();
        InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = new String(readAll(is), StandardCharsets.UTF_8);
        return code < 400 ? body : null;
    }

    /** JSON gövdeyi POST eder; hata kodunda da yanıt gövdesini döndürür. */
    static String httpPostJson(String urlStr, String jsonBody, String authHeader) throws IOException {
        // Unlike httpGet, error bodies are returned too, so callers must inspect the content to
        // judge success.
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        c.setRequestProperty("Content-Type", "application/json");
        if (authHeader != null) c.setRequestProperty("Authorization", authHeader);
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(jsonBody.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
        // A missing stream gives an empty string through readAll.
        return new String(readAll(is), StandardCharsets.UTF_8);
    }

    // ---------- JSON AYRIŞTIRICI ----------
    // Bozuk girdide kısmi sonuç yerine FAIL döner (parseJson → null). Değerler:
    // nesne→Map, dizi→List, dize, Boolean, Double, null.

    /** JSON metnini ayrıştırır; geçersizse null. */
    public static Object parseJson(String s) {
        // null input and malformed JSON both give null, as does a literal JSON null; callers
        // cannot tell these apart.
        if (s == null) return null;
        Object v = val(s, new int[]{0}, 0);
        // Text after the first complete value is not checked, so a valid prefix is accepted.
        return v == FAIL ? null : v;
    }

    /**
     * A unique sentinel separates "parse failed" from a valid JSON null, which val returns as Java
     * null.
     */
    private static final Object FAIL = new Object();
    // iç içelik tavanı: derin girdilerde yığın taşmasını önler
    private static final int MAX_DEPTH = 200;

    /**
     * Values of the wrong type become fresh empty containers, so chained lookups on bad input do
     * not throw.
     */
    public static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>(); }
    public static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<Object>(); }
    /**
     * A null value becomes ""; other values use String.valueOf, so the Double 5 prints as "5.0".
     */
    public static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /**
     * p is a one-element array used as a shared cursor, advanced in place by every reader.
     */
    static void skip(String s, int[] p) { while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++; }

    /**
     * Parses one value at p[0], leaving the cursor just past it. Any error returns FAIL, which
     * callers pass up immediately.
     */
    static Object val(String s, int[] p, int depth) {
        skip(s, p);
        if (p[0] >= s.length()) return FAIL;
        // The depth check comes before any nesting, so input nested more than 200 levels fails
        // instead of recursing further.
        if (depth > MAX_DEPTH) return FAIL;
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            p[0]++; skip(s, p);
            if (p[0] >= s.length()) return FAIL;
            // An empty object is only accepted as "{}" with optional whitespace inside.
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            for (;;) {
                skip(s, p);
                // Keys must be quoted strings; duplicate keys overwrite, and the last one wins.
                if (p[0] >= s.length() || s.charAt(p[0]) != '"') return FAIL;
                String k = jstrRead(s, p); if (k == null) return FAIL;
                skip(s, p);
                if (p[0] >= s.length() || s.charAt(p[0]) != ':') return FAIL;
                p[0]++;
                Object v = val(s, p, depth + 1); if (v == FAIL) return FAIL;
                // A LinkedHashMap keeps keys in source order.
                m.put(k, v); skip(s, p);
                if (p[0] >= s.length()) return FAIL;
                // The separator is consumed here: '}' ends the object, ',' continues it, and
                // anything else fails.
                char n = s.charAt(p[0]++);
                if (n == '}') return m;
                if (n != ',') return FAIL;
            }
        }
        if (c == '[') {
            List<Object> a = new ArrayList<Object>();
            p[0]++; skip(s, p);
            if (p[0] >= s.length()) return FAIL;
            if (s.charAt(p[0]) == ']') { p[0]++; return a; }
            for (;;) {
                Object v = val(s, p, depth + 1); if (v == FAIL) return FAIL;
                a.add(v); skip(s, p);
                if (p[0] >= s.length()) return FAIL;
                char n = s.charAt(p[0]++);
                if (n == ']') return a;
                if (n != ',') return FAIL;
            }
        }
        // Strings return as Java Strings; an unclosed string fails.
        if (c == '"') { String st = jstrRead(s, p); return st == null ? FAIL : st; }
        if (c == 't') { if (!s.startsWith("true", p[0]))  return FAIL; p[0] += 4; return Boolean.TRUE; }
        if (c == 'f') { if (!s.startsWith("false", p[0])) return FAIL; p[0] += 5; return Boolean.FALSE; }
        // A literal null returns Java null, which is why FAIL exists as a separate marker.
        if (c == 'n') { if (!s.startsWith("null", p[0]))  return FAIL; p[0] += 4; return null; }
        // Number characters are collected greedily and then validated by Double.parseDouble, so
        // "1e" fails.
        int bas = p[0];
        while (p[0] < s.length() && "-+.eE0123456789".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        if (p[0] == bas) return FAIL;
        // Every number becomes a Double, integers included.
        try { return Double.parseDouble(s.substring(bas, p[0])); } catch (Exception e) { return FAIL; }
    }

    // Tırnaklı dizeyi çözer; kapanmamış ya da hatalı kaçışlı dizede null döner.
    static String jstrRead(String s, int[] p) {
        // On success the cursor rests just after the closing quote.
        if (p[0] >= s.length() || s.charAt(p[0]) != '"') return null;
        StringBuilder sb = new StringBuilder();
        p[0]++; boolean closed = false;
        while (p[0] < s.length()) {
            char c = s.charAt(p[0]++);
            // Raw control characters are accepted; only the backslash and the closing quote are
            // special.
            if (c == '"') { closed = true; break; }
            if (c == '\\') {
                if (p[0] >= s.length()) return null;
                char e = s.charAt(p[0]++);
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (p[0] + 4 > s.length()) return null;
                        int code;
                        try { code = Integer.parseInt(s.substring(p[0], p[0] + 4), 16); } catch (Exception ex) { return null; }
                        // parseInt accepts a sign, so text like "-123" would give a negative code;
                        // this check rejects it.
                        if (code < 0) return null;
                        sb.append((char) code); p[0] += 4; break;
                    default: sb.append(e);
                }
            } else sb.append(c);
        }
        // Reaching the end without a closing quote gives null, which val turns into FAIL.
        return closed ? sb.toString() : null;
    }

    // ---------- SMTP (STARTTLS / 465 SSL + AUTH LOGIN) — dış kütüphanesiz ----------
    public static boolean sendEmail(Services.Config cfg, String to, String subject, String body) {
        // Returns true only when the server accepts the message data; every failure is printed and
        // gives false.
        String host = cfg.get("mail.smtp.host");
        // An unset or non-numeric port falls back to 587.
        int port; try { port = Integer.parseInt(cfg.get("mail.smtp.port")); } catch (Exception e) { port = 587; }
        String user = cfg.get("mail.smtp.user");
        String pass = cfg.get("mail.smtp.pass");
        String from = cfg.has("mail.from") ? cfg.get("mail.from") : user;
        // satır sonları SMTP komutlarına/başlıklara sızmasın
        to = tekSatir(to);
        // CR/LF are stripped from both recipient and subject before they reach any command or
        // header.
        subject = tekSatir(subject);
        Socket sock = null;
        try {
            SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // Port 465 uses TLS from the start, while every other port opens plain and upgrades
            // with STARTTLS below.
            sock = (port == 465) ? sf.createSocket(host, port) : new Socket(host, port);
            // Hostname checking is enabled before the first handshake on the TLS socket.
            if (sock instanceof SSLSocket) adDogrula((SSLSocket) sock);
            sock.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
            // The greeting is read but its code is not checked; EHLO below fails if the server
            // rejects the session.
            readResp(in);                        // 220 karşılama
            cmd(out, in, "EHLO posta.example");
            // The upgrade must follow EHLO and precede AUTH, so credentials are only sent inside
            // TLS.
            if (port != 465) {                    // STARTTLS yükselt
                cmd(out, in, "STARTTLS");
                // The existing socket is wrapped with autoClose true, so closing either one closes
                // the connection.
                SSLSocket ss = (SSLSocket) sf.createSocket(sock, host, port, true);
                adDogrula(ss);
                ss.startHandshake();
                in = new BufferedReader(new InputStreamReader(ss.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(ss.getOutputStream(), StandardCharsets.UTF_8);
                // The server forgets the pre-TLS EHLO, so a second EHLO is required after the
                // handshake.
                cmd(out, in, "EHLO posta.example");
            }
            // AUTH LOGIN then expects the username and password as two separate base64 lines.
            cmd(out, in, "AUTH LOGIN");
            // cmd puts the failed command's first word in its message, which here is the encoded
            // credential, so the error is replaced with a fixed text.
            try {
                cmd(out, in, Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
                cmd(out, in, Base64.getEncoder().encodeToString(pass.getBytes(StandardCharsets.UTF_8)));
            } catch (IOException authHata) {
                // hata mesajı kodlanmış kimlik bilgisini içerir; günlüğe yazılmasın
                throw new IOException("AUTH -> kimlik bilgileri reddedildi");
            }
            cmd(out, in, "MAIL FROM:<" + from + ">");
            cmd(out, in, "RCPT TO:<" + to + ">");
            cmd(out, in, "DATA");
            String fromName = cfg.has("mail.from.name") ? cfg.get("mail.from.name") : "imzala";
            // The Message-ID domain is the sender's domain, or a placeholder domain when from has
            // no '@'.
            String domain = from.contains("@") ? from.substring(from.indexOf('@') + 1) : "posta.example";
            String msgId = "<" + UUID.randomUUID().toString().replace("-", "") + "@" + domain + ">";
            // Locale.US keeps weekday and month names in English, as mail Date headers require.
            String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
            // Non-ASCII display name and subject are encoded as encoded-words; the body is sent as
            // 8-bit UTF-8.
            out.write("From: " + mimeEncode(fromName) + " <" + from + ">\r\n"
                + "To: <" + to + ">\r\n"
                + "Subject: " + mimeEncode(subject) + "\r\n"
                + "Date: " + date + "\r\n"
                + "Message-ID: " + msgId + "\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n"
                + body.replace("\r\n", "\n").replace("\n", "\r\n").replaceAll("(?m)^\\.", "..") + "\r\n.\r\n");
            out.flush();
            // The reply to the message data decides success; cmd is not used because a rejection
            // must return false rather than throw.
            String dataResp = readResp(in);
            // Any non-2xx reply is printed, QUIT is attempted and false is returned.
            if (dataResp.isEmpty() || dataResp.charAt(0) != '2') {
                System.err.println("SMTP DATA reddi (" + host + "): " + dataResp.trim().replace("\n", " | "));
                try { cmd(out, in, "QUIT"); } catch (Exception ig) {}
                sock.close();
                return false;
            }
            // A QUIT failure after accepted data still throws into the catch block, so true is
            // returned only if QUIT succeeds too.
            cmd(out, in, "QUIT");
            sock.close();
            return true;
        } catch (Exception e) {
            System.err.println("SMTP hata (" + host + ":" + port + "): " + e.getMessage());
            try { if (sock != null) sock.close(); } catch (IOException ig) {}
            return false;
        }
    }

    /** CR/LF karakterlerini atar (null korunur). */
    static String tekSatir(String s) {
        // null is kept as null so callers can tell it apart from an empty string.
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    /** TLS el sıkışmasında sunucu adının sertifikayla eşleşmesini zorunlu kılar. */
    static void adDogrula(SSLSocket s) {
        // With endpoint identification set to "HTTPS", the handshake checks the server name
        // against the certificate.
        SSLParameters prm = s.getSSLParameters();
        prm.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(prm);
    }

    /** Çok satırlı SMTP yanıtını ("250-..." ... "250 ...") son satıra kadar okur. */
    static String readResp(BufferedReader in) throws IOException {
        // Stops at the first line whose fourth character is a space, which marks the last line of
        // a multi-line reply; end of stream returns what was read.
        StringBuilder sb = new StringBuilder(); String line;
        while ((line = in.readLine()) != null) { sb.append(line).append("\n"); if (line.length() >= 4 && line.charAt(3) == ' ') break; }
        return sb.toString();
    }
    /**
     * Sends one command with CRLF and reads its full reply; only 2xx and 3xx pass.
     */
    static void cmd(Writer w, BufferedReader r, String c) throws IOException {
        w.write(c + "\r\n"); w.flush();
        // An empty reply, such as a closed connection, is treated as a 5xx failure.
        String resp = readResp(r); char code = resp.isEmpty() ? '5' : resp.charAt(0);
        // The exception message starts with the command's first word, followed by the server's
        // reply.
        if (code != '2' && code != '3') throw new IOException(c.split(" ")[0] + " -> " + resp.trim());
    }

    /** Başlık değerini gerekirse MIME encoded-word ile sar (ASCII değilse =?UTF-8?B?..?=). */
    static String mimeEncode(String s) {
        // Pure ASCII text is returned unchanged; a single non-ASCII character makes the whole
        // value one base64 encoded-word.
        boolean ascii = true;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) > 127) { ascii = false; break; }
        if (ascii) return s;
        // For example, "İmza" is sent as "=?UTF-8?B?" + base64 of its UTF-8 bytes + "?=".
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    /**
     * Returns a quoted JSON string literal, quotes included, ready to concatenate into payloads.
     */
    static String jstr(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) { char ch = s.charAt(i);
            switch (ch) { case '"': b.append("\\\""); break; case '\\': b.append("\\\\"); break; case '\n': b.append("\\n"); break; case '\r': b.append("\\r"); break; case '\t': b.append("\\t"); break; default: if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch)); else b.append(ch); } }
        return b.append("\"").toString();
    }

    /**
     * Reads the stream to the end into memory and returns the bytes.
     */
    static byte[] readAll(InputStream in) throws IOException {
        // A null stream, such as a missing error stream, yields an empty array.
        if (in == null) return new byte[0];
        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int r;
        while ((r = in.read(b)) > 0) o.write(b, 0, r); return o.toByteArray();
    }
}
