#!/bin/sh
# Builds ikra and starts it in MicroEmulator's window, in place of the phone: a 320x240 display
# (emu/ikra/device.xml) and the JSR-75 file system on phone/.microemulator/filesystem, whose roots
# SDCard/ and store/ hold the folders that Saver writes PNGs to.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p phone/.microemulator/filesystem/SDCard/BlackBerry phone/.microemulator/filesystem/store/home/user
exec java -Duser.home="$PWD/phone" -cp "target/ikra.jar:emu:$(cat target/cp.txt)" org.microemu.app.Main \
    --appclassloader system --device ikra/device.xml --impl org.microemu.cldc.file.FileSystem ikra.IkraMidlet
