#!/usr/bin/env bash
# Makes the self-signed certificate of the stand-in servers (chat server, web API, Facebook picture host) and the
# truststore that runs and tests point javax.net.ssl.trustStore at. Usage: stubs/certs.sh <out dir>
set -e
out=${1:-target/stubs}
mkdir -p "$out"
[ -f "$out/truststore.jks" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=chat-server.example" \
	-addext "subjectAltName=DNS:chat-server.example,DNS:graph.facebook.com,DNS:server.example" \
	-keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
openssl pkcs12 -export -in "$out/cert.pem" -inkey "$out/key.pem" -name stubs -passout pass:changeit -out "$out/keystore.p12"
keytool -importcert -noprompt -alias stubs -file "$out/cert.pem" -keystore "$out/truststore.jks" -storepass changeit >/dev/null
chmod 644 "$out"/*
