#!/usr/bin/env bash
# Compiles the Kotlin sources (main or test) with kotlin-compiler-embeddable 1.7.22 and the
# kotlin-android-extensions plugin (synthetic views, @Parcelize); javac compiles the Java sources after it.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd); target=$root/target
if [ "$1" = main ]; then
  out=$target/classes; cp=$(tr ':' '\n' < "$target/compile.cp" | grep -v '\.aar$' | paste -sd:)
  sources=("$root/src/main/java" "$root/stubs/app" "$target/generated-sources/r")
else
  # test-parameter-injector (through Robolectric) carries Kotlin 2 metadata that Kotlin 1.7 cannot read
  out=$target/test-classes; cp=$target/classes:$(tr ':' '\n' < "$target/test.cp" | grep -v '\.aar$\|test-parameter-injector' | paste -sd:)
  sources=("$root/src/test/java" "$root/stubs/backend" "$root/start")
fi
existing=(); for s in "${sources[@]}"; do [ -d "$s" ] && [ -n "$(find "$s" -name '*.kt' -o -name '*.java' | head -1)" ] && existing+=("$s"); done
[ ${#existing[@]} -gt 0 ] || exit 0
# skipped when nothing it reads changed since its last successful run
stamp=$target/kotlin-$1.stamp; inputs=("${existing[@]}" "$root/src/main/res")
[ "$1" = main ] || inputs+=("$target/kotlin-main.stamp")
[ -f "$stamp" ] && [ -z "$(find "${inputs[@]}" -newer "$stamp" -print -quit)" ] && exit 0
kout=$target/kotlin-$1; rm -rf "$kout"; mkdir -p "$out" "$kout"
java -Xmx3g -cp "$(ls "$target"/kotlinc/*.jar | paste -sd:)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn -nowarn \
  -Xplugin="$target/plugins/kotlin-android-extensions-1.7.22.jar" \
  -P plugin:org.jetbrains.kotlin.android:package=at.orf.android \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$root/src/main/res" \
  -cp "$out:$cp" -d "$kout" "${existing[@]}"
cp -r "$kout"/. "$out"/
touch "$stamp"
