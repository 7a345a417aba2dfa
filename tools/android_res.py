#!/usr/bin/env python3
"""Builds the app's resources with Debian's aapt (API 29) for a Robolectric run.

1. Unpacks each AAR (target/aar-files) to target/aar/<artifact> and copies its res/ to target/aar-res/<artifact>, rewritten so that aapt v1
   reads what was written for aapt2 (see shared/android-build.md).
2. Runs aapt over src/main/res and those folders: R.java for the app and every library package, and the resource
   package target/resources.ap_. Entries that a library's R.txt lists and no folder defines any more (the -v30+
   folders are left out) get placeholder values, so library code finds its R fields.
3. Puts every AAR's classes.jar and libs/*.jar on the class path by unpacking them into target/classes.
4. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes."""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aar_root = os.path.join(target, "aar")
res_root = os.path.join(target, "aar-res")
r_dir = os.path.join(target, "generated-sources", "r")
classes = os.path.join(target, "classes")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"
ap = os.path.join(target, "resources.ap_")

aar_files = os.path.join(target, "aar-files")
aars = sorted(f[:-4] for f in os.listdir(aar_files) if f.endswith(".aar"))
for a in aars:
    if not os.path.isdir(os.path.join(aar_root, a)):
        with zipfile.ZipFile(os.path.join(aar_files, a + ".aar")) as z:
            z.extractall(os.path.join(aar_root, a))

def package_of(aar):
    m = os.path.join(aar_root, aar, "AndroidManifest.xml")
    if not os.path.exists(m):
        return None
    found = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read())
    return found.group(1) if found else None

QUALIFIED_API = re.compile(r"-v(\d+)(?:-|$)")

def rewrite_values(text):
    text = re.sub(r"<macro\s+name=\"[^\"]+\"\s*>.*?</macro>\s*", "", text, flags=re.S)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\"\s*>\s*([-\d.]+%)\s*</dimen>",
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def styleable(m):
        body, seen, out = m.group(2), set(), []
        for line in re.findall(r"<attr\b[^>]*/>|<attr\b[^>]*>.*?</attr>|<!--.*?-->|[^<]+", body, flags=re.S):
            a = re.match(r"<attr\s+[^>]*name=\"([^\"]+)\"", line)
            if a:
                name = a.group(1)
                if name in seen:
                    continue
                seen.add(name)
                if name == "android:lStar":
                    line = '<attr format="float" name="android_lStar"/>'
                elif name.startswith("android:"):
                    line = re.sub(r"\s+format=\"[^\"]*\"", "", line)
            out.append(line)
        return m.group(1) + "".join(out) + m.group(3)
    text = re.sub(r"(<declare-styleable\b[^>]*(?<!/)>)(.*?)(</declare-styleable>)", styleable, text, flags=re.S)
    return text

def use_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)

def copy_res(aar):
    src = os.path.join(aar_root, aar, "res")
    dst = os.path.join(res_root, aar)
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                t = open(os.path.join(src, folder, f), encoding="utf-8").read()
                for m in re.finditer(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", t, flags=re.S):
                    macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        q = QUALIFIED_API.search(folder)
        if q and int(q.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            t = open(s, encoding="utf-8").read()
            if folder.startswith("values"):
                t = rewrite_values(t)
            if folder.startswith("layout"):
                t = t.replace('"@id/', '"@+id/')
            t = use_macros(t, macros)
            open(d, "w", encoding="utf-8").write(t)

def r_txt_entries(aar):
    p = os.path.join(aar_root, aar, "R.txt")
    if not os.path.exists(p):
        return []
    out = []
    for line in open(p, encoding="utf-8"):
        parts = line.split()
        if len(parts) >= 3 and parts[0] == "int" and parts[1] != "styleable":
            out.append((parts[1], parts[2]))
    return out

PLACEHOLDER = {
    "color": '<color name="{}">#FF808080</color>',
    "drawable": '<drawable name="{}">#00000000</drawable>',
    "bool": '<bool name="{}">false</bool>',
    "dimen": '<dimen name="{}">0dp</dimen>',
    "integer": '<integer name="{}">0</integer>',
    "string": '<string name="{}"></string>',
    "id": '<item type="id" name="{}"/>',
}

def run_aapt(res_dirs, packages, out_r):
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", framework, "-J", out_r, "-F", ap, "--extra-packages", ":".join(packages)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)

def defined(r_java):
    found, kind = set(), None
    for line in open(r_java, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+)\s*=", line)
        if m and kind:
            found.add((kind, m.group(1)))
    return found

def main():
    stamp = os.path.join(res_root, ".done")
    key = "\n".join(aars)
    if not (os.path.exists(stamp) and open(stamp).read() == key):
        shutil.rmtree(res_root, ignore_errors=True)
        for aar in aars:
            if os.path.isdir(os.path.join(aar_root, aar, "res")):
                copy_res(aar)
        os.makedirs(res_root, exist_ok=True)
        open(stamp, "w").write(key)
    with_res = [a for a in aars if os.path.isdir(os.path.join(res_root, a))]
    packages = sorted({p for p in map(package_of, aars) if p})
    res_dirs = [os.path.join(base, "src", "main", "res")] + [os.path.join(res_root, a) for a in with_res]

    placeholders = os.path.join(res_root, "placeholders", "values", "placeholders.xml")
    if not os.path.exists(placeholders):
        probe = os.path.join(target, "r-probe")
        shutil.rmtree(probe, ignore_errors=True)
        os.makedirs(probe)
        run_aapt(res_dirs, packages, probe)
        have = defined(os.path.join(probe, "com", "welvivel", "app", "R.java"))
        missing = sorted({e for a in aars for e in r_txt_entries(a) if e not in have and e[0] in PLACEHOLDER})
        os.makedirs(os.path.dirname(placeholders))
        with open(placeholders, "w", encoding="utf-8") as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for kind, name in missing:
                f.write("  " + PLACEHOLDER[kind].format(name) + "\n")
            f.write("</resources>\n")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    run_aapt(res_dirs + [os.path.join(res_root, "placeholders")], packages, r_dir)

    jar_stamp = os.path.join(classes, ".aar-classes")
    if not (os.path.exists(jar_stamp) and open(jar_stamp).read() == key):
        os.makedirs(classes, exist_ok=True)
        for aar in aars:
            d = os.path.join(aar_root, aar)
            jars = [os.path.join(d, "classes.jar")]
            libs = os.path.join(d, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
            for j in jars:
                if os.path.exists(j):
                    with zipfile.ZipFile(j) as z:
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
        open(jar_stamp, "w").write(key)

    tools = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={ap}\n"
                "android_custom_package=com.welvivel.app\n")

main()
