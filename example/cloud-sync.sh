#!/usr/bin/env bash
# The cloud sync jobs on two PCs: two run folders (example/target/pc1, pc2) and one backend stand-in
# started on its own (Backend's main, port 8779), which both reach through sbo.api. Between runs the
# script stands in for play on PC 1 by writing its session tracker (the Diana tracker is not built).
set -euo pipefail
cd "$(dirname "$0")/.."
export SBO_API=http://127.0.0.1:8779
steve=5627dd98e6be3c21b8a8e92344183641
rm -rf example/target/pc1 example/target/pc2
mkdir -p example/target/pc1/config/sbo/$steve example/target/pc2/config/sbo/$steve
played() { echo "{\"items\": {\"CHIMERA\": $2, \"MINOS_RELIC\": 1}, \"mobs\": {\"MINOS_INQUISITOR\": $2}}" > example/target/$1/config/sbo/$steve/dianaTrackerSession.json; }
chimeras() { grep -o '"CHIMERA": [0-9]*' example/target/$1/config/sbo/$steve/dianaTrackerSession.json | sed "s/^/[$1 tracker] /"; }
java -cp "$(cat example/target/classpath.txt)" net.selvotec.backend.Backend 8779 > example/target/backend.log &
backend=$!
trap 'kill $backend' EXIT
sleep 1
pc() { echo "=== $1: $2"; SBO_RUN_DIR=example/target/$1 example/run 2>&1 | grep -v "^\[fabric\]\|mixin" | grep -E 'CloudSync\]|^(>|\[chat\]|\[screen\]|\[host\]|\[file\])|cs-|#|Load|PC:|Cloud:' ; }

played pc1 2
pc pc1 "the SBO key: a malformed one is refused, a well-formed one is kept; data changed on PC 1 goes up on world change" <<'A'
world hub
cmd sbokey example-key
cmd sbokey sbo-example-key
wait 500
world hub
wait 1500
quit
A
played pc2 1
pc pc2 "both sides changed: the compare view, a side picked for each area" <<'A'
world hub
cmd sbokey sbo-example-key
wait 500
world hub
wait 2000
click Compare
wait 200
click Compare
wait 1500
screen
click #trackers-cloud
click Apply
wait 1500
quit
A
chimeras pc2
played pc1 7
pc pc1 "PC 1 played more; the change goes up on quit" <<'A'
quit
A
pc pc2 "PC 2 with older data downloads the newer save at start" <<'A'
world hub
wait 2000
quit
A
chimeras pc2
# An older SBO (or a hand) puts an unsigned save into the slot.
version=$(curl -s -H 'X-SBO-Key: sbo-example-key' $SBO_API/cloud/status | grep -o '"version":[0-9]*' | cut -d: -f2)
curl -s -H 'X-SBO-Key: sbo-example-key' -d "{\"data\": \"{\\\"counter\\\": 99, \\\"files\\\": {\\\"dianaTrackerSession.json\\\": \\\"{\\\\\\\"items\\\\\\\": {\\\\\\\"CHIMERA\\\\\\\": 500}}\\\"}}\", \"version\": $version}" $SBO_API/cloud/upload; echo
pc pc2 "an unsigned save is not applied without asking; refusing keeps the local data" <<'A'
world hub
wait 2000
click Keep mine
wait 200
quit
A
chimeras pc2
pc pc2 "the Cloud Sync window from the settings (General -> Open Cloud Sync) with Auto Sync off" <<'A'
world hub
wait 1000
cmd sbo
wait 100
click General
click Open Cloud Sync
wait 100
click Turn Auto Sync off
key escape
world hub
wait 1000
cmd sbo
wait 100
click General
click Open Cloud Sync
wait 100
screen
click Turn Auto Sync on
quit
A
pc pc2 "Reset Data: the drop counters on the PC, then the cloud save (after a backup copy)" <<'A'
world hub
wait 1000
click Cloud Sync
click Reset Data
screen
click Past events
click Event and session tracker
click Settings
click Overlay positions
click Sound settings
click Party Finder
click Own themes
click Reset
click Reset
click Cloud
click Reset
click Reset
wait 1500
files
quit
A
chimeras pc2
echo "=== backend"
cat example/target/backend.log
