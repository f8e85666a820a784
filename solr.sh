#!/bin/bash
# Runs the real Solr 4.10.4 (its war from Maven Central, under Jetty 9.4) on localhost:8990 with the
# Solr home of src/main/solr, copied to target/solr/home so that its data stays out of the tree.
#   bash solr.sh             runs it in the foreground until Ctrl-C
#   bash solr.sh CMD [ARG]   starts it, runs CMD while it is up, stops it and exits with CMD's status
set -e
cd "$(dirname "$0")"
mvn -q -B dependency:copy@solr
rm -rf target/solr/home
cp -r src/main/solr target/solr/home
solr=(java -Dsolr.solr.home=target/solr/home -cp "target/solr/jetty-runner.jar:target/solr/lib/*"
      org.eclipse.jetty.runner.Runner --host localhost --port 8990 target/solr/solr.war)
if [ $# = 0 ]; then exec "${solr[@]}"; fi
"${solr[@]}" > target/solr/solr.log 2>&1 &
trap "kill $! 2>/dev/null" EXIT
for i in $(seq 120); do
  curl -sf -o /dev/null "http://localhost:8990/cmn/select?q=*:*" && break
  kill -0 $! 2>/dev/null || { cat target/solr/solr.log; exit 1; }
  sleep 1
done
"$@"
