#!/bin/sh
# Akilli kart yerine gecer: PocSign'in PKCS#11 ile imzaladigi e-imza karti bu makinelerde yok.
# Debian'in softhsm2 paketi (yazilimda gercek PKCS#11 token) onun yerini alir.
# Gerekenler: apt-get install -y softhsm2 opensc openssl
# Kullanim: sh stubs/softhsm-kur.sh <dizin> [pin]
#   <dizin>/softhsm2.conf  -> java surecinde SOFTHSM2_CONF=<dizin>/softhsm2.conf olmali
#   <dizin>/pkcs11.cfg     -> PocSign'in ucuncu argumani
# Token: etiket POC, kullanici PIN'i $2 (varsayilan 123456); RSA-2048 anahtar + kendinden imzali
# sertifika ayni CKA_ID (01) ile, boylece SunPKCS11 onlari tek anahtar girdisi olarak gorur.
set -e
D=$(realpath -m "${1:?dizin gerekli}"); PIN=${2:-123456}
LIB=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$D/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$D" > "$D/softhsm2.conf"
export SOFTHSM2_CONF="$D/softhsm2.conf"
SLOT=$(softhsm2-util --init-token --free --label POC --so-pin 12345678 --pin "$PIN" | sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p')
# Anahtar openssl ile uretilir, token'a aktarilir; duz anahtar dosyasi sonra silinir.
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$D/k.pem" -out "$D/imzaci.pem" -days 3650 \
    -subj "/CN=POC Test Imzaci/O=SoftHSM" 2>/dev/null
openssl pkey -in "$D/k.pem" -outform DER -out "$D/k.der"
openssl x509 -in "$D/imzaci.pem" -outform DER -out "$D/imzaci.der"
P="pkcs11-tool --module $LIB --slot $SLOT --login --pin $PIN"
$P --write-object "$D/k.der" --type privkey --id 01 --label imza --usage-sign >/dev/null
$P --write-object "$D/imzaci.der" --type cert --id 01 --label imza >/dev/null
rm -f "$D/k.pem" "$D/k.der" "$D/imzaci.der"
printf 'name = SoftHSM\nlibrary = %s\nslot = %s\n' "$LIB" "$SLOT" > "$D/pkcs11.cfg"
echo "token hazir: $D/pkcs11.cfg (slot $SLOT), SOFTHSM2_CONF=$D/softhsm2.conf"
