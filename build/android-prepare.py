#!/usr/bin/env python3
"""Android build step for Maven (run in generate-sources): no Gradle, no Android SDK here.

1. Puts each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes).
2. Merges the manifests (the app's, plus each AAR's permissions and application components).
3. Runs Debian's aapt: R classes for the app and every library with an R.txt, resources.ap_.
4. Writes Robolectric's com/android/tools/test_config.properties.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
ANDROID = os.path.join(T, 'android')
PKG = 'com.valvavo.app'
A = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# android: attributes that API 29's framework-res does not make public (aapt 1 rejects them)
NOT_PUBLIC = ['lStar']


def aars():
    main = sorted(glob.glob(os.path.join(T, 'aars/main/*.aar')))
    names = {os.path.basename(p) for p in main}
    test = sorted(p for p in glob.glob(os.path.join(T, 'aars/all/*.aar')) if os.path.basename(p) not in names)
    return main, test


def extract_classes(main, test):
    stamp = os.path.join(ANDROID, 'aars.stamp')
    listing = '\n'.join(os.path.basename(p) for p in main + ['--'] + test)
    if os.path.exists(stamp) and open(stamp).read() == listing:
        return
    for out, group in ((os.path.join(T, 'classes'), main), (os.path.join(T, 'test-classes'), test)):
        shutil.rmtree(out, ignore_errors=True)
        os.makedirs(out)
        for aar in group:
            with zipfile.ZipFile(aar) as z:
                for name in z.namelist():
                    if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                        with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                            for entry in jar.namelist():
                                if not entry.endswith('/') and entry != 'META-INF/MANIFEST.MF':
                                    jar.extract(entry, out)
    os.makedirs(ANDROID, exist_ok=True)
    open(stamp, 'w').write(listing)


def clean(element):
    for key in list(element.attrib):
        if key.startswith(TOOLS):
            del element.attrib[key]
        else:
            element.attrib[key] = element.attrib[key].replace('${applicationId}', PKG)
    for child in element:
        clean(child)


def merge_manifests(all_aars):
    ET.register_namespace('android', A[1:-1])
    ET.register_namespace('tools', TOOLS[1:-1])
    app = ET.parse(os.path.join(ROOT, 'src/main/AndroidManifest.xml')).getroot()
    application = app.find('application')
    seen = {(e.tag, e.get(A + 'name')) for e in list(app) + list(application)}
    components = {}
    libraries = []
    for aar in all_aars:
        with zipfile.ZipFile(aar) as z:
            lib = ET.fromstring(z.read('AndroidManifest.xml'))
            if 'R.txt' in z.namelist():
                libraries.append(lib.get('package'))
        for e in lib:
            if e.tag in ('uses-permission', 'permission') and (e.tag, e.get(A + 'name')) not in seen:
                seen.add((e.tag, e.get(A + 'name')))
                clean(e)
                app.insert(0, e)
        for e in lib.findall('application/*'):
            key = (e.tag, e.get(A + 'name'))
            if key in components:
                # The same component in several libraries (androidx.startup's provider): one entry, all meta-data
                names = {m.get(A + 'name') for m in components[key]}
                for m in e.findall('meta-data'):
                    if m.get(A + 'name') not in names:
                        clean(m)
                        components[key].append(m)
            elif e.tag in ('activity', 'activity-alias', 'service', 'receiver', 'provider') and key not in seen \
                    and e.get(TOOLS + 'node') != 'remove':
                seen.add(key)
                clean(e)
                application.append(e)
                components[key] = e
    clean(app)
    path = os.path.join(ANDROID, 'AndroidManifest.xml')
    ET.ElementTree(app).write(path, encoding='utf-8', xml_declaration=True)
    return path, sorted({p for p in libraries if p and p != PKG})


def fix_values(text):
    text = re.sub(r'<id\b', '<item type="id"', text).replace('</id>', '</item>')
    for tag in ('macro', 'overlayable', 'staging-public-group', 'public-group'):
        text = re.sub(r'<%s\b[^>]*?/>' % tag, '', text)
        text = re.sub(r'<%s\b.*?</%s>' % (tag, tag), '', text, flags=re.S)
    text = re.sub(r'<public\b[^>]*?/>', '', text)
    for attr in NOT_PUBLIC:
        text = re.sub(r'<attr name="android:%s"\s*/>' % attr, '', text)
        text = re.sub(r'<item name="android:%s">.*?</item>' % attr, '', text, flags=re.S)
    return text


def fix_other(text):
    for attr in NOT_PUBLIC:
        text = re.sub(r'\s+android:%s="[^"]*"' % attr, '', text)
    return text


def library_res(all_aars):
    dirs = []
    base = os.path.join(ANDROID, 'res')
    shutil.rmtree(base, ignore_errors=True)
    for aar in all_aars:
        out = os.path.join(base, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if not name.startswith('res/') or name.endswith('/'):
                    continue
                data = z.read(name)
                target = os.path.join(out, name[4:])
                os.makedirs(os.path.dirname(target), exist_ok=True)
                if name.endswith('.xml'):
                    text = data.decode('utf-8')
                    text = fix_values(text) if '/values' in name else fix_other(text)
                    data = text.encode('utf-8')
                open(target, 'wb').write(data)
        if os.path.isdir(out):
            dirs.append(out)
    return dirs


def aapt(manifest, res_dirs, libraries):
    gen = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest,
           '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(ANDROID, 'resources.ap_'),
           '--output-text-symbols', ANDROID]
    if libraries:
        cmd += ['--extra-packages', ':'.join(libraries)]
    app_res = os.path.join(ROOT, 'src/main/res')
    for d in ([app_res] if os.path.isdir(app_res) else []) + res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)


def test_config(manifest):
    out = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % os.path.join(ANDROID, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % PKG)


def main():
    main_aars, test_aars = aars()
    os.makedirs(ANDROID, exist_ok=True)
    extract_classes(main_aars, test_aars)
    manifest, libraries = merge_manifests(main_aars + test_aars)
    aapt(manifest, library_res(main_aars + test_aars), libraries)
    test_config(manifest)


if __name__ == '__main__':
    main()
