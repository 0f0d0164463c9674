#!/usr/bin/env python3
"""Writes the placeholder splash images, dialog-bar tile, sounds and music into
src/main/resources. Run from the project root: python3 tools/make_placeholders.py"""
import struct
import zlib

OUT = 'src/main/resources/'


def png(name, rows):
    """rows: list of rows, each a list of (r, g, b) or (r, g, b, a) pixels; 8-bit RGB or RGBA."""
    w, h = len(rows[0]), len(rows)
    kind = 6 if len(rows[0][0]) == 4 else 2
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in rows)

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data)))

    with open(OUT + name, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, kind, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat(name, w, h, colour):
    png(name, [[colour] * w for _ in range(h)])


# splash images, drawn one after another centred on white: three distinct flat colours
flat('title.png', 240, 120, (20, 110, 50))
flat('iplay.png', 240, 120, (30, 70, 190))
flat('ddl.png', 240, 120, (190, 40, 30))

# dialog-bar edge tile, 32x8, drawn across a bar's top and bottom edges (its middle on the edge):
# a light 2-px line in rows 3-4, so it covers no more than one row of the bar's text
light, clear = (190, 190, 220, 255), (0, 0, 0, 0)
png('rip_horiz.png', [[light if y in (3, 4) else clear] * 32 for y in range(8)])

# silent sounds: 0.1 s of 8 kHz 8-bit mono PCM (silence is 128)
for name in ('hitcue.wav', 'pocket.wav', 'select.wav', 'cheer.wav'):
    data = b'\x80' * 800
    with open(OUT + name, 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
                + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
                + b'data' + struct.pack('<I', len(data)) + data)

# empty music: format 0, one track, 96 ticks per quarter, only end-of-track
with open(OUT + 'music.mid', 'wb') as f:
    track = b'\x00\xff\x2f\x00'
    f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)
