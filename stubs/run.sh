#!/usr/bin/env bash
# Runs a Java class of the project or of stubs/ with the stand-ins (Windows store, smart card,
# document server's certificate), from the current folder: bash stubs/run.sh <class> [args ...]
# Builds first, unless SKIP_BUILD is set; the stand-ins' files come from stubs/setup.sh.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
standin=$root/target/stand-in
[ -n "${SKIP_BUILD:-}" ] || (cd "$root" && mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2)
export SOFTHSM2_CONF=$standin/softhsm/softhsm2.conf
exec java --add-exports java.base/sun.security.x509=ALL-UNNAMED \
    -Djava.security.properties="$root/stubs/java.security" \
    -Dwindows.store.file="$standin/windows-my.p12" -Dwindows.store.password=changeit \
    -Dsmartcard.library=/usr/lib/softhsm/libsofthsm2.so \
    -Djavax.net.ssl.trustStore="$standin/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$root/target/classes:$root/target/test-classes:$(cat "$root/target/classpath.txt")" "$@"
