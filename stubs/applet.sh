#!/usr/bin/env bash
# Starts an applet with the stand-ins: the document server on https://localhost:8443/ serving the
# document given (uploads land in target/uploads), and the plug-in stand-in showing the applet
# (under Xvfb when there is no display).
# bash stubs/applet.sh <applet class> <document> [name=value ...]
set -euo pipefail
applet=$1
document=$(realpath "$2")
shift 2
cd "$(dirname "$0")/.."
bash stubs/setup.sh
port=8443
bash stubs/run.sh standin.DocumentServer "$port" "$document" target/uploads &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 240); do
    (echo > /dev/tcp/localhost/$port) 2>/dev/null && break
    sleep 0.5
done
display=()
[ -n "${DISPLAY:-}" ] || display=(xvfb-run -a)
# The server's start has built the project already.
SKIP_BUILD=1 "${display[@]}" bash stubs/run.sh standin.AppletHost "$applet" "https://localhost:$port/" "$@"
