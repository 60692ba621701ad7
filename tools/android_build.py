#!/usr/bin/env python3
"""Android build steps that Maven lacks: puts the classes of the AARs on the class paths, compiles
the resources with Debian's aapt (R classes of the libraries included) and tells Robolectric where
the manifest, the resource apk and the assets are. Called by the pom: android_build.py <target dir>."""
import glob, os, re, shutil, subprocess, sys, zipfile

ziel = os.path.abspath(sys.argv[1])
basis = os.path.dirname(ziel)
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x0101055E  # android:lStar (API 31), unknown to the API 29 framework-res here

def entpacke_klassen(aar, nach):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(ziel, "aar", "jar", os.path.basename(aar) + "-" + name.replace("/", "_"))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(nach, [n for n in j.namelist() if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])

haupt = {os.path.basename(p) for p in glob.glob(os.path.join(ziel, "aar", "main", "*.aar"))}
res_ordner, pakete = [], []
for aar in sorted(glob.glob(os.path.join(ziel, "aar", "all", "*.aar"))):
    name = os.path.basename(aar)
    entpacke_klassen(aar, os.path.join(ziel, "classes" if name in haupt else "test-classes"))
    with zipfile.ZipFile(aar) as z:
        namen = z.namelist()
        paket = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        if "R.txt" in namen and z.read("R.txt").strip():
            pakete.append(paket)
        res = [n for n in namen if n.startswith("res/") and not n.endswith("/")]
        if not res:
            continue
        ordner = os.path.join(ziel, "aar", "res", name)
        shutil.rmtree(ordner, ignore_errors=True)
        for n in res:
            daten = z.read(n)
            if n.endswith(".xml") and n.startswith("res/values"):
                text = daten.decode("utf-8")
                text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                daten = text.encode("utf-8")
            pfad = os.path.join(ordner, n)
            os.makedirs(os.path.dirname(pfad), exist_ok=True)
            with open(pfad, "wb") as f:
                f.write(daten)
        res_ordner.append(os.path.join(ordner, "res"))

gen = os.path.join(ziel, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
befehl = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "--non-constant-id",
          "-M", os.path.join(basis, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
          "-S", os.path.join(basis, "src", "main", "res")]
for r in res_ordner:
    befehl += ["-S", r]
befehl += ["-A", os.path.join(basis, "src", "main", "assets"), "-F", os.path.join(ziel, "resources.ap_"),
           "-J", gen, "--extra-packages", ":".join(pakete)]
subprocess.run(befehl, check=True)

# The app keeps its hand-written R.java; the libraries get theirs, with android:lStar put back.
os.remove(os.path.join(gen, "eu", "welbevan", "provenienz", "R.java"))
quellen = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
for q in quellen:
    text = open(q, encoding="utf-8").read()
    m = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
    if m and "ColorStateListItem_android_lStar" not in text:
        ids = sorted([int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(1))] + [LSTAR])
        stelle = ids.index(LSTAR)
        text = text.replace(m.group(0), "public static final int[] ColorStateListItem = {" + ", ".join("0x%08x" % i for i in ids) + "};\n"
                            + "        public static int ColorStateListItem_android_lStar = %d;" % stelle)
        text = re.sub(r"public static int ColorStateListItem_(\w+) = (\d+);",
                      lambda f: "public static int ColorStateListItem_%s = %d;" % (f.group(1), int(f.group(2)) + (int(f.group(2)) >= stelle))
                      if f.group(1) != "android_lStar" else f.group(0), text)
        open(q, "w", encoding="utf-8").write(text)
subprocess.run(["javac", "-nowarn", "-d", os.path.join(ziel, "classes")] + quellen, check=True)

konfig = os.path.join(ziel, "test-classes", "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(konfig), exist_ok=True)
with open(konfig, "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=eu.welbevan.provenienz\n" % (
        os.path.join(basis, "src", "main", "AndroidManifest.xml"), os.path.join(ziel, "resources.ap_"),
        os.path.join(basis, "src", "main", "assets")))
