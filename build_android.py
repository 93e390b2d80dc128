#!/usr/bin/env python3
"""Android build step that Maven runs in generate-sources (exec-maven-plugin).

Unpacks the AARs that the pom copied to target/aar and puts their classes in target/classes,
compiles src/main/res with every AAR's res into target/resources.ap_ with Debian's aapt,
compiles an R class for each library package from the app's symbol table, and writes the
test_config.properties through which Robolectric finds the resources."""
import glob
import os
import re
import subprocess
import zipfile

TARGET = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = {"com.example.tvmate", "androidx.recyclerview"}
# Attributes that API 29's framework lacks and the AARs use, at their real ids.
NEWER_ANDROID_ATTRS = {
    "lStar": 0x01010647,
    "windowSplashScreenBackground": 0x0101062C,
    "windowSplashScreenAnimatedIcon": 0x0101062D,
    "windowSplashScreenAnimationDuration": 0x0101062E,
    "windowSplashScreenIconBackgroundColor": 0x01010630,
}


def run(*cmd):
    # aapt warns at length about the attrs it reads from the second package: shown on failure only.
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode != 0:
        raise SystemExit("%s failed:\n%s%s" % (cmd[0], done.stdout, done.stderr))


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def unpack(aar):
    folder = aar[:-4]
    if os.path.isdir(folder):
        return folder
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    for jar in glob.glob(folder + "/classes.jar") + glob.glob(folder + "/libs/*.jar"):
        with zipfile.ZipFile(jar) as z:
            z.extractall(TARGET + "/classes")
    # aapt v1 reads neither <id name=...> nor a format on a declare-styleable's android: attr.
    for values in glob.glob(folder + "/res/values*/*.xml"):
        with open(values, encoding="utf-8") as f:
            text = f.read()
        text = text.replace("<id name=", '<item type="id" name=').replace("</id>", "</item>")
        text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                      lambda tag: re.sub(r'\s*format="[^"]*"', "", tag.group(0)), text)
        write(values, text)
    return folder


def newer_android_attrs():
    apk = TARGET + "/android-attrs.apk"
    if not os.path.exists(apk):
        src = TARGET + "/android-attrs"
        write(src + "/AndroidManifest.xml",
              '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
        write(src + "/res/values/attrs.xml", "<resources>%s</resources>" % "".join(
            '<attr name="%s" format="reference|color|float|integer"/>'
            '<public type="attr" name="%s" id="0x%08x"/>' % (name, name, id)
            for name, id in NEWER_ANDROID_ATTRS.items()))
        run("aapt", "package", "-f", "-x", "-M", src + "/AndroidManifest.xml", "-S", src + "/res",
            "-F", apk)
    return apk


def library_r_classes(folders, symbols_dir):
    table = {}
    with open(symbols_dir + "/R.txt") as f:
        for line in f:
            kind, type, name, value = line.rstrip("\n").split(" ", 3)
            table[type, name] = (kind, value)
    sources = []
    for folder in folders:
        if not os.path.exists(folder + "/R.txt"):
            continue
        with open(folder + "/AndroidManifest.xml", encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        types = {}
        with open(folder + "/R.txt") as f:
            for line in f:
                kind, type, name, _ = line.split(" ", 3)
                if (type, name) in table:
                    types.setdefault(type, []).append(
                        "public static %s %s = %s;" % (table[type, name][0], name, table[type, name][1]))
        if package in COMMITTED_R or not types:
            continue
        source = "%s/r/%s/R.java" % (TARGET, package.replace(".", "/"))
        write(source, "package %s;\npublic final class R {\n%s}\n" % (package, "".join(
            "public static final class %s {\n%s\n}\n" % (type, "\n".join(fields))
            for type, fields in types.items())))
        sources.append(source)
    run("javac", "-nowarn", "-d", TARGET + "/classes", *sources)


def main():
    folders = [unpack(aar) for aar in sorted(glob.glob(TARGET + "/aar/*.aar"))]
    symbols_dir = TARGET + "/symbols"
    os.makedirs(symbols_dir, exist_ok=True)
    os.makedirs(TARGET + "/assets", exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for folder in folders:
        if os.path.isdir(folder + "/res"):
            command += ["-S", folder + "/res"]
    command += ["-I", FRAMEWORK, "-I", newer_android_attrs(), "-F", TARGET + "/resources.ap_",
                "-J", symbols_dir, "--output-text-symbols", symbols_dir]
    run(*command)
    library_r_classes(folders, symbols_dir)
    write(TARGET + "/test-classes/com/android/tools/test_config.properties",
          "android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
          "android_custom_package=com.example.tvmate\n" % (
              os.path.abspath("src/main/AndroidManifest.xml"), TARGET + "/assets",
              TARGET + "/resources.ap_"))


main()
