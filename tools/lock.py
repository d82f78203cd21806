#!/usr/bin/env python3
"""Writes deps.lock, the closure of ROOTS: the highest version wins, KMP roots give way to -android/-jvm."""
import os, re, subprocess, xml.etree.ElementTree as ET
ROOTS = """org.jetbrains.kotlin:kotlin-stdlib:2.1.0 androidx.activity:activity-compose:1.9.3
androidx.compose.material3:material3-android:1.3.1 androidx.compose.foundation:foundation-android:1.7.6
androidx.collection:collection:1.4.4 androidx.collection:collection-ktx:1.4.4 androidx.credentials:credentials:1.3.0
com.google.android.libraries.identity.googleid:googleid:1.1.1 com.google.android.gms:play-services-tasks:18.1.0
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1 org.jetbrains.kotlinx:kotlinx-coroutines-play-services:1.8.1
androidx.compose.ui:ui-test-junit4-android:1.7.6 androidx.test.ext:junit:1.3.0""".split()
NS = '{http://maven.apache.org/POM/4.0.0}'
def key(v):
    m = re.match(r'([0-9.]*)(.*)', v); n = [int(x) for x in m[1].split('.') if x]
    return n + [0] * (4 - len(n)), not m[2], m[2]
def read(g, a, v):  # the version, packaging, and compile and runtime dependencies
    p = os.path.expanduser(f"~/.m2/repository/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom")
    if not os.path.exists(p):
        subprocess.run(['mvn', '-B', '-q', 'dependency:get', f'-Dartifact={g}:{a}:{v}:pom', '-Dtransitive=false'], check=True)
    t = ET.parse(p).getroot(); f = lambda e, n, d=None: getattr(e.find(NS + n), 'text', d)
    props = {e.tag[len(NS):]: e.text for e in t.find(NS + 'properties') or []}
    return v, f(t, 'packaging', 'jar'), [(f(d, 'groupId'), f(d, 'artifactId'), re.sub(r'\$\{(.+?)\}', lambda m: props.get(m[1], m[0]),
        f(d, 'version', '')).strip('[]()').split(',')[0]) for d in t.find(NS + 'dependencies') or []
        if f(d, 'scope', 'compile') in ('compile', 'runtime') and f(d, 'optional') != 'true']
best = {(g, a): v for g, a, v in (r.split(':') for r in ROOTS)}; info = {}
while todo := [(g, a, v) for (g, a), v in best.items() if info.get((g, a), ('',))[0] != v]:
    for g, a, v in todo:
        info[g, a] = read(g, a, v)
        for dg, da, dv in info[g, a][2]:
            if dv and key(dv) > key(best.get((dg, da), '0')): best[dg, da] = dv
with open('deps.lock', 'w') as out:
    for (g, a), (v, pk, deps) in sorted(info.items()):
        if pk != 'pom' and not any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, _ in deps):
            out.write(f"{g}:{a}:{v}:{'aar' if pk == 'aar' else 'jar'}\n")
