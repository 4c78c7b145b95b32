#!/usr/bin/env bash
# Sets up the stand-ins under target/stand-in (run from the project's root):
# - windows-my.p12, the Windows certificate store stand-in: a local CA and three key entries that
#   it issued, each with its chain: signing (digitalSignature, nonRepudiation), encipherment
#   (keyEncipherment) and nokeyusage (no keyUsage extension). Password: changeit.
set -euo pipefail
dir=target/stand-in
rm -rf "$dir" && mkdir -p "$dir" && cd "$dir"
pass=changeit
kt() { keytool "$@" -storepass "$pass" -keypass "$pass" -storetype PKCS12 >/dev/null 2>&1; }

kt -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Stand-in CA,O=Security Stand-in" -ext bc:c
kt -exportcert -keystore ca.p12 -alias ca -rfc -file ca.pem

kt -importcert -keystore windows-my.p12 -alias ca -file ca.pem -noprompt
issue() { # alias, common name, keyUsage extension or nothing
    kt -genkeypair -keystore windows-my.p12 -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=$2,O=Security Stand-in"
    kt -certreq -keystore windows-my.p12 -alias "$1" -file "$1.csr"
    kt -gencert -keystore ca.p12 -alias ca -infile "$1.csr" -outfile "$1.pem" -rfc -validity 3650 ${3:+-ext "$3"}
    kt -importcert -keystore windows-my.p12 -alias "$1" -file "$1.pem"
}
issue signing "Stand-in Signer" KeyUsage=digitalSignature,nonRepudiation
issue encipherment "Stand-in Encipherment" KeyUsage=keyEncipherment
issue nokeyusage "Stand-in No Key Usage"
kt -delete -keystore windows-my.p12 -alias ca
echo "stand-in store: $dir/windows-my.p12"

# The smart card: a SoftHSM2 token labelled SmartCard in target/stand-in/softhsm, with Signer's
# PIN, holding the signing key and its chain. Runs set SOFTHSM2_CONF to its softhsm2.conf and
# -Dsmartcard.library=/usr/lib/softhsm/libsofthsm2.so.
pin='<SMART_CARD_PIN>'
mkdir -p softhsm/tokens
printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$PWD/softhsm/tokens" > softhsm/softhsm2.conf
export SOFTHSM2_CONF=$PWD/softhsm/softhsm2.conf
softhsm2-util --init-token --free --label SmartCard --pin "$pin" --so-pin "$pin" >/dev/null
printf 'name=SmartCard\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n' > softhsm/pkcs11.cfg
keytool -importkeystore -srckeystore windows-my.p12 -srcstoretype PKCS12 -srcstorepass "$pass" \
    -srcalias signing -destalias card -deststoretype PKCS11 -destkeystore NONE -deststorepass "$pin" \
    -addprovider SunPKCS11 -providerArg softhsm/pkcs11.cfg >/dev/null 2>&1
echo "smart card token: $dir/softhsm"

# The document server's TLS key for localhost (server.p12), and a trust store holding its
# certificate (truststore.p12) for the applets' JVM: -Djavax.net.ssl.trustStore.
kt -genkeypair -keystore server.p12 -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost,O=Security Stand-in" -ext san=dns:localhost
kt -exportcert -keystore server.p12 -alias localhost -rfc -file server.pem
kt -importcert -keystore truststore.p12 -alias localhost -file server.pem -noprompt
echo "document server key: $dir/server.p12, trust store: $dir/truststore.p12"
