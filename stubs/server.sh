#!/bin/bash
# Starts or stops the stub server (stubs/server/StubServer.java) on 127.0.0.1:80 and :443.
# usage: bash stubs/server.sh start|stop
# start makes stubs/work/ with a self-signed key for every host in stubs/hosts (keystore.p12) and
# the trust store the app's JVM uses (truststore.p12, password changeit), then waits for /health.
cd "$(dirname "$0")/.." || exit 1
W=stubs/work
PID=$W/server.pid

health() {
	( exec 3<>/dev/tcp/127.0.0.1/80 && printf 'GET /health HTTP/1.0\r\nHost: health\r\n\r\n' >&3 && grep -q '^ok' <&3 ) 2>/dev/null
}

running() {
	[ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null
}

case "$1" in
start)
	mkdir -p $W
	san="$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)ip:127.0.0.1"
	if [ ! -f $W/keystore.p12 ] || [ "$(cat $W/san.txt 2>/dev/null)" != "$san" ]; then
		rm -f $W/keystore.p12 $W/truststore.p12
		keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub server" \
			-ext "SAN=$san" -keystore $W/keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit || exit 1
		echo "$san" > $W/san.txt
	fi
	if [ ! -f $W/truststore.p12 ]; then
		keytool -exportcert -rfc -alias stub -keystore $W/keystore.p12 -storepass changeit -file $W/stub.crt || exit 1
		keytool -importcert -noprompt -alias stub -file $W/stub.crt -keystore $W/truststore.p12 \
			-storetype PKCS12 -storepass changeit || exit 1
	fi
	if running; then
		echo "stub server already running (pid $(cat $PID))"
		exit 0
	fi
	nohup java stubs/server/StubServer.java >> $W/server.log 2>&1 &
	echo $! > $PID
	for i in $(seq 1 60); do
		if health; then
			echo "stub server up (pid $(cat $PID), log $W/server.log)"
			exit 0
		fi
		running || break
		sleep 0.5
	done
	echo "stub server did not start; see $W/server.log" >&2
	tail -20 $W/server.log >&2
	exit 1
	;;
stop)
	if running; then
		kill "$(cat $PID)"
		for i in $(seq 1 20); do running || break; sleep 0.25; done
		echo "stub server stopped"
	fi
	rm -f $PID
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
