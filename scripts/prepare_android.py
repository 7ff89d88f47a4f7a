#!/usr/bin/env python3
"""Prepares what Maven itself cannot do for this Android app (run in the initialize phase).

1. Fetches the artifacts of scripts/deps-lock.txt (scope, type aar/jar, g:a:v) through Maven, as
   aar or jar, without transitive resolution, unpacks each AAR's classes.jar and libs/*.jar, and
   writes the compile and test class paths to target/android/classpath.properties.
2. Links src/main/res with the libraries' resources by Debian's aapt into target/android/resources.apk,
   generates the libraries' R classes (the app's own R.java is the committed one; public.xml pins
   its ids) and writes Robolectric's com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'target', 'android')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.raldera.nearby'
TEST_MANIFEST_ACTIVITY = '<activity android:name="androidx.activity.ComponentActivity" android:exported="true" />'


def read_lock():
    rows = []
    with open(os.path.join(ROOT, 'scripts', 'deps-lock.txt')) as f:
        for line in f:
            parts = line.split()
            if len(parts) == 3 and not line.startswith('#'):
                scope, kind, gav = parts
                g, a, v = gav.split(':')
                rows.append((scope, kind, g, a, v))
    return rows


def fetch(rows):
    lib = os.path.join(OUT, 'lib')
    stamp = os.path.join(lib, '.complete')
    lock = os.path.join(ROOT, 'scripts', 'deps-lock.txt')
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(lock):
        return lib
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>{k}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
        f'</exclusion></exclusions></dependency>' for _, k, g, a, v in rows)
    pom = ('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
           '<groupId>local</groupId><artifactId>fetch</artifactId><version>1</version>'
           f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    work = os.path.join(OUT, 'fetch')
    os.makedirs(work, exist_ok=True)
    with open(os.path.join(work, 'pom.xml'), 'w') as f:
        f.write(pom)
    shutil.rmtree(lib, ignore_errors=True)
    subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(work, 'pom.xml'),
                    'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies',
                    f'-DoutputDirectory={lib}', '-Dmdep.prependGroupId=true'], check=True)
    open(stamp, 'w').close()
    return lib


def unpack(rows, lib):
    jars = {'compile': [], 'runtime': [], 'test': [], 'provided': []}
    res_dirs, packages = [], []
    unpacked = os.path.join(OUT, 'aar')
    for scope, kind, g, a, v in rows:
        if g == 'org.jetbrains.kotlin' and a == 'kotlin-stdlib-common':
            continue
        name = f'{g}.{a}-{v}.{kind}'
        path = os.path.join(lib, name)
        if not os.path.exists(path):
            sys.exit(f'missing artifact {path}')
        if kind == 'jar':
            jars[scope].append(path)
            continue
        target = os.path.join(unpacked, f'{g}.{a}-{v}')
        if not os.path.isdir(target):
            with zipfile.ZipFile(path) as z:
                z.extractall(target)
        libs = os.path.join(target, 'libs')
        inner = ['classes.jar'] + (sorted(os.path.join('libs', n) for n in os.listdir(libs)
                                          if n.endswith('.jar')) if os.path.isdir(libs) else [])
        jars[scope] += [os.path.join(target, n) for n in inner if os.path.exists(os.path.join(target, n))]
        manifest = open(os.path.join(target, 'AndroidManifest.xml')).read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(target, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(sanitize(res, os.path.join(OUT, 'libres', f'{g}.{a}')))
            packages.append(package)
    return jars, res_dirs, packages


def sanitize(res, target):
    """aapt v1 knows attributes up to API 29 and no <id name=..> in values: keep what it reads."""
    if os.path.isdir(target):
        return target
    for folder in os.listdir(res):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) > 29:
            continue
        os.makedirs(os.path.join(target, folder), exist_ok=True)
        for name in os.listdir(os.path.join(res, folder)):
            src = os.path.join(res, folder, name)
            dst = os.path.join(target, folder, name)
            if folder.startswith('values') and name.endswith('.xml'):
                text = open(src, encoding='utf-8').read()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<item name="android:(lStar|[a-zA-Z]+Api3\d)"[^>]*>[^<]*</item>', '', text)
                text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
                with open(dst, 'w', encoding='utf-8') as f:
                    f.write(text)
            else:
                shutil.copy(src, dst)
    return target


def link(res_dirs, packages):
    manifest = open(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')).read()
    merged = manifest.replace('</application>', f'    {TEST_MANIFEST_ACTIVITY}\n    </application>')
    # Debian's framework-res is API 29: it has no android:dataExtractionRules (API 31).
    merged = re.sub(r'\s*android:dataExtractionRules="[^"]*"', '', merged)
    merged_path = os.path.join(OUT, 'AndroidManifest.xml')
    with open(merged_path, 'w') as f:
        f.write(merged)
    gen = os.path.join(OUT, 'gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(OUT, 'resources.apk')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', merged_path, '-I', FRAMEWORK, '-J', gen, '-F', apk,
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    extra = sorted(set(p for p in packages if p != APP_PACKAGE) | {'com.google.android.gms.nearby'})
    cmd += ['--extra-packages', ':'.join(extra)]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)
    # The committed R classes stand for these two packages.
    for committed in ('com/raldera/nearby/R.java', 'com/google/android/gms/nearby/R.java'):
        generated = os.path.join(gen, committed)
        if os.path.exists(generated):
            os.remove(generated)
    config_dir = os.path.join(OUT, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={merged_path}\nandroid_resource_apk={apk}\n'
                f'android_custom_package={APP_PACKAGE}\n')


def main():
    os.makedirs(OUT, exist_ok=True)
    rows = read_lock()
    lib = fetch(rows)
    jars, res_dirs, packages = unpack(rows, lib)
    link(res_dirs, packages)
    main_cp = jars['compile'] + jars['runtime'] + jars['provided']
    test_cp = main_cp + jars['test'] + [os.path.join(OUT, 'test-config')]
    with open(os.path.join(OUT, 'classpath.properties'), 'w') as f:
        f.write('android.compile.classpath=' + os.pathsep.join(main_cp).replace('\\', '/') + '\n')
        f.write('android.test.classpath=' + os.pathsep.join(test_cp).replace('\\', '/') + '\n')
        f.write('android.test.classpath.list=' + ','.join(test_cp) + '\n')


if __name__ == '__main__':
    main()
