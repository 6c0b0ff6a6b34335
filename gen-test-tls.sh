#!/bin/bash
# Test-only: self-signed cert for the HTTPS stand-in server + trust store + hosts file.
set -euo pipefail
D=${1:?usage: gen-test-tls.sh OUTDIR}
[ -f "$D/truststore.jks" ] && [ -f "$D/server.p12" ] && [ -f "$D/hosts" ] && exit 0
rm -rf "$D"; mkdir -p "$D"
KT=keytool; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KT=$JAVA_HOME/bin/keytool
"$KT" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=images.example -ext SAN=dns:images.example,dns:our-apps.example,dns:apps-info.example \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
"$KT" -exportcert -alias server -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.pem" 2>/dev/null
"$KT" -importcert -noprompt -alias server -file "$D/server.pem" \
  -keystore "$D/truststore.jks" -storetype JKS -storepass changeit 2>/dev/null
printf '127.0.0.1 images.example\n127.0.0.1 our-apps.example\n127.0.0.1 apps-info.example\n' > "$D/hosts"
