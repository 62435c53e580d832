#!/usr/bin/env bash
# Builds the provider, unpacks Keycloak under target/ and starts it in dev mode on localhost:8080 with the provider.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
[ -d target/keycloak-*/bin ] || mvn -q -B dependency:unpack
KC=$(echo target/keycloak-*/)
cp target/paytally-otp-provider-*.jar "$KC/providers/"
export KC_BOOTSTRAP_ADMIN_USERNAME=${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}
export KC_BOOTSTRAP_ADMIN_PASSWORD=${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}
exec "$KC/bin/kc.sh" start-dev --http-host=localhost --http-port=8080 "$@"
