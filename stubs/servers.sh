#!/bin/sh
# Starts or stops the stand-in server (StandInServer.java) on 127.0.0.1:80 for the tests and the
# start command; run by Maven from the project root, and the server ends with that Maven run. Its
# log and the recorded reports go to target/.
cd "$(dirname "$0")/.." || exit 1
pid=target/stand-in.pid
case "$1" in
start)
    [ -f $pid ] && kill "$(cat $pid)" 2>/dev/null && sleep 1
    mkdir -p target
    : > target/stand-in-reports.log
    java -Djava.awt.headless=true stubs/StandInServer.java 80 stubs/data target/stand-in-reports.log $PPID > target/stand-in.log 2>&1 &
    echo $! > $pid
    for i in $(seq 1 100); do
        grep -q "stand-in server" target/stand-in.log 2>/dev/null && exit 0
        kill -0 "$(cat $pid)" 2>/dev/null || break
        sleep 0.2
    done
    cat target/stand-in.log >&2
    exit 1
    ;;
stop)
    [ -f $pid ] && kill "$(cat $pid)" 2>/dev/null
    rm -f $pid
    ;;
esac
