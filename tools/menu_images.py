#!/usr/bin/env python3
"""Writes the placeholder menu images (and popups.bin, mprog.bin) into src/main/resources.

Flat colours and plain shapes only: they stand in for the missing art at the sizes
MenuScreen draws them. Run from the repository root: python3 tools/menu_images.py
"""
import struct, zlib, os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLEAR = (0, 0, 0, 0)


def png(name, w, h, pixel):
    """Writes an 8-bit PNG whose pixel (x, y) is pixel(x, y) -> (r, g, b, a); RGB if all opaque."""
    rows = [[pixel(x, y) for x in range(w)] for y in range(h)]
    opaque = all(p[3] == 255 for row in rows for p in row)
    raw = b''.join(b'\0' + b''.join(bytes(p[:3] if opaque else p) for p in row) for row in rows)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2 if opaque else 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def frames(name, rects):
    """Writes frames of 4 bytes each: width s8, height s8, source x u8, source y u8."""
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(b''.join(struct.pack('bbBB', w, h, sx, sy) for w, h, sx, sy in rects))


def solid(rgb):
    return lambda x, y: rgb + (255,)


def disc(x, y, cx, cy, r):
    return (x + 0.5 - cx) ** 2 + (y + 0.5 - cy) ** 2 <= r * r


def near_segment(x, y, ax, ay, bx, by, width):
    px, py, dx, dy = x + 0.5 - ax, y + 0.5 - ay, bx - ax, by - ay
    t = max(0.0, min(1.0, (px * dx + py * dy) / float(dx * dx + dy * dy)))
    return (px - t * dx) ** 2 + (py - t * dy) ** 2 <= width * width / 4.0


# Menu background: a dark two-tone, top half a little lighter.
png('mbg.png', 352, 416, lambda x, y: (16, 28, 52, 255) if y < 208 else (8, 18, 36, 255))

# Scroll arrows, 11x11: up arrow in rows 0-4 (row 5 left blank), down arrow in rows 6-10.
def arrows(x, y):
    half = y if y < 5 else (10 - y if y > 5 else -1)
    return (255, 255, 255, 255) if abs(x - 5) <= half else CLEAR
png('mys.png', 11, 11, arrows)

# Separators under menu items: riphi for the selected item, riplo for the others. They are drawn
# from the label's baseline, so the line sits 4 rows lower to leave room for descenders.
png('riphi.png', 200, 7, lambda x, y: (230, 220, 150, 255) if y >= 4 else CLEAR)
png('riplo.png', 200, 7, lambda x, y: (70, 80, 100, 255) if y >= 4 else CLEAR)

# Nine opponent faces, 64x64 in a 3x3 sheet: a flat-coloured disc each.
FACES = [(200, 160, 120), (180, 60, 60), (60, 140, 60), (70, 90, 190), (200, 180, 60),
         (150, 70, 170), (60, 170, 170), (210, 120, 40), (140, 140, 140)]
def faces(x, y):
    cx, cy = x // 64, y // 64
    return FACES[cy * 3 + cx] + (255,) if disc(x % 64, y % 64, 32, 32, 28) else CLEAR
png('popups.png', 192, 192, faces)
frames('popups.bin', [(64, 64, 64 * (i % 3), 64 * (i // 3)) for i in range(9)])

# Pyramid cells, S = 39: locked grey, challenge blue, stake green, then a 21x21 white tick.
S, T = 39, 21
CELLS = [(110, 110, 110), (50, 90, 180), (40, 150, 60)]
def progress(x, y):
    if x < 3 * S:
        return CELLS[x // S] + (255,)
    tx = x - 3 * S
    tick = near_segment(tx, y, 3, 11, 8, 17, 4) or near_segment(tx, y, 8, 17, 18, 4, 4)
    return (255, 255, 255, 255) if y < T and tick else CLEAR
png('mprog.png', 3 * S + T, S, progress)
frames('mprog.bin', [(S, S, 0, 0), (S, S, S, 0), (S, S, 2 * S, 0), (T, T, 3 * S, 0), (S, S, 0, 0)])

# Selection frame around the chosen cell: 47x47, a 3-pixel bright outline.
png('mprogsel.png', 47, 47,
    lambda x, y: (255, 230, 60, 255) if min(x, y, 46 - x, 46 - y) < 3 else CLEAR)

# City pictures, 160x100 flat rectangles.
png('lon.png', 160, 100, solid((30, 90, 50)))
png('ny.png', 160, 100, solid((130, 30, 30)))
png('la.png', 160, 100, solid((40, 90, 170)))
