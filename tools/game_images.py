#!/usr/bin/env python3
"""Writes the placeholder in-game images (and spinjump.bin, icons.bin, hud_XX.bin) into
src/main/resources.

Flat colours and plain shapes only, at the sizes GameCanvas draws them. Frame tables are
records of 4 unsigned bytes: width, height, source x, source y.
Run from anywhere: python3 tools/game_images.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLEAR = (0, 0, 0, 0)
WHITE = (255, 255, 255, 255)


def png(name, w, h, pixel):
    """Writes an 8-bit PNG whose pixel (x, y) is pixel(x, y) -> (r, g, b, a); RGB if all opaque."""
    rows = [[pixel(x, y) for x in range(w)] for y in range(h)]
    opaque = all(p[3] == 255 for row in rows for p in row)
    raw = b''.join(b'\0' + b''.join(bytes(p[:3] if opaque else p) for p in row) for row in rows)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2 if opaque else 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def frames(name, rects):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(b''.join(struct.pack('BBBB', *r) for r in rects))


def rgba(rgb):
    return tuple(rgb) + (255,)


def disc(x, y, cx, cy, r):
    return (x + 0.5 - cx) ** 2 + (y + 0.5 - cy) ** 2 <= r * r


def near_segment(x, y, ax, ay, bx, by, width):
    px, py, dx, dy = x + 0.5 - ax, y + 0.5 - ay, bx - ax, by - ay
    t = max(0.0, min(1.0, (px * dx + py * dy) / float(dx * dx + dy * dy)))
    return (px - t * dx) ** 2 + (py - t * dy) ** 2 <= width * width / 4.0


def in_triangle(x, y, a, b, c):
    px, py = x + 0.5, y + 0.5
    s = [(q[0] - p[0]) * (py - p[1]) - (q[1] - p[1]) * (px - p[0]) for p, q in ((a, b), (b, c), (c, a))]
    return all(v >= 0 for v in s) or all(v <= 0 for v in s)


# Backdrop tiles, 64x320, drawn side by side with their bottom on the horizon row. The two
# edge columns are the same in all four (wall colour above a skirting band), so any order tiles
# without a seam; the marks sit inside a 4-px margin.
WALL, DARK, SKIRT = (150, 140, 122, 255), (104, 96, 84, 255), (92, 80, 66, 255)


def wall(mark):
    return lambda x, y: SKIRT if y >= 304 else (DARK if mark(x, y) else WALL)
png('wall_side.png', 64, 320, wall(lambda x, y: False))
png('wall_corner.png', 64, 320, wall(lambda x, y: 28 <= x < 36))
png('wall_brick.png', 64, 320, wall(lambda x, y: 4 <= x < 60 and y >= 40 and y % 24 == 0))
png('wall_window.png', 64, 320, wall(lambda x, y: 12 <= x < 52 and 130 <= y < 240))

# Cue, 6x128, drawn below the cue-ball picture and pulled down with power: the tip is at the top.
png('cue.png', 6, 128, lambda x, y: (70, 90, 150, 255) if y < 5 else (222, 186, 130, 255))

# Cue-ball picture, 32x32; the code draws the aim dot at its centre.
png('cueball.png', 32, 32, lambda x, y: WHITE if disc(x, y, 16, 16, 16) else CLEAR)

# Edge tile of the black side panel, 32 px tall; only its right 4 columns show.
png('rip.png', 8, 32, lambda x, y: (96, 96, 96, 255))

# Soft-key icons, 24x16, white on transparent: gs a cue and ball, gm three bars, cam a camera.
png('gs.png', 24, 16, lambda x, y: WHITE if near_segment(x, y, 1, 13, 14, 5, 2) or disc(x, y, 18, 4, 3.5) else CLEAR)
png('gm.png', 24, 16, lambda x, y: WHITE if 3 <= x < 21 and y in (3, 4, 7, 8, 11, 12) else CLEAR)
png('cam.png', 24, 16, lambda x, y: WHITE if ((2 <= x < 17 and 4 <= y < 14 and not disc(x, y, 9.5, 9, 3))
                                              or in_triangle(x, y, (17, 9), (22, 5), (22, 13))) else CLEAR)

# Spin and jump marks, three 24x24 frames in a row: curve right, curve left, jump (up arrow).
def curve_right(x, y):
    pts = [(4 + 12 * (t / 10.0) ** 2, 21 - 14 * t / 10.0) for t in range(11)]
    return (any(near_segment(x, y, a[0], a[1], b[0], b[1], 3) for a, b in zip(pts, pts[1:]))
            or in_triangle(x, y, (21, 2), (11, 4), (18, 12)))


def spinjump(x, y):
    f, x = divmod(x, 24)
    if f == 0:
        on = curve_right(x, y)
    elif f == 1:
        on = curve_right(23 - x, y)
    else:
        on = near_segment(x, y, 12, 22, 12, 9, 4) or in_triangle(x, y, (12, 1), (4, 11), (20, 11))
    return WHITE if on else CLEAR
png('spinjump.png', 72, 24, spinjump)
# Bytes: w, h (shared), right srcX, srcY, (unused 2), left srcX, srcY, (unused 2), jump srcX, srcY.
with open(os.path.join(OUT, 'spinjump.bin'), 'wb') as f:
    f.write(bytes([24, 24, 0, 0, 0, 0, 24, 0, 0, 0, 48, 0]))

# Group icons, three 16x16 frames in a row sharing icons.bin. icons.png: red, yellow, "2 visits"
# (two small discs); icons2.png: a striped ball, a solid ball, blank.
RED, YELLOW = (210, 30, 30, 255), (245, 205, 20, 255)


def icons(first, second, third):
    return lambda x, y: (first, second, third)[x // 16](x % 16, y)
ball = lambda colour: lambda x, y: colour if disc(x, y, 8, 8, 7.5) else CLEAR
stripe = lambda colour: lambda x, y: (colour if abs(y + 0.5 - 8) < 3.5 else WHITE) if disc(x, y, 8, 8, 7.5) else CLEAR
two = lambda x, y: WHITE if disc(x, y, 4, 8, 3) or disc(x, y, 12, 8, 3) else CLEAR
png('icons.png', 48, 16, icons(ball(RED), ball(YELLOW), two))
png('icons2.png', 48, 16, icons(stripe(RED), ball(RED), lambda x, y: CLEAR))
frames('icons.bin', [(16, 16, 0, 0), (16, 16, 16, 0), (16, 16, 32, 0)])

# 9-ball strip: 9 cells of 18x18, cell k-1 = ball k.
NINE = [(245, 205, 20), (20, 60, 200), (210, 30, 30), (110, 40, 150), (245, 120, 20),
        (20, 130, 60), (130, 30, 40), (20, 20, 20), None]


def nine(x, y):
    k, x = divmod(x, 18)
    if not disc(x, y, 9, 9, 8.5):
        return CLEAR
    if NINE[k] is None:
        return YELLOW if abs(y + 0.5 - 9) < 4 else WHITE
    return rgba(NINE[k])
png('9balls.png', 162, 18, nine)

# HUD sheet per language (identical placeholders): panel 0 (110x20, blue) at (0, 0), panel 1
# (110x20, red) at (0, 20), turn marker (10x6, white triangle pointing up) at (0, 40).
# Spin and power labels: plain 10x50 vertical bars, blue for spin, orange for power.
def hud(x, y):
    if y < 20:
        return (30, 50, 110, 255)
    if y < 40:
        return (110, 30, 30, 255)
    return WHITE if x < 10 and in_triangle(x, y - 40, (5, 0), (0, 6), (10, 6)) else CLEAR
for lang in ('en', 'fr', 'de', 'it', 'es'):
    png('hud_%s.png' % lang, 110, 46, hud)
    frames('hud_%s.bin' % lang, [(110, 20, 0, 0), (110, 20, 0, 20), (10, 6, 0, 40)])
    png('spin_%s.png' % lang, 10, 50, lambda x, y: (80, 160, 230, 255))
    png('power_%s.png' % lang, 10, 50, lambda x, y: (235, 120, 40, 255))
