#!/usr/bin/env bash
# Stand-in server (stubs/server): makes its TLS certificate at build time (not committed).
# One self-signed certificate for every host in stubs/server/hosts (names with '_' cannot be TLS names; the OSS
# bucket host is plain http), in the server's keystore, and the same certificate alone in the app's truststore.
# It also writes OUT_DIR/hosts, the hosts file the JVM uses: stubs/server/hosts with 127.0.0.1 replaced by IP
# (-Dstub.server.ip, default 127.0.0.1), so that test runs in parallel on one machine each get their own address.
# usage: make-cert.sh HOSTS_FILE OUT_DIR PASSWORD [JAVA_HOME] [IP]
set -euo pipefail
hosts=$1 out=$2 pass=$3
keytool=${4:+$4/bin/}keytool
mkdir -p "$out"
sed "s/^127\.0\.0\.1 /${5:-127.0.0.1} /" "$hosts" > "$out/hosts"
ks="$out/stubserver-keystore.p12" ts="$out/stubserver-truststore.p12"
if [ -f "$ks" ] && [ -f "$ts" ] && [ "$ks" -nt "$hosts" ]; then exit 0; fi
mkdir -p "$out"
rm -f "$ks" "$ts" "$out/stubserver.crt"
san=$(awk '!/^#/ && NF >= 2 && $2 !~ /_/ { printf "%sdns:%s", sep, $2; sep="," }' "$hosts")
$keytool -genkeypair -noprompt -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=app-server.example, O=stand-in server" -ext "SAN=$san,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$ks" -storepass "$pass" -keypass "$pass"
$keytool -exportcert -alias stubserver -keystore "$ks" -storepass "$pass" -rfc -file "$out/stubserver.crt"
$keytool -importcert -noprompt -alias stubserver -file "$out/stubserver.crt" \
  -storetype PKCS12 -keystore "$ts" -storepass "$pass"
echo "stand-in server certificate: $ks, truststore $ts"
