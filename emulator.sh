#!/usr/bin/env bash
# Starts BarJmeDemo in MicroEmulator's window with the JSR-75 file system rooted at the folder
# given (default: fs/ here); its subfolders are the roots the file browser lists.
# CAMERA_IMAGE=<image file> puts that image in front of the stand-in camera (stubs/).
set -e
cd "$(dirname "$0")"
root=$(realpath "${1:-fs}")
home=target/emulator-home
mkdir -p "$root" "$home/.microemulator"
cat > "$home/.microemulator/config2.xml" <<EOF
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className><properties><property name="fsRoot" value="$root/"/></properties></extension></extensions></config>
EOF
exec mvn -q compile exec:exec -Dcamera.image="${CAMERA_IMAGE:-}"
