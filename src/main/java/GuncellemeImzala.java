/*
 * Command-line tool for Ed25519 update signing with three modes chosen by the first argument:
 * --uret creates a key pair, --imzala hashes a JAR with SHA-256 and signs a manifest string built
 * from the version and that hash, and --dogrula recomputes the hash and checks the signature. Both
 * signing and checking build the signed text through manifest, so they only agree while that
 * format is unchanged. Keys are stored as single-line Base64 of their standard encodings. Exit
 * codes are 2 for usage, 3 for setup errors and 4 for failed verification.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Guncelleme imza araci (Ed25519).
 *
 *   --uret <dizin>                Bir kerelik: anahtar cifti olusturur.
 *       <dizin>\imzaly-guncelleme.key   (OZEL anahtar)
 *       <dizin>\imzaly-guncelleme.pub   (ACIK anahtar - Base64 tek satir)
 *
 *   --imzala <anahtarDosyasi> <jar> <surum> <ciktiJson>
 *       Yeni surum JAR'ini imzalar, guncelleme json dosyasini uretir.
 *
 *   --dogrula <pubDosyasi> <json> <jar>
 *       Bir imzali guncellemeyi yerel olarak sinar.
 */
public class GuncellemeImzala {

    public static void main(String[] args) throws Exception {
        // Each mode needs its minimum argument count; extra arguments are ignored, and anything
        // else prints usage and exits with 2.
        if (args.length >= 2 && args[0].equals("--uret")) { uret(args[1]); return; }
        if (args.length >= 5 && args[0].equals("--imzala")) {
            imzala(args[1], args[2], args[3], args[4]); return;
        }
        if (args.length >= 4 && args[0].equals("--dogrula")) {
            dogrula(args[1], args[2], args[3]); return;
        }
        System.err.println("kullanim:\n"
            + "  --uret <dizin>\n"
            + "  --imzala <anahtarDosyasi> <jar> <surum> <ciktiJson>\n"
            + "  --dogrula <pubDosyasi> <json> <jar>");
        System.exit(2);
    }

    /** Imzalanan manifest bicimi. */
    static String manifest(String surum, String sha) {
        // Example: version 1.2.0 with hash "ab12…" gives "imzaly-agent|1.2.0|ab12…", which is
        // encoded as US-ASCII before signing or verifying.
        return "imzaly-agent|" + surum + "|" + sha;
    }

    // --- uret ---
    static void uret(String dizin) throws Exception {
        Path d = Paths.get(dizin);
        Files.createDirectories(d);
        Path key = d.resolve("imzaly-guncelleme.key");
        Path pub = d.resolve("imzaly-guncelleme.pub");
        // Only the .key file is checked, so an existing private key is kept, while a lone .pub
        // file would be overwritten.
        if (Files.exists(key)) {
            // Mevcut ozel anahtar ezilmez.
            System.err.println("ANAHTAR ZATEN VAR, uzerine yazilmadi: " + key);
            System.exit(3);
        }
        KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // getEncoded yields PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the
        // public key, matching the key specs that imzala and ed25519Dogrula decode.
        Files.write(key, Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded())
                .getBytes(StandardCharsets.US_ASCII));
        Files.write(pub, Base64.getEncoder().encodeToString(kp.getPublic().getEncoded())
                .getBytes(StandardCharsets.US_ASCII));
        System.out.println("Ozel anahtar : " + key + "  (DEPOYA/SUNUCUYA KOYMA)");
        System.out.println("Acik anahtar : " + pub);
        System.out.println("LocalAgent.GUNCELLEME_PUB_B64 sabitine yazilacak deger:");
        // Prints the public key file's content so it can be copied into the client constant named
        // above.
        System.out.println(new String(Files.readAllBytes(pub), StandardCharsets.US_ASCII));
    }

    // --- imzala ---
    static void imzala(String anahtarDosyasi, String jarDosyasi, String surum, String ciktiJson)
            throws Exception {
        // The version must be non-empty and equal to its form after Services.surumNormal;
        // otherwise signing stops with exit code 3 before any file is read.
        if (!Services.surumNormal(surum).equals(surum) || surum.isEmpty()) {
            System.err.println("surum bicimi taninmadi: " + surum); System.exit(3);
        }
        byte[] jar = Files.readAllBytes(Paths.get(jarDosyasi));
        // The hash is lower-case hex from hex, the same form dogrula recomputes and compares as a
        // string.
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(jar));
        // The key file is trimmed before decoding, so a trailing newline does not break Base64.
        byte[] ozelDer = Base64.getDecoder().decode(
                new String(Files.readAllBytes(Paths.get(anahtarDosyasi)), StandardCharsets.US_ASCII).trim());
        PrivateKey ozel = KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(ozelDer));

        Signature sig = Signature.getInstance("Ed25519");
        sig.initSign(ozel);
        sig.update(manifest(surum, sha).getBytes(StandardCharsets.US_ASCII));
        String imza = Base64.getEncoder().encodeToString(sig.sign());

        // Fields are joined by concatenation; alan can read the quoted ones back, while boyut,
        // being unquoted, is not matched by alan.
        String json = "{\"surum\":\"" + surum + "\","
                + "\"jar\":\"" + Paths.get(jarDosyasi).getFileName().toString() + "\","
                + "\"sha256\":\"" + sha + "\","
                + "\"imza\":\"" + imza + "\","
                + "\"boyut\":" + jar.length + "}";
        Files.write(Paths.get(ciktiJson), json.getBytes(StandardCharsets.US_ASCII));
        System.out.println("guncelleme.json yazildi: " + ciktiJson
            + "  (surum " + surum + ", " + jar.length + " bayt)");
    }

    // --- dogrula ---
    static void dogrula(String pubDosyasi, String jsonDosyasi, String jarDosyasi) throws Exception {
        String j = new String(Files.readAllBytes(Paths.get(jsonDosyasi)), StandardCharsets.US_ASCII);
        String surum = alan(j, "surum"), sha = alan(j, "sha256"), imza = alan(j, "imza");
        byte[] jar = Files.readAllBytes(Paths.get(jarDosyasi));
        // The hash check runs first, so a different JAR is reported as a sha256 mismatch before
        // any signature work; the signature then ties that hash to the version.
        if (!hex(MessageDigest.getInstance("SHA-256").digest(jar)).equals(sha)) {
            System.err.println("DOGRULAMA HATASI: sha256 uyusmuyor"); System.exit(4);
        }
        boolean gecerli = ed25519Dogrula(
                new String(Files.readAllBytes(Paths.get(pubDosyasi)), StandardCharsets.US_ASCII).trim(),
                manifest(surum, sha), imza);
        if (!gecerli) { System.err.println("DOGRULAMA HATASI: imza gecersiz"); System.exit(4); }
        System.out.println("dogrulama tamam: " + jsonDosyasi);
    }

    static boolean ed25519Dogrula(String pubB64, String mesaj, String imzaB64) throws Exception {
        PublicKey pk = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pubB64)));
        Signature v = Signature.getInstance("Ed25519");
        v.initVerify(pk);
        v.update(mesaj.getBytes(StandardCharsets.US_ASCII));
        return v.verify(Base64.getDecoder().decode(imzaB64));
    }

    /** guncelleme.json icinden basit tek-deger cekme (JSON kutuphanesiz). */
    static String alan(String json, String ad) {
        // Returns the first quoted string value for the key, or "" when the key is absent or the
        // input is null.
        Matcher m = Pattern.compile("\"" + ad + "\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : "";
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masking with 0xF removes sign extension, so byte -85 (0xAB) gives "ab";
            // Character.forDigit yields lower-case letters.
            s.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return s.toString();
    }
}
