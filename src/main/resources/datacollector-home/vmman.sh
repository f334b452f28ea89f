#!/bin/sh
# Starts the VM Manager Tool (com.ibm.license.mgmt.datacollector.Runner) with this folder as its home,
# the Java runtime java/jre and the classes lib/classes and lib/*.jar, passing the arguments on.
# -run, the start of the service (/etc/init.d/<service> start), leaves the tool running in the
# background (its output in logs/vmman_run.out) and returns once the tool answers.
HOME_PATH=$(cd "$(dirname "$0")" && pwd)
JAVA="$HOME_PATH/java/jre/bin/java"
HOME_OPTION="-Dcom.ibm.license.mgmt.datacollector.home.path=$HOME_PATH"
CLASS_PATH="$HOME_PATH/lib/classes:$HOME_PATH/lib/*"
RUNNER=com.ibm.license.mgmt.datacollector.Runner
[ "$1" = "-run" ] || exec "$JAVA" "$HOME_OPTION" -cp "$CLASS_PATH" $RUNNER "$@"

mkdir -p "$HOME_PATH/logs"
nohup "$JAVA" "$HOME_OPTION" -cp "$CLASS_PATH" $RUNNER "$@" >"$HOME_PATH/logs/vmman_run.out" 2>&1 </dev/null &
PID=$!
i=0
while [ $i -lt 60 ] && kill -0 $PID 2>/dev/null; do
	# asked only once the tool holds its lock file, which the asking tool would otherwise take from it
	if grep -q "POSIX.* $PID " /proc/locks && "$JAVA" "$HOME_OPTION" -cp "$CLASS_PATH" $RUNNER -testrunningstatus >/dev/null 2>&1; then
		exit 0
	fi
	sleep 1
	i=$((i + 1))
done
cat "$HOME_PATH/logs/vmman_run.out"
kill -0 $PID 2>/dev/null && exit 1
wait $PID
