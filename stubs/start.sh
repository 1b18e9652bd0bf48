#!/bin/bash
# Starts the local backend stand-ins, all on 127.0.0.1 only:
#   PostgreSQL 15 (Debian cluster 15/main), with role and database "parse";
#   parse-server (server.js) at https://127.0.0.1:1337/parse/;
#   the licence-server stand-in (licence-server.js, always refuses) at https://127.0.0.1:1338/.
# Makes the self-signed certificate (run/server.p12) and the Java trust store
# (run/truststore.p12, password changeit) if missing. Safe to run again.
set -e
cd "$(dirname "$0")"
mkdir -p run

[ -d node_modules ] || npm ci --no-audit --no-fund

# PostgreSQL
if ! pg_lsclusters -h | awk '$1 == "15" && $2 == "main" { print $4 }' | grep -q online; then
    pg_ctlcluster 15 main start
fi
psql_pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
psql_pg "SELECT 1 FROM pg_roles WHERE rolname = 'parse'" | grep -q 1 \
    || psql_pg "CREATE ROLE parse LOGIN PASSWORD 'parse'"
psql_pg "SELECT 1 FROM pg_database WHERE datname = 'parse'" | grep -q 1 \
    || psql_pg "CREATE DATABASE parse OWNER parse"

# Certificate and trust store
if [ ! -f run/server.p12 ]; then
    rm -f run/truststore.p12
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=127.0.0.1 -ext SAN=IP:127.0.0.1,DNS:localhost -storetype PKCS12 \
        -keystore run/server.p12 -storepass changeit -keypass changeit
fi
if [ ! -f run/truststore.p12 ]; then
    keytool -exportcert -alias server -keystore run/server.p12 -storepass changeit -file run/server.cer
    keytool -importcert -noprompt -alias server -file run/server.cer \
        -keystore run/truststore.p12 -storetype PKCS12 -storepass changeit
fi

# Node servers
start_node() { # name script
    if [ -f "run/$1.pid" ] && kill -0 "$(cat "run/$1.pid")" 2>/dev/null; then
        return
    fi
    nohup node "$2" >> "run/$1.log" 2>&1 &
    echo $! > "run/$1.pid"
}
start_node parse-server server.js
start_node licence-server licence-server.js

for i in $(seq 60); do
    if curl -ks https://127.0.0.1:1337/parse/health | grep -q '"ok"' \
        && [ "$(curl -ks -o /dev/null -w '%{http_code}' https://127.0.0.1:1338/)" = 404 ]; then
        echo "Backend stand-ins up: https://127.0.0.1:1337/parse/ and https://127.0.0.1:1338/"
        exit 0
    fi
    sleep 1
done
echo "Backend stand-ins did not come up; see stubs/run/parse-server.log and stubs/run/licence-server.log" >&2
exit 1
