"""Build step run by Maven before compiling: unpacks the Android libraries (.aar) that
maven-dependency-plugin copied to target/aar, puts their classes into target/classes, makes R
with aapt from the app's and the libraries' resources, and tells Robolectric where they are."""
import glob, os, re, subprocess, zipfile, io

target = os.path.abspath("target")
classes = os.path.join(target, "classes")
resources, packages = ["src/main/res"], []
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    out = aar[:-4]
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name.startswith("res/"):
                z.extract(name, out)
            elif name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(classes, [n for n in jar.namelist() if n.endswith(".class")])
        packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1))
    if os.path.isdir(os.path.join(out, "res")):
        resources.append(os.path.join(out, "res"))

generated = os.path.join(target, "generated-sources", "r")
os.makedirs(generated, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "--extra-packages", ":".join(packages), "-J", generated, "-F", os.path.join(target, "resources.ap_")]
for res in resources:
    command += ["-S", res]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
    f.write("android_custom_package=su.selritix.app\n")
