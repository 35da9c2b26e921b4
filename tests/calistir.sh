#!/bin/sh
# README'deki test komutu: derler, bu kosu icin referans imzali UDF'leri kurar
# (tests/referans-udf.sh) ve regresyon testlerini (Tests) onlarla kosar.
set -eu
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests
rm -rf target/referans
set -- $(sh tests/referans-udf.sh target/referans)
java -cp 'target/classes:target/lib/*' Tests "$1" "$2"
