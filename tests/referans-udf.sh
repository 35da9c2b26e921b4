#!/bin/sh
# Referans imzali UDF'ler: tests/referans-udf.sh <cikti-dizini>
# Neden: gercek e-imzali belgeler depoda tutulamaz. Tests'in imza testleri (testImzaDogrulama,
# testCmsButunlugu, testYamaGercekBelge, testAyniKartCiftImza) bu kosu icin kurulan bir test
# ESHS'sinin verdigi sertifikalarla, UYAP'taki gibi imzalanmis belgelerle calisir:
# content.xml uzerinde ayrik CMS (SHA-256, imza zamani, sertifikalar icinde) sign.sgn'de.
#   ref1.udf: imzaci 1 + imzaci 2 (iki SignerInfo)
#   ref2.udf: imzaci 1 iki kez + imzaci 2 (uc SignerInfo, ikisi ayni sertifikadan)
# Icerik sablonlar-varsayilan/son-tutanak.xml; sertifikalarda QcCompliance ibaresi (NES) var.
# Yalniz verilen dizine yazar, iki yolu basar. Gerekenler: openssl, python3.
# Ornek: set -- $(tests/referans-udf.sh /tmp/ref) && java -cp ... Tests "$1" "$2"
set -eu
[ $# -eq 1 ] || { echo "kullanim: $0 <cikti-dizini>" >&2; exit 2; }
ICERIK="$(dirname "$0")/../sablonlar-varsayilan/son-tutanak.xml"
[ -f "$ICERIK" ] || { echo "icerik yok: $ICERIK" >&2; exit 2; }
mkdir -p "$1"
D=$(cd "$1" && pwd)
K="$D/pki"
mkdir -p "$K" "$D/ref1" "$D/ref2"

# Test ESHS'si ve iki imzaci; imzaci sertifikasinda QCStatements = SEQUENCE { QCStatement { QcCompliance } }
cat > "$K/ek.cnf" <<'CNF'
[req]
distinguished_name = dn
[dn]
[eshs]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[imzaci]
basicConstraints = CA:FALSE
keyUsage = critical,digitalSignature,nonRepudiation
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
qcStatements = DER:30:0a:30:08:06:06:04:00:8e:46:01:01
CNF
openssl genrsa -out "$K/eshs.key" 2048 2>/dev/null
openssl req -x509 -new -key "$K/eshs.key" -out "$K/eshs.pem" -days 3650 -config "$K/ek.cnf" -extensions eshs \
    -subj "/C=TR/O=Imzaly Test/CN=Imzaly Test ESHS"
for i in 1 2; do
    openssl genrsa -out "$K/imzaci$i.key" 2048 2>/dev/null
    openssl req -new -key "$K/imzaci$i.key" -out "$K/imzaci$i.csr" -config "$K/ek.cnf" -subj "/C=TR/CN=Test Imzaci $i"
    openssl x509 -req -in "$K/imzaci$i.csr" -CA "$K/eshs.pem" -CAkey "$K/eshs.key" -set_serial "100$i" -days 3650 \
        -extfile "$K/ek.cnf" -extensions imzaci -out "$K/imzaci$i.pem" 2>/dev/null
done

# ref1: iki imzaci tek seferde (bir saniye sonra: imza zamani sertifika baslangicindan sonra)
sleep 1
cp "$ICERIK" "$D/ref1/content.xml"
openssl cms -sign -binary -outform DER -md sha256 -in "$D/ref1/content.xml" \
    -signer "$K/imzaci1.pem" -inkey "$K/imzaci1.key" -signer "$K/imzaci2.pem" -inkey "$K/imzaci2.key" \
    -out "$D/ref1/sign.sgn"

# ref2: openssl ayni sertifikayi bir imzada iki kez kabul etmez; ikinci imza -resign ile eklenir
# (-nocerts: sertifika zaten kapta). Beklemek imza zamanini, dolayisiyla imza degerini ayirir.
cp "$ICERIK" "$D/ref2/content.xml"
sleep 1
openssl cms -resign -binary -inform DER -outform DER -md sha256 -in "$D/ref1/sign.sgn" -content "$D/ref2/content.xml" \
    -signer "$K/imzaci1.pem" -inkey "$K/imzaci1.key" -nocerts -out "$D/ref2/sign.sgn"

rm -f "$D/ref1.udf" "$D/ref2.udf"
for r in ref1 ref2; do
    python3 -m zipfile -c "$D/$r.udf" "$D/$r/content.xml" "$D/$r/sign.sgn"
    echo "$D/$r.udf"
done
