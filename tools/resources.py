#!/usr/bin/env python3
"""Android resource step of the Maven build (pom.xml runs it in generate-sources).

1. Unpacks every library AAR that maven-dependency-plugin copied (BUILD/aars/main, BUILD/aars/test):
   classes.jar and libs/*.jar into the class output dir (main) or test output dir (test-only AARs),
   META-INF kept; res/, AndroidManifest.xml and R.txt of the main AARs beside them.
2. Copies the libraries' res with the edits Debian's aapt 10 needs (<id name> -> <item type="id">,
   no format= on android: attrs of declare-styleable, every @id name used declared), and the app's
   res with res/navigation compiled as xml (@navigation/ -> @xml/).
3. aapt: BUILD/resources.ap_ and R.java for the app, com.adivery.sdk and each library package whose
   code reads its own R; the app's R also gets a `navigation` class equal to the graphs' xml ids.
4. Robolectric's com/android/tools/test_config.properties in the test output dir.
"""
import argparse, os, re, shutil, subprocess, sys, zipfile

APP_PACKAGE = "com.melvonex.saver"
OWN_PACKAGES = ["com.adivery.sdk"]   # app code in another package that reads its own R
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

ap = argparse.ArgumentParser()
ap.add_argument("--basedir", required=True)
ap.add_argument("--build-dir", required=True)
args = ap.parse_args()
base, build = os.path.abspath(args.basedir), os.path.abspath(args.build_dir)

classes = os.path.join(build, "classes")
test_classes = os.path.join(build, "test-classes")
aar_dir = os.path.join(build, "aar")          # one folder per unpacked AAR
gen = os.path.join(build, "generated-sources", "r")


def unpack_aar(path, name):
    """Unpacks res/manifest/R.txt into aar/<name>, the jars' classes into aar/<name>/classes."""
    dest = os.path.join(aar_dir, name)
    stamp = os.path.join(dest, ".unpacked")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(path):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    with zipfile.ZipFile(path) as aar:
        for entry in aar.namelist():
            if entry.startswith("res/") or entry in ("AndroidManifest.xml", "R.txt") \
                    or entry.startswith("assets/"):
                aar.extract(entry, dest)
            elif entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = os.path.join(dest, "jars", entry.replace("/", "_"))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as out:
                    out.write(aar.read(entry))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(os.path.join(dest, "classes"))
    open(stamp, "w").close()
    return dest


def copy_classes(src, dst):
    if not os.path.isdir(src):
        return
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            target = os.path.join(dst, rel, f)
            if not os.path.exists(target):
                try:
                    os.link(os.path.join(root, f), target)
                except OSError:
                    shutil.copy2(os.path.join(root, f), target)


def list_aars(folder):
    d = os.path.join(build, "aars", folder)
    return sorted(f for f in os.listdir(d) if f.endswith(".aar")) if os.path.isdir(d) else []


def manifest_package(path):
    if not os.path.exists(path):
        return None
    m = re.search(r'package="([^"]+)"', open(path, encoding="utf-8").read())
    return m.group(1) if m else None


def has_files(folder):
    return os.path.isdir(folder) and any(files for _, _, files in os.walk(folder))


# ---- 1. AARs
main_aars = list_aars("main")
libs = []   # (name, folder) of the main AARs
for f in main_aars:
    name = f[:-4]
    folder = unpack_aar(os.path.join(build, "aars", "main", f), name)
    libs.append((name, folder))
test_only = [f for f in list_aars("test") if f not in main_aars]
test_libs = [(f[:-4], unpack_aar(os.path.join(build, "aars", "test", f), f[:-4])) for f in test_only]

os.makedirs(classes, exist_ok=True)
marker = os.path.join(classes, ".aar-classes")
if not os.path.exists(marker):
    for _, folder in libs:
        copy_classes(os.path.join(folder, "classes"), classes)
    open(marker, "w").close()
marker = os.path.join(test_classes, ".aar-classes")
if not os.path.exists(marker):
    os.makedirs(test_classes, exist_ok=True)
    for _, folder in test_libs:
        copy_classes(os.path.join(folder, "classes"), test_classes)
    open(marker, "w").close()

# Packages whose R the libraries' code reads (an `a/b/R$...` reference in any class file).
r_refs = set()
for _, folder in libs:
    for root, _, files in os.walk(os.path.join(folder, "classes")):
        for f in files:
            if f.endswith(".class"):
                data = open(os.path.join(root, f), "rb").read()
                for m in re.finditer(rb"L?([a-z][a-z0-9_]*(?:/[a-z0-9_]+)+)/R\$[a-z]+", data):
                    r_refs.add(m.group(1).decode().replace("/", "."))

# ---- 2. resource copies
ID_EMPTY_ELEM = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ID_OPEN_CLOSE_ELEM = re.compile(r'<id\s+name="([^"]+)"\s*>\s*</id>')
ATTR_TAG = re.compile(r'<attr\b[^>]*>')
ID_REF = re.compile(r'@\+?id/([A-Za-z0-9_.]+)')
ID_DECL = re.compile(r'<item[^>]*type="id"[^>]*name="([^"]+)"|<item[^>]*name="([^"]+)"[^>]*type="id"')


def fix_values(text):
    text = ID_EMPTY_ELEM.sub(r'<item type="id" name="\1"/>', text)
    text = ID_OPEN_CLOSE_ELEM.sub(r'<item type="id" name="\1"/>', text)
    return ATTR_TAG.sub(lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0))
                        if 'name="android:' in m.group(0) else m.group(0), text)


def copy_res(src, dst, nav_to_xml):
    """Copies a res dir with the aapt 10 edits."""
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        kind = rel.split(os.sep)[0]
        out_rel = rel
        if nav_to_xml and kind.split("-")[0] == "navigation":
            out_rel = "xml" + kind[len("navigation"):] + rel[len(kind):]
        os.makedirs(os.path.join(dst, out_rel), exist_ok=True)
        for f in files:
            s, d = os.path.join(root, f), os.path.join(dst, out_rel, f)
            if f.endswith(".xml"):
                text = open(s, encoding="utf-8").read()
                if kind.startswith("values"):
                    text = fix_values(text)
                if nav_to_xml:
                    text = text.replace("@navigation/", "@xml/")
                with open(d, "w", encoding="utf-8") as out:
                    out.write(text)
            elif not f.startswith("."):
                shutil.copy2(s, d)


res_root = os.path.join(build, "res")
shutil.rmtree(res_root, ignore_errors=True)
app_res_src = os.path.join(base, "src", "main", "res")
app_res = os.path.join(res_root, "app")
os.makedirs(app_res)
if os.path.isdir(app_res_src):
    copy_res(app_res_src, app_res, True)
nav_graphs = set()
nav_src = [d for d in os.listdir(app_res_src) if d.split("-")[0] == "navigation"] if os.path.isdir(app_res_src) else []
for d in nav_src:
    nav_graphs.update(os.path.splitext(f)[0] for f in os.listdir(os.path.join(app_res_src, d)))

lib_res_dirs, packages = [], set(OWN_PACKAGES)
used_ids, declared_ids = set(), set()
for name, folder in libs:
    res = os.path.join(folder, "res")
    pkg = manifest_package(os.path.join(folder, "AndroidManifest.xml"))
    rtxt = os.path.join(folder, "R.txt")
    has_res = has_files(res) or (os.path.exists(rtxt) and os.path.getsize(rtxt) > 0)
    if pkg and has_res and pkg in r_refs:
        packages.add(pkg)
    if has_files(res):
        dst = os.path.join(res_root, "lib", name)
        copy_res(res, dst, False)
        lib_res_dirs.append(dst)
        for root, _, files in os.walk(dst):
            for f in files:
                if f.endswith(".xml"):
                    text = open(os.path.join(root, f), encoding="utf-8").read()
                    used_ids.update(ID_REF.findall(text))
                    for a, b in ID_DECL.findall(text):
                        declared_ids.add(a or b)
for root, _, files in os.walk(app_res):
    for f in files:
        if f.endswith(".xml"):
            used_ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(os.path.join(root, f), encoding="utf-8").read()))
ids_dir = os.path.join(res_root, "ids", "values")
os.makedirs(ids_dir)
with open(os.path.join(ids_dir, "lib_ids.xml"), "w") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for i in sorted(used_ids - declared_ids):
        out.write(f'    <item type="id" name="{i}"/>\n')
    out.write("</resources>\n")
packages.discard(APP_PACKAGE)

# ---- 3. aapt
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
assets = os.path.join(base, "src", "main", "assets")
apk = os.path.join(build, "resources.ap_")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
for d in lib_res_dirs:
    cmd += ["-S", d]
cmd += ["-S", os.path.dirname(ids_dir), "-I", FRAMEWORK, "-J", gen,
        "--extra-packages", ":".join(sorted(packages)), "-F", apk]
if os.path.isdir(assets):
    cmd += ["-A", assets]
result = subprocess.run(cmd, capture_output=True, text=True)
if result.returncode != 0:
    sys.stderr.write(result.stderr + result.stdout)
    sys.exit(1)

# R.navigation: the graphs were compiled as xml resources; give R the same ids under navigation.
for root, _, files in os.walk(gen):
    for f in files:
        if f != "R.java" or not nav_graphs:
            continue
        path = os.path.join(root, f)
        text = open(path, encoding="utf-8").read()
        m = re.search(r'public static final class xml \{(.*?)\n    \}', text, re.S)
        if not m:
            continue
        fields = [l for l in m.group(1).splitlines()
                  if re.search(r'int (\w+)=', l) and re.search(r'int (\w+)=', l).group(1) in nav_graphs]
        nav = "    public static final class navigation {\n" + "\n".join(fields) + "\n    }\n"
        text = text[:text.rindex("}")] + nav + "}\n"
        with open(path, "w", encoding="utf-8") as out:
            out.write(text)

# ---- 4. Robolectric's test config
cfg = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as out:
    out.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
    out.write("android_resource_apk=%s\n" % apk)
    out.write("android_custom_package=%s\n" % APP_PACKAGE)
