#!/bin/sh
# Starts the app's server stand-in on 127.0.0.1: stubs/server/run.sh [--port N] (default 8080).
cd "$(dirname "$0")/../.." || exit 1
GSON="${M2_REPO:-$HOME/.m2/repository}/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar"
OUT="${TMPDIR:-/tmp}/velrovel-stubserver"
mkdir -p "$OUT"
javac -nowarn -encoding UTF-8 -d "$OUT" -cp "$GSON" stubs/server/java/app/velrovel/stubserver/*.java || exit 1
exec java -Djava.awt.headless=true -cp "$OUT:$GSON" app.velrovel.stubserver.AppServer "$@"
