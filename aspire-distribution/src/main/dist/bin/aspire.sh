#!/usr/bin/env bash
# Starts Aspire: Apache Felix (bin/felix.jar) with ASPIRE_HOME = the folder above bin/.
#   ASPIRE_HTTP_PORT      admin/HTTP port (default 50505), bound to 127.0.0.1
#   ASPIRE_CONSOLE=true   console mode (the Aspire> shell)
#   JAVA_OPTS             extra JVM options
set -e
ASPIRE_HOME="$(cd "$(dirname "$0")/.." && pwd)"
cd "$ASPIRE_HOME"
mkdir -p log
exec java ${JAVA_OPTS} \
  -Dcom.tallanix.aspire.home="$ASPIRE_HOME" \
  -Dcom.tallanix.aspire.console="${ASPIRE_CONSOLE:-false}" \
  -Dorg.osgi.service.http.port="${ASPIRE_HTTP_PORT:-50505}" \
  -Dfelix.config.properties="file:$ASPIRE_HOME/conf/config.properties" \
  -jar "$ASPIRE_HOME/bin/felix.jar" "$@"
