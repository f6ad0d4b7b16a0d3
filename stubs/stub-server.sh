#!/bin/bash
# Starts/stops the stub server for runs and tests (stubs/stubserver/StubServer.java, the stand-in for the
# servers that can't be had: the voice web API on 127.0.0.1:8080, the game servers on 127.0.0.1:80).
# Compiles it into target/stubserver when needed; PID in target/stubserver.pid, log in target/stubserver.log.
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
