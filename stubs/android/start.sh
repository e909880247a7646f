#!/bin/bash
# The start: builds the app and runs it under Robolectric with the console (com.app.jiyun.host.Console)
# on standard input, playing Dart and the Android system. Extra arguments go to Maven, e.g. -Dlog=1.
set -e
cd "$(dirname "$0")/../.."
# PingProbeCoroutine runs /system/bin/ping as written; on this machine that path is the host's ping.
[ -x /system/bin/ping ] || { mkdir -p /system/bin && ln -sf "$(command -v ping)" /system/bin/ping; }
# dumpLogcat runs `logcat`: the stand-in in stubs/android/bin prints the app's log.
export PATH="$PWD/stubs/android/bin:$PATH"
mvn -q -B test-compile
exec mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=org.junit.runner.JUnitCore \
    -Dexec.args=com.app.jiyun.host.Console "$@"
