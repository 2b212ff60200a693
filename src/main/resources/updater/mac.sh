# Launcher-Update für macOS. LauncherUpdate.restart setzt davor: archive, destination, stage,
# ready, cancel, hash, version und parentId.
set -u

fail() {
  rm -rf "$stage"
  exit 1
}

# Prüfsumme des geladenen Pakets
actual=$(/usr/bin/shasum -a 256 "$archive" | /usr/bin/awk '{print $1}')
[ "$actual" = "$hash" ] || fail

# Entpacken und melden, dass alles bereitliegt
rm -rf "$stage"
mkdir -p "$stage" || fail
/usr/bin/ditto -x -k "$archive" "$stage" || fail
[ -d "$stage/Ascend.app" ] || fail
: > "$ready"

# Warten, bis der alte Launcher beendet ist; ein cancel bricht ab
while kill -0 "$parentId" 2>/dev/null; do
  [ -e "$cancel" ] && fail
  sleep 0.2
done
[ -e "$cancel" ] && fail

# Tauschen: die alte App bleibt, bis die neue an ihrem Platz liegt
old="$destination.old-$version"
rm -rf "$old"
mv "$destination" "$old" || fail
if ! mv "$stage/Ascend.app" "$destination"; then
  mv "$old" "$destination"
  fail
fi
rm -rf "$old"

/usr/bin/open "$destination"
rm -rf "$stage"
