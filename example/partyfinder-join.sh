#!/usr/bin/env bash
# A second player joining a party (see README): three clients, Steve, Alex and Notch (example/target/pf1,
# pf2, pf3), against one backend stand-in started on its own (port 8781) with the profiles of
# example/profiles.json. Steve queues a Diana party Alex misses one requirement of, Notch one Alex meets.
set -euo pipefail
cd "$(dirname "$0")/.."
export SBO_API=http://127.0.0.1:8781
rm -rf example/target/pf1 example/target/pf2 example/target/pf3
java -Dsbo.profiles=example/profiles.json -cp "$(cat example/target/classpath.txt)" net.selvotec.backend.Backend 8781 > example/target/backend-pf.log &
backend=$!
trap 'kill $backend' EXIT
sleep 1
client() { echo "=== $1: $2"; JAVA_TOOL_OPTIONS="-Dsbo.player=$3" SBO_RUN_DIR=example/target/$1 example/run 2>&1 | grep -v "^\[fabric\]\|mixin" | grep -E '^(>|\[chat\]|\[screen\]|\[host\])|pf-(party|req|ok|error|muted|button|leader|member)' ; }
skyblock='location SKYBLOCK hub
scoreboard §e§lSKYBLOCK'

client pf1 "Steve queues a party: 300 burrows per hour (Alex has 380) and SkyBlock Level 300 (Alex has 245)" Steve <<A
world hub
$skyblock
cmd sbopf diana/mythos
wait 400
click Create party
click Minimum Burrows per hour
type 300
click Minimum SkyBlock Level
type 300
click Queue party
wait 400
quit
A
client pf2 "Alex meets one requirement, misses the other: Join is refused" Alex <<A
account 36532b5ec4423dbba24cc7e55d0f979a Alex
world hub
$skyblock
cmd sbopf diana
wait 600
screen
click Join
wait 300
quit
A
client pf3 "Notch queues an Inquisitor Hunt party: 300 burrows per hour" Notch <<A
account 00000000000000000000000000000003 Notch
world hub
$skyblock
cmd sbopf diana/inquis
wait 400
click Create party
click Minimum Burrows per hour
type 300
click Queue party
wait 400
quit
A
client pf2 "Alex qualifies for Notch's party and joins it" Alex <<A
account 36532b5ec4423dbba24cc7e55d0f979a Alex
world hub
$skyblock
cmd sbopf diana/inquis
wait 600
screen
click Join
wait 400
screen
quit
A
