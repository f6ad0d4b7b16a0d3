#!/bin/bash
# Runs the real voice server for runs and tests: Debian's mumble-server (murmurd) on 127.0.0.1:64742,
# with its own ini, sqlite db, log and pid file under target/murmur/. A new db is seeded with
# channels 1 and 23 and an ACL that lets all mute/deafen and move in 23, and kick.
# Usage: stubs/voice-server.sh start|stop
cd "$(dirname "$0")/.." || exit 1
D=$PWD/target/murmur

running() { [ -f "$D/murmur.pid" ] && kill -0 "$(cat "$D/murmur.pid")" 2>/dev/null; }

# wait_for CMD...: retries CMD for up to 20 s
wait_for() {
	for i in $(seq 100); do "$@" >/dev/null 2>&1 && return 0; sleep 0.2; done
	echo "voice-server: timed out, see $D/murmur.log" >&2; exit 1
}

has_key() { [ "$(sqlite3 "$D/murmur.sqlite" "SELECT count(*) FROM config WHERE server_id=1 AND key='key'")" = 1 ]; }

stop() {
	running || return 0
	PID=$(cat "$D/murmur.pid")
	kill "$PID"
	while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
	rm -f "$D/murmur.pid"
}

case "$1" in
start)
	running && exit 0
	mkdir -p "$D"
	cat >"$D/murmur.ini" <<EOF
database=$D/murmur.sqlite
logfile=$D/murmur.log
pidfile=$D/murmur.pid
host=127.0.0.1
port=64742
serverpassword=
users=100
welcometext=
bonjour=false
ice=
uname=root
messageburst=1000
messagelimit=1000
autobanAttempts=0
autobanTimeframe=0
EOF
	if [ ! -f "$D/murmur.sqlite" ]; then
		murmurd -ini "$D/murmur.ini"
		wait_for has_key
		wait_for running
		stop
		sqlite3 "$D/murmur.sqlite" <<EOF
INSERT INTO channels (server_id, channel_id, parent_id, name, inheritacl) VALUES (1, 1, 0, 'channel1', 1);
INSERT INTO channels (server_id, channel_id, parent_id, name, inheritacl) VALUES (1, 23, 0, 'channel23', 1);
-- MuteDeafen 0x10 | Move 0x20 for group all, in channel 23 and below
INSERT INTO acl (server_id, channel_id, priority, user_id, group_name, apply_here, apply_sub, grantpriv, revokepriv) VALUES (1, 23, 1, NULL, 'all', 1, 1, 48, 0);
-- Kick 0x10000 is only checked on Root
INSERT INTO acl (server_id, channel_id, priority, user_id, group_name, apply_here, apply_sub, grantpriv, revokepriv) VALUES (1, 0, 4, NULL, 'all', 1, 0, 65536, 0);
EOF
	fi
	murmurd -ini "$D/murmur.ini"
	wait_for running
	wait_for openssl s_client -connect 127.0.0.1:64742 </dev/null
	;;
stop)
	stop
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 1
	;;
esac
