#!/usr/bin/env bash
# Starts the stand-in web services (LingoServices.java) while the tests run: makes a self-signed
# certificate for the services' host names, which the tests trust through javax.net.ssl.trustStore,
# and serves them on 127.0.0.1:443, where stubs/hosts sends those names.
set -euo pipefail
out=$1
here=$(cd "$(dirname "$0")" && pwd)
rm -rf "$out" && mkdir -p "$out"
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 30 -alias lingoapp -dname CN=lingoapp.example \
    -ext SAN=dns:utils.lingoapp.example,dns:sync.lingoapp.example,dns:support.lingoapp.example \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
keytool -exportcert -alias lingoapp -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" 2>/dev/null
keytool -importcert -noprompt -alias lingoapp -file "$out/server.cer" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
exec java "$here/LingoServices.java" "$here" "$out"
