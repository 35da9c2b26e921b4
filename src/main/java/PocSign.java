/*
 * Signs a file with a smart card through PKCS#11 and writes a detached CMS signature in DER form.
 * main registers Bouncy Castle, configures SunPKCS11 from the given config file, asks for the PIN
 * in a Swing dialog, opens the card key store and picks the first alias holding a private key. It
 * then builds signed attributes with the signing time and a signing-certificate-v2 reference to
 * the signer certificate. The RSA operation runs on the card through the configured provider,
 * while Bouncy Castle computes digests and assembles the structure. Three arguments are needed:
 * data file, output file and config path.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * POC: tek dosyada E-Imza CAdES-BES imzalama (SHA256withRSA, detached).
 * java PocSign <veri_dosyasi> <cikti.sgn> <pkcs11_cfg>
 * PIN: Swing dialog ile sorulur.
 */
public class PocSign {
    public static void main(String[] args) throws Exception {
        String dataFile = args[0], outFile = args[1], cfg = args[2];
        Security.addProvider(new BouncyCastleProvider());
        // configure returns a new provider bound to the token described by cfg; that instance, not
        // the unconfigured one, is used for the key store and the signer.
        Provider p11 = Security.getProvider("SunPKCS11").configure(cfg);
        Security.addProvider(p11);
        javax.swing.JPasswordField pf = new javax.swing.JPasswordField();
        // Cancelling or closing the dialog exits with code 2 before the card is opened.
        if (javax.swing.JOptionPane.showConfirmDialog(null, pf,
                "Kart PIN'ini girin (POC imza testi)",
                javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE)
                != javax.swing.JOptionPane.OK_OPTION) { System.err.println("IPTAL"); System.exit(2); }
        char[] pin = pf.getPassword();
        KeyStore ks = KeyStore.getInstance("PKCS11", p11);
        // Loading with a null stream and the PIN logs into the token.
        ks.load(null, pin);
        String alias = null;
        // The first alias, in the key store's enumeration order, whose entry is a private key
        // becomes the signer; if none exists the run exits with code 3.
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String a = e.nextElement();
            if (ks.isKeyEntry(a) && ks.getKey(a, pin) instanceof PrivateKey) { alias = a; break; }
        }
        if (alias == null) { System.err.println("Kartta imza anahtari bulunamadi"); System.exit(3); }
        PrivateKey key = (PrivateKey) ks.getKey(alias, pin);
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        System.out.println("Imzaci: " + cert.getSubjectX500Principal().getName());

        // Without a chain only the signer certificate is embedded in the output.
        Certificate[] chain = ks.getCertificateChain(alias);
        java.util.List<X509Certificate> certs = new java.util.ArrayList<>();
        if (chain != null) for (Certificate c : chain) certs.add((X509Certificate) c);
        else certs.add(cert);

        // Imzali nitelikler: imza zamani ve ESS-signing-certificate-v2
        byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(cert);
        org.bouncycastle.asn1.ess.ESSCertIDv2 essCert =
                new org.bouncycastle.asn1.ess.ESSCertIDv2(certHash,
                        new org.bouncycastle.asn1.x509.IssuerSerial(
                                new org.bouncycastle.asn1.x509.GeneralNames(
                                        new org.bouncycastle.asn1.x509.GeneralName(holder.getIssuer())),
                                cert.getSerialNumber()));
        org.bouncycastle.asn1.ess.SigningCertificateV2 sigCertV2 =
                new org.bouncycastle.asn1.ess.SigningCertificateV2(
                        new org.bouncycastle.asn1.ess.ESSCertIDv2[]{ essCert });
        org.bouncycastle.asn1.ASN1EncodableVector signedAttrs =
                new org.bouncycastle.asn1.ASN1EncodableVector();
        // The signing time is taken from the local clock at run time.
        signedAttrs.add(new org.bouncycastle.asn1.cms.Attribute(
                org.bouncycastle.asn1.cms.CMSAttributes.signingTime,
                new org.bouncycastle.asn1.DERSet(new org.bouncycastle.asn1.cms.Time(new Date()))));
        signedAttrs.add(new org.bouncycastle.asn1.cms.Attribute(
                org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new org.bouncycastle.asn1.DERSet(sigCertV2)));
        org.bouncycastle.asn1.cms.AttributeTable attrTable =
                new org.bouncycastle.asn1.cms.AttributeTable(signedAttrs);

        // Using p11 here makes the private-key operation run on the card; the digest calculators
        // come from Bouncy Castle via "BC".
        ContentSigner cs = new JcaContentSignerBuilder("SHA256withRSA")
                .setProvider(p11).build(key);
        JcaSignerInfoGeneratorBuilder siBuilder = new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
        // The generator adds standard attributes such as content type and the message digest of
        // the data to this table, and the RSA signature is made over the resulting attribute set
        // rather than the raw file.
        siBuilder.setSignedAttributeGenerator(new org.bouncycastle.cms.DefaultSignedAttributeTableGenerator(attrTable));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(siBuilder.build(cs, cert));
        gen.addCertificates(new JcaCertStore(certs));
        byte[] veri = readAll(dataFile);
        // The data is not encapsulated, so a verifier needs the original file beside the output.
        CMSSignedData sigData = gen.generate(new CMSProcessableByteArray(veri), false); // false = detached
        byte[] der = sigData.getEncoded();
        try (FileOutputStream fos = new FileOutputStream(outFile)) { fos.write(der); }
        System.out.println("OK sign.sgn=" + der.length + " byte, alg=SHA256withRSA, detached=true");
        // The explicit exit ends the JVM even if the Swing dialog left AWT threads running.
        System.exit(0);
    }
    /**
     * Reads the whole file into memory in 8 KB chunks until read reports the end.
     */
    static byte[] readAll(String f) throws IOException {
        try (InputStream in = new FileInputStream(f); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        }
    }
}
