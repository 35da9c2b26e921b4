import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

/**
 * Each static method checks one behaviour through the dogru and esit helpers, so one failed check
 * does not stop the remaining checks.
 */
public class Tests {

	// ── meta.txt enjeksiyonu: docType ve imzaci alanlarindaki satir sonlari
	// ve '|' ayiricilari yeni meta satiri uretmemeli ─────────────────────────
	static void testMetaEnjeksiyonu() throws Exception {
		Path geciciDir = Files.createTempDirectory("imzaly-test-");
		Path eskiData = Orchestrator.DATA;
		// Copies of DOCS and TOKEN2DOC are taken before they are cleared, so the finally block can
		// put back whatever state existed before this test.
		java.util.Map<String, Orchestrator.Doc> eskiDocs = new LinkedHashMap<>(Orchestrator.DOCS);
		java.util.Map<String, String> eskiMap = new LinkedHashMap<>(Orchestrator.TOKEN2DOC);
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
}
