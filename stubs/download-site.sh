#!/usr/bin/env bash
# Stand-in for the download site that the manager checks at start, written for tests.
# Packs stubs/velvedex-server as versions 1.0.0 and 1.1.0, writes versions.json and
# serves $DIR over HTTP on 127.0.0.1:$PORT (python3 -m http.server). Safe to run again.
# Usage: [PORT=18080] [DIR=/tmp/velvedex-site] stubs/download-site.sh [PORT] [DIR]
set -euo pipefail

PORT="${1:-${PORT:-18080}}"
DIR="${2:-${DIR:-/tmp/velvedex-site}}"
SRC="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/velvedex-server"
VERSIONS="1.0.0 1.1.0"

mkdir -p "$DIR"
DIR="$(cd "$DIR" && pwd)"

for v in $VERSIONS; do
    tmp="$(mktemp -d)"
    cp -r "$SRC" "$tmp/velvedex-server-$v"
    echo "$v" > "$tmp/velvedex-server-$v/VERSION"
    tar -czf "$DIR/velvedex-server-$v.tar.gz" -C "$tmp" "velvedex-server-$v"
    rm -rf "$tmp"
done

json=""
for v in $VERSIONS; do
    [ -n "$json" ] && json="$json,"
    json="$json{\"version\":\"$v\",\"fileName\":\"velvedex-server-$v.tar.gz\"}"
done
echo "[$json]" > "$DIR/versions.json"

answers() {
    python3 - "$PORT" <<'PY'
import sys, urllib.request
try:
    urllib.request.urlopen("http://127.0.0.1:%s/" % sys.argv[1], timeout=1).read()
except Exception:
    sys.exit(1)
PY
}

if ! answers; then
    LOG="$(dirname "$DIR")/velvedex-site.log"
    setsid nohup python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$DIR" \
        > "$LOG" 2>&1 < /dev/null &
    for _ in $(seq 1 50); do
        answers && break
        sleep 0.2
    done
    if ! answers; then
        echo "download site did not start on 127.0.0.1:$PORT (see $LOG)" >&2
        exit 1
    fi
fi

echo "http://127.0.0.1:$PORT/"
