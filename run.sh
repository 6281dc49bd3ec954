#!/usr/bin/env bash
# Starts a job class the way spark-submit does, through Spark's own launcher
# (org.apache.spark.deploy.SparkSubmit), on the classpath that Maven resolves.
#   ./run.sh <job class> [job options...]
# The class is either fully qualified or relative to dell.emc.wwh.library (e.g. sum.SparkLocal1).
# SPARK_MASTER sets the master (default local[2]).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
jar="$here/target/proofs-and-algorithms-1.0-SNAPSHOT.jar"
if [ ! -f "$jar" ] || [ ! -f "$here/target/classpath.txt" ]; then
  (cd "$here" && mvn -q -B package -DskipTests)
fi
[ $# -ge 1 ] || { echo "usage: $0 <job class> [job options...]" >&2; exit 2; }
class=$1; shift
case "$class" in dell.*) ;; *) class="dell.emc.wwh.library.$class" ;; esac
opens="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED \
--add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED \
--add-opens=java.base/java.lang.invoke=ALL-UNNAMED --add-opens=java.base/sun.util.calendar=ALL-UNNAMED"
exec java $opens -cp "$(cat "$here/target/classpath.txt")" org.apache.spark.deploy.SparkSubmit \
  --master "${SPARK_MASTER:-local[2]}" --class "$class" "$jar" "$@"
