#!/usr/bin/env bash
# Run by Maven in generate-sources: builds the stand-in token library (stubs/native) with gcc
# against Debian's OpenSSL as target/native/librtpkcs11ecp.so, where jna.library.path points.
# The token's certificate and key are read from stubs/token at run time.
set -euo pipefail
base=$1
mkdir -p "$base/target/native"
gcc -shared -fPIC -O2 -Wall -DTOKEN_DIR="\"$base/stubs/token\"" \
    -o "$base/target/native/librtpkcs11ecp.so" "$base/stubs/native/rtpkcs11ecp.c" -lcrypto -lpthread
