#!/usr/bin/env python3
"""Build step (run by Maven's exec plugin): what Gradle's Android plugin would do for this app.

Usage: android.py LIBS_DIR CAPACITOR_MAIN TARGET_DIR

- The classes of every library in LIBS_DIR (jars, and the classes.jar inside each AAR) go into
  TARGET_DIR/classes, where javac and the tests find them.
- Debian's aapt compiles the app's res with Capacitor's and the AARs' res: the libraries' R
  classes go to TARGET_DIR/generated-sources/r (the app's own R.java is hand-written, so its
  R goes to Capacitor's package, which needs the same one), the resource apk to
  TARGET_DIR/resources.ap_ with the assets: Capacitor's, and the stand-in dart model from stubs/
  (Robolectric's runs alone get it).
- Robolectric's test_config.properties names the manifest, that apk and the assets.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(jar, classes):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            # A module-info.class in the output would make javac compile a named module.
            if name.endswith('/') or name.endswith('module-info.class'):
                continue
            dest = os.path.join(classes, name)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(z.read(name))


def unpack_aar(aar, out, classes):
    """The AAR's res (made readable for aapt v1) into out; its package if it has resources."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for name in names:
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                path = os.path.join(out, os.path.basename(name))
                os.makedirs(out, exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(z.read(name))
                unpack_classes(path, classes)
            elif name.startswith('res/') and not name.endswith('/'):
                data = z.read(name)
                if '/values' in name and name.endswith('.xml'):
                    text = data.decode('utf-8')
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    # android:lStar is API 31; the framework-res.apk here is older.
                    text = ''.join(l for l in text.splitlines(True) if 'android:lStar' not in l)
                    data = text.encode('utf-8')
                dest = os.path.join(out, name)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, 'wb') as f:
                    f.write(data)
        rtxt = z.read('R.txt').decode('utf-8') if 'R.txt' in names else ''
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    return package if rtxt.strip() and os.path.isdir(os.path.join(out, 'res')) else None


def main(libs, capacitor, target):
    basedir = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    classes = os.path.join(target, 'classes')
    aars = os.path.join(target, 'aar')
    shutil.rmtree(aars, ignore_errors=True)
    res_dirs = [os.path.join(basedir, 'src/main/res'), os.path.join(capacitor, 'res')]
    packages = []
    for lib in sorted(os.listdir(libs)):
        path = os.path.join(libs, lib)
        if lib.endswith('.jar'):
            unpack_classes(path, classes)
        elif lib.endswith('.aar'):
            out = os.path.join(aars, lib[:-4])
            package = unpack_aar(path, out, classes)
            if package:
                packages.append(package)
                res_dirs.append(os.path.join(out, 'res'))

    assets = os.path.join(target, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(capacitor, 'assets'), assets)
    # Robolectric's runs alone get the stand-in dart model (stubs/) as the app's asset.
    os.makedirs(os.path.join(assets, 'camera-beta'))
    subprocess.run([sys.executable, os.path.join(basedir, 'stubs', 'dart-model.py'),
                    os.path.join(assets, 'camera-beta', 'DartsBeta.onnx')], check=True)

    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(basedir, 'src/main/AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest, '-I', FRAMEWORK_RES, '-A', assets, '-J', gen, '-F', apk,
           '--custom-package', 'com.getcapacitor.android',
           '--extra-packages', ':'.join(packages)]
    for res in res_dirs:
        cmd += ['-S', res]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=com.ixdetro.app\n')


if __name__ == '__main__':
    main(*sys.argv[1:4])
