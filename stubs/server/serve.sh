#!/usr/bin/env bash
# Stand-in for the launcher's web server: builds the stand-in application's jar and jvm.zip,
# then serves this folder on 127.0.0.1, on the port given (8000 when none).
set -e
cd "$(dirname "$0")"
javac -d build/classes LaunchedApp.java
jar cf app.jar -C build/classes .
if [ ! -f jvm.zip ]; then
	rm -rf build/jvm
	jlink --add-modules java.base --output build/jvm
	(cd build/jvm && python3 -m zipfile -c ../../jvm.zip *)
fi
exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1
