#!/bin/sh
# Run by Maven in compile (cwd = project dir): sh build/native.sh ${project.build.directory}
# Builds the native engine stand-in stubs/native/engine.c into <dir>/native/libcocos2dcpp.so,
# which Cocos2dxActivity loads (surefire's java.library.path points at <dir>/native).
set -e
T=${1:-target}
J=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")/include
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -Wall -I"$J" -I"$J/linux" \
  -o "$T/native/libcocos2dcpp.so" "$(dirname "$0")/../stubs/native/engine.c"
