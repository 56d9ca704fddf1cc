#!/usr/bin/env python3
"""Build step (run by pom.xml at initialize): puts the classes of the AAR libraries on the class
path, builds the resources APK with Debian's aapt and writes the AAR libraries' R classes.
Usage: android.py <target dir>"""
import os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars(folder):
    d = os.path.join(target, folder)
    return sorted(os.path.join(d, f) for f in os.listdir(d) if f.endswith(".aar")) if os.path.isdir(d) else []


def unpack_jar(data, dest, services):
    with zipfile.ZipFile(data) as jar:
        for info in jar.infolist():
            if info.is_dir():
                continue
            name = info.filename
            if name.startswith("META-INF/services/"):
                services.setdefault(name, []).append(jar.read(name).decode())
                continue
            if name.startswith("META-INF/") and not name.endswith(".kotlin_module"):
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


def write_services(dest, services):
    for name, parts in services.items():
        out = os.path.join(dest, name)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write("\n".join(p.strip() for p in parts) + "\n")


main_aars = aars("aars-main")
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in aars("aars-all") if os.path.basename(a) not in main_names]
res_dirs, packages = [], []
for group, dest in ((main_aars, "classes"), (test_aars, "test-classes")):
    services = {}
    dest = os.path.join(target, dest)
    for aar in group:
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for inner in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                tmp = os.path.join(target, "tmp.jar")
                with open(tmp, "wb") as f:
                    f.write(z.read(inner))
                unpack_jar(tmp, dest, services)
                os.remove(tmp)
            if group is not main_aars:
                continue
            rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
            manifest = z.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if rtxt.strip() and package != "coil3.core":
                packages.append(package)
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if res:
                rdir = os.path.join(target, "aar-res", os.path.basename(aar)[:-4])
                shutil.rmtree(rdir, ignore_errors=True)
                for n in res:
                    out = os.path.join(rdir, n)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    data = z.read(n)
                    if n.endswith(".xml") and "/values" in n:
                        data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item name="\1" type="id"/>', data)
                    with open(out, "wb") as f:
                        f.write(data)
                res_dirs.append(os.path.join(rdir, "res"))
    write_services(dest, services)

# The framework of Debian's aapt (API 29) lacks android:attr/lStar, which androidx.core uses.
shim = os.path.join(target, "lstar-shim")
shutil.rmtree(shim, ignore_errors=True)
os.makedirs(os.path.join(shim, "res", "values"))
with open(os.path.join(shim, "AndroidManifest.xml"), "w") as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
with open(os.path.join(shim, "res", "values", "attrs.xml"), "w") as f:
    f.write('<resources><attr name="lStar" format="float"/>'
            '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(shim, "AndroidManifest.xml"),
                "-S", os.path.join(shim, "res"), "-I", FRAMEWORK, "-F", os.path.join(shim, "shim.apk")],
               check=True)

gen = os.path.join(target, "generated-r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(os.path.join(target, "symbols"), exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-S", os.path.join(root, "src/main/res")]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-I", FRAMEWORK, "-I", os.path.join(shim, "shim.apk"),
        "-F", os.path.join(target, "resources.ap_"), "-J", gen,
        "--extra-packages", ":".join(sorted(set(packages))),
        "--output-text-symbols", os.path.join(target, "symbols")]
subprocess.run(cmd, check=True)
# The app's R and coil3.core's R are the first commit's own.
for hand_kept in ("com/dortanor/xtv/R.java", "coil3/core/R.java"):
    p = os.path.join(gen, hand_kept)
    if os.path.exists(p):
        os.remove(p)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={os.path.relpath(target, root)}/resources.ap_\n"
            "android_merged_manifest=src/main/AndroidManifest.xml\n"
            "android_merged_assets=src/main/assets\n"
            "android_custom_package=com.dortanor.xtv\n")
