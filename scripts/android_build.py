#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unzips each library AAR's classes.jar and libs/*.jar into target/classes (test AARs into
   target/test-classes), since Maven puts no AAR on a class path.
2. Copies each AAR's res/ and rewrites what Debian's aapt (v1) cannot read.
3. Runs aapt once: R for the app, com.talletia.zdm.zdmforapp, com.talletia.extres and every
   library package, with the same ids, and target/android/resources.ap_.
4. Writes BuildConfig (FLAVOR) and Robolectric's test_config.properties.
Usage: android_build.py <target dir> <flavor>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = os.path.abspath(sys.argv[1])
FLAVOR = sys.argv[2]
BASE = os.path.dirname(TARGET)
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.talletia.livebudsapp'
OWN_EXTRA_PACKAGES = ['com.talletia.zdm.zdmforapp', 'com.talletia.extres']
# framework resources newer than the API 29 framework-res.apk that aapt links against
NEWER_FRAMEWORK_ATTRS = ['lStar']


def unzip_classes(aar_dir, out_dir):
    os.makedirs(out_dir, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                    with zipfile.ZipFile(z.open(name)) as jar:
                        for entry in jar.namelist():
                            if entry.endswith('.class') and not entry.startswith('META-INF/'):
                                jar.extract(entry, out_dir)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    for attr in NEWER_FRAMEWORK_ATTRS:
        text = re.sub(r'\s*<item name="android:%s">[^<]*</item>' % attr, '', text)
        text = re.sub(r'\s*<attr name="android:%s"\s*/>' % attr, '', text)
    return text


def fix_xml(text):
    for attr in NEWER_FRAMEWORK_ATTRS:
        text = re.sub(r'\s+android:%s="[^"]*"' % attr, '', text)
    # "@id/x" used before its declaration
    return text.replace('"@id/', '"@+id/')


def library_resources():
    out = os.path.join(TARGET, 'aar-res')
    shutil.rmtree(out, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if 'R.txt' in names and z.read('R.txt').strip():
                packages.append(package)
            res_files = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if not res_files:
                continue
            for n in res_files:
                z.extract(n, os.path.join(out, name))
        res = os.path.join(out, name, 'res')
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            with open(path, encoding='utf-8') as f:
                text = f.read()
            folder = os.path.basename(os.path.dirname(path))
            text = fix_values(text) if folder.startswith('values') else fix_xml(text)
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)
        res_dirs.append(res)
    return res_dirs, packages


def main():
    unzip_classes(os.path.join(TARGET, 'aars'), os.path.join(TARGET, 'classes'))
    unzip_classes(os.path.join(TARGET, 'test-aars'), os.path.join(TARGET, 'test-classes'))
    res_dirs, packages = library_resources()
    gen = os.path.join(TARGET, 'generated-sources', 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(TARGET, 'android'), exist_ok=True)
    manifest = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
    ap = os.path.join(TARGET, 'android', 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for res in res_dirs:
        cmd += ['-S', res]
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK,
            '--extra-packages', ':'.join(OWN_EXTRA_PACKAGES + sorted(set(packages))),
            '-J', gen, '-F', ap]
    subprocess.run(cmd, check=True)
    build_config = os.path.join(gen, *APP_PACKAGE.split('.'), 'BuildConfig.java')
    with open(build_config, 'w') as f:
        f.write('package %s;\n\npublic final class BuildConfig {\n'
                '    public static final String APPLICATION_ID = "%s";\n'
                '    public static final String FLAVOR = "%s";\n'
                '    public static final boolean DEBUG = true;\n}\n' % (APP_PACKAGE, APP_PACKAGE, FLAVOR))
    config_dir = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, ap, APP_PACKAGE))


if __name__ == '__main__':
    main()
