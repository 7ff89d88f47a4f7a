#!/usr/bin/env python3
"""Writes the app's placeholder art (solid shapes) and raw/range_test_loop (a 1 s 440 Hz PCM16 tone)."""
import math, os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), 'src', 'main', 'res')


def png(path, size, rgba, circle):
    rows = b''
    for y in range(size):
        row = b'\0'
        for x in range(size):
            inside = not circle or (x - size / 2 + .5) ** 2 + (y - size / 2 + .5) ** 2 <= (size / 2) ** 2
            row += bytes(rgba if inside else (0, 0, 0, 0))
        rows += row
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)


blue, white = (0x3D, 0x5A, 0xFE, 255), (255, 255, 255, 255)
png(os.path.join(RES, 'mipmap', 'ic_launcher.png'), 48, blue, False)
png(os.path.join(RES, 'mipmap', 'ic_launcher_round.png'), 48, blue, True)
png(os.path.join(RES, 'drawable', 'ic_launcher_foreground.png'), 48, white, True)
png(os.path.join(RES, 'drawable', 'ic_quick_settings_offgrid.png'), 24, white, True)
rate = 16000
tone = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * 440 * i / rate))) for i in range(rate))
os.makedirs(os.path.join(RES, 'raw'), exist_ok=True)
open(os.path.join(RES, 'raw', 'range_test_loop.pcm'), 'wb').write(tone)
