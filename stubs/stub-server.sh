#!/bin/bash
# Starts/stops the stub server for runs and tests (stubs/stubserver/StubServer.java, the stand-in for the
# servers that can't be had: the voice web API on 127.0.0.1:8080 over TLS, the game servers on 127.0.0.1:80).
# Compiles it into target/stubserver when needed; PID in target/stubserver.pid, log in target/stubserver.log.
# Makes the web API's self-signed certificate for voice-api.example once: its key in
# target/stubserver/voice-api.p12, the certificate alone in target/stubserver/trust.p12 (the tests' trust store).
# Usage: stubs/stub-server.sh start|stop
cd "$(dirname "$0")/.." || exit 1
CP=$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
PIDFILE=target/stubserver.pid
CLASS=target/stubserver/stubserver/StubServer.class

running() { [ -f $PIDFILE ] && kill -0 "$(cat $PIDFILE)" 2>/dev/null; }

case "$1" in
start)
	running && exit 0
	if [ ! -f $CLASS ] || [ stubs/stubserver/StubServer.java -nt $CLASS ]; then
		javac -cp "$CP" -d target/stubserver stubs/stubserver/StubServer.java || exit 1
	fi
	if [ ! -f target/stubserver/trust.p12 ]; then
		mkdir -p target/stubserver && rm -f target/stubserver/voice-api.p12
		keytool -genkeypair -alias voice-api -keyalg RSA -validity 3650 -dname CN=voice-api.example \
			-ext SAN=dns:voice-api.example -keystore target/stubserver/voice-api.p12 -storepass stubserver || exit 1
		keytool -exportcert -alias voice-api -keystore target/stubserver/voice-api.p12 -storepass stubserver \
			| keytool -importcert -noprompt -alias voice-api -keystore target/stubserver/trust.p12 -storepass stubserver || exit 1
	fi
	java -cp "target/stubserver:$CP" stubserver.StubServer </dev/null >target/stubserver.log 2>&1 &
	echo $! >$PIDFILE
	until (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null; do
		running || { cat target/stubserver.log >&2; exit 1; }
		sleep 0.2
	done
	;;
stop)
	if running; then
		PID=$(cat $PIDFILE)
		kill "$PID"
		while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
	fi
	rm -f $PIDFILE
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 1
	;;
esac
