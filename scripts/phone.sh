#!/usr/bin/env bash
# Runs one more phone on this machine: the app under Robolectric, meeting the others through the
# Nearby stand-in. Build first (mvn -B -q test-compile), then, in one terminal each:
#   scripts/phone.sh A Alice greet     # sends a friend request, a message and a knock to each phone it meets
#   scripts/phone.sh B Bob             # accepts friend requests
# Events are printed as "PHONE <radio> <event> ...". Stop a phone: touch "$AIR/<radio>.stop".
# AIR (default <tmp>/nearby-air) is the shared air directory; "$AIR/range" may list the pairs in range.
# RELAY=https://localhost:8443 turns the internet relay on with the relay stand-in started as the README says.
set -euo pipefail
cd "$(dirname "$0")/.."
radio="${1:?radio name}"
name="${2:-$radio}"
greet=false
[ "${3:-}" = greet ] && greet=true
air="${AIR:-${TMPDIR:-/tmp}/nearby-air}"
test_classpath="$(sed -n 's/^android.test.classpath=//p' target/android/classpath.properties)"
relay=()
[ -n "${RELAY:-}" ] && relay=(-Dphone.relay="$RELAY" -Djavax.net.ssl.trustStore=target/relay-truststore.p12
  -Djavax.net.ssl.trustStorePassword=offgrid-relay -Djavax.net.ssl.trustStoreType=PKCS12)
exec java -Xmx2g -Drobolectric.usePreinstrumentedJars=false \
  -Dnearby.air="$air" -Dnearby.radio="$radio" -Dphone.name="$name" -Dphone.greet="$greet" "${relay[@]}" \
  -cp "target/test-classes:target/classes:$test_classpath" \
  org.junit.runner.JUnitCore com.raldera.nearby.backend.Phone
