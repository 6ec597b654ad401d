#!/usr/bin/env bash
# Runs a command-line tool of the application jar outside OSGi, e.g.
#   bin/aspire-tool.sh com.tallanix.aspire.security.CreateMaster [path]
set -e
ASPIRE_HOME="$(cd "$(dirname "$0")/.." && pwd)"
APP_JAR="$(ls "$ASPIRE_HOME"/bundles/aspire/aspire-application-*.jar | head -1)"
exec java ${JAVA_OPTS} -Dcom.tallanix.aspire.home="$ASPIRE_HOME" \
  -cp "$APP_JAR:$ASPIRE_HOME/bin/felix.jar:$ASPIRE_HOME/bundle/*" "$@"
