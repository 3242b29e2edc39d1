#!/usr/bin/env bash
# Starts the app under Robolectric (the phone stand-in) and prints its main screen: see README.md.
# Where Robolectric's native graphics run (x86_64), it also saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
native=()
if [ "$(uname -m)" = x86_64 ]; then native=(-Drobolectric.graphicsMode=NATIVE); fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${native[@]}" "$@"
