#!/usr/bin/env bash
# Starts the server stand-in (stubs/server) and the app in Robolectric (stubs/launcher), logs in
# with the given password and prints what the screen then shows.
set -euo pipefail
cd "$(dirname "$0")/.."
password="${1:?usage: bash stubs/start.sh PASSWORD}"
port="${PORT:-8765}"
mkdir -p target
python3 -u stubs/server/server.py --port "$port" > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q listening target/server.log && break; sleep 0.2; done
mvn -B -q -Pstart test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Drobolectric.logging=stdout -Dvienna.server="http://127.0.0.1:$port" -Dvienna.password="$password" -Dvienna.screen="$PWD/target/screen.txt" > target/start.log 2>&1 \
  || { tail -n 60 target/start.log; exit 1; }
cat target/screen.txt
