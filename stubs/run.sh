#!/bin/bash
# Starts StubServer (the stand-in catalog server and game host) on 127.0.0.1:443 in the
# background, for the app's runs and tests. Usage: stubs/run.sh [DIR]  (DIR defaults to a mktemp dir)
# It makes in DIR a self-signed certificate for both host names (server.p12, cert.pem), a trust
# store holding it (trust.p12) and a JVM hosts file (hosts) mapping both names to 127.0.0.1, waits
# until the server answers, and prints on stdout one line of JVM options for the JVM under test:
#   -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/trust.p12 -Djavax.net.ssl.trustStorePassword=...
# The server's pid is in DIR/server.pid and its log in DIR/server.log; it stops when the process
# that ran this script ends, or with  kill "$(cat DIR/server.pid)". A server that an earlier run
# left in DIR is stopped first.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$(mktemp -d)}
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
pass=stubpass
[ -f "$dir/server.pid" ] && kill "$(cat "$dir/server.pid")" 2>/dev/null || true
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || break; sleep 0.2; done
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/cert.pem"

keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=www.studio.example \
  -ext SAN=dns:www.alpha-studio.example,dns:www.studio.example \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" >&2
keytool -exportcert -rfc -alias stub -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/cert.pem" >&2
keytool -importcert -noprompt -alias stub -file "$dir/cert.pem" \
  -keystore "$dir/trust.p12" -storetype PKCS12 -storepass "$pass" >&2
echo "127.0.0.1 localhost www.alpha-studio.example www.studio.example" > "$dir/hosts"

java "$here/StubServer.java" 443 "$dir/server.p12" "$pass" "$here/www" "$PPID" > "$dir/server.log" 2>&1 &
echo $! > "$dir/server.pid"

for i in $(seq 60); do
  if ! kill -0 "$(cat "$dir/server.pid")" 2>/dev/null; then
    echo "StubServer failed to start:" >&2; cat "$dir/server.log" >&2; exit 1
  fi
  if grep -q '^StubServer serving' "$dir/server.log" && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    echo "-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/trust.p12 -Djavax.net.ssl.trustStorePassword=$pass"
    exit 0
  fi
  sleep 0.5
done
echo "StubServer did not answer within 30 s" >&2
kill "$(cat "$dir/server.pid")"
exit 1
