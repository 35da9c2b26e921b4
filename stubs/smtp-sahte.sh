#!/usr/bin/env bash
# Sahte SMTP sunucusu — Services.sendEmail'in konuştuğu posta sunucusunun yerine (yalnız 127.0.0.1).
# Gerçek sunucu Debian'ın python3-aiosmtpd paketidir: STARTTLS zorunlu, AUTH LOGIN tek kullanıcı,
# gelen her ileti olduğu gibi <dizin>/posta/<zaman>.eml dosyası. Çalıştırma için "localhost" adına
# öz imzalı sertifika üretilir; Java'nın güvenmesi için <dizin>/truststore.p12 (parola: degistir).
# Gerekenler: apt-get install -y python3-aiosmtpd openssl (keytool JDK'dan).
# Kullanım: stubs/smtp-sahte.sh <port> <dizin> [kullanici] [parola]
#           (ya da SMTP_KULLANICI / SMTP_PAROLA); hazır olunca "hazir <port>" yazar.
set -euo pipefail
PORT=${1:?port}; DIZIN=${2:?dizin}
export SMTP_KULLANICI=${3:-${SMTP_KULLANICI:-posta@localhost}} SMTP_PAROLA=${4:-${SMTP_PAROLA:-gizli}}
mkdir -p "$DIZIN/posta"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout "$DIZIN/key.pem" -out "$DIZIN/cert.pem" 2>/dev/null
rm -f "$DIZIN/truststore.p12"
keytool -importcert -noprompt -alias smtp-sahte -file "$DIZIN/cert.pem" \
    -keystore "$DIZIN/truststore.p12" -storetype PKCS12 -storepass degistir >/dev/null 2>&1
exec /usr/bin/python3 -u - "$PORT" "$DIZIN" <<'PY'
import os, ssl, sys, threading, time
from aiosmtpd.controller import Controller
from aiosmtpd.smtp import AuthResult, LoginPassword

port, dizin = int(sys.argv[1]), sys.argv[2]
kullanici, parola = os.environ["SMTP_KULLANICI"].encode(), os.environ["SMTP_PAROLA"].encode()

def dogrula(server, session, envelope, mechanism, auth_data):
    ok = mechanism == "LOGIN" and isinstance(auth_data, LoginPassword) \
        and auth_data.login == kullanici and auth_data.password == parola
    print("AUTH", mechanism, "kabul" if ok else "red", flush=True)
    return AuthResult(success=ok, handled=False)

class Kayit:
    async def handle_DATA(self, server, session, envelope):
        yol = os.path.join(dizin, "posta", "%d.eml" % time.time_ns())
        with open(yol, "wb") as f: f.write(envelope.original_content)
        print("ileti:", envelope.mail_from, "->", envelope.rcpt_tos, yol, flush=True)
        return "250 OK"

tls = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
tls.load_cert_chain(os.path.join(dizin, "cert.pem"), os.path.join(dizin, "key.pem"))
c = Controller(Kayit(), hostname="127.0.0.1", port=port,
               server_hostname="localhost", tls_context=tls, require_starttls=True,
               authenticator=dogrula, auth_required=True, auth_require_tls=True,
               auth_exclude_mechanism=["PLAIN"])
c.start()
print("hazir", port, flush=True)
threading.Event().wait()
PY
