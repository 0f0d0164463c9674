#!/usr/bin/env python3
"""Writes the ball and shadow sprites into src/main/resources:
solid.png + solidpal.bin, stripe.png + stripepal.bin, balls.bin, shadow.png + shadpals.bin,
shadow.bin.

loadArchiveImage copies palette entry i over the PNG's PLTE data and CRC and decodes the PNG, so
each PNG is indexed colour with PLTE right after IHDR (data at byte 41), then tRNS (index 0
transparent), IDAT, a tEXt chunk that pads the file to the exact length loadAssets reads
(1681, 1775, 274 bytes), and IEND. A palette archive is two LE ints (41, entry size) and the
entries: N RGB colours and the big-endian CRC-32 of "PLTE" + those colours.
  solid.png / stripe.png: 4-bit, 7 colours; one sheet layout for both, 32 discs of diameter
    1..32 px; balls.bin is 32 frames (w, h, srcX, srcY) u8, frame i = diameter i + 1.
    Solid pixels: 0 clear, 1 highlight, 2 body, 3 shade, 4 rim (5, 6 unused).
    Stripe pixels: 0 clear, 1 highlight, 2 white, 3 white shade, 4 band, 5 band shade, 6 rim.
    Palettes: solidpal.bin = balls 0..8 (0 cue ball, 8 black), stripepal.bin = balls 9..15.
  shadow.png: 1-bit, 25 flat ellipses (h = 0.35 w) of width 1..19, 21..31 in one centred column;
    shadow.bin is their 25 frames.
    shadpals.bin: one entry per cloth colour: 0 = the cloth (clear), 1 = a darker cloth.
Run from the repository root: python3 tools/ball_sprites.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
BALLS = [0xffffff, 0xffdd11, 0x33aadd, 0xff0000, 0xff66ff, 0xff7700, 0x00ff33, 0x660022, 0,
         0xffdd11, 0x33aadd, 0xff0000, 0x6600aa, 0xff7700, 0x00aa22, 0x550011]   # paletteTable
CLOTH = [0x00a080, 0x3070a0, 0x9070a0, 0xc00000]                              # ballColorTable


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def filtered(r, prev):
    """The PNG filters 0 (none), 1 (sub), 2 (up) and 4 (paeth) of row r (one byte per step)."""
    def paeth(a, b, c):
        p = a + b - c
        return a if abs(p - a) <= abs(p - b) and abs(p - a) <= abs(p - c) else b if abs(p - b) <= abs(p - c) else c
    left = [0] + list(r[:-1])
    upleft = [0] + list(prev[:-1])
    return {0: r, 1: bytes((a - b) & 255 for a, b in zip(r, left)), 2: bytes((a - b) & 255 for a, b in zip(r, prev)),
            4: bytes((r[i] - paeth(left[i], prev[i], upleft[i])) & 255 for i in range(len(r)))}


def png(name, length, w, h, depth, colours, pixel):
    """Writes an indexed PNG of exactly length bytes; pixel(x, y) gives the palette index."""
    per = 8 // depth
    rows = []
    for y in range(h):
        idx = [pixel(x, y) for x in range(w)] + [0] * (-w % per)
        rows.append(bytes(sum(idx[i + j] << (8 - depth * (j + 1)) for j in range(per))
                          for i in range(0, len(idx), per)))
    best = None
    for filt in (0, 1, 2, 4, 5):   # none, sub, up, paeth for every row, or per row the smallest sum
        raw, prev = b'', bytes(len(rows[0]))
        for r in rows:
            f = filtered(r, prev)
            k = filt if filt < 5 else min(f, key=lambda k: sum(min(v, 256 - v) for v in f[k]))
            raw, prev = raw + bytes([k]) + f[k], r
        for strategy in (zlib.Z_DEFAULT_STRATEGY, zlib.Z_FILTERED):
            c = zlib.compressobj(9, zlib.DEFLATED, 15, 9, strategy)
            data = c.compress(raw) + c.flush()
            if best is None or len(data) < len(best):
                best = data
    head = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in colours)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', best))
    pad = length - len(head) - 12 - 12
    assert pad >= 2, '%s: %d bytes over' % (name, len(head) + 24 + 2 - length)
    body = head + chunk(b'tEXt', b'c\0' + b' ' * (pad - 2)) + chunk(b'IEND', b'')
    assert len(body) == length and body[33:41] == struct.pack('>I', 3 * len(colours)) + b'PLTE'
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(body)
    return len(best)


def archive(name, entries):
    """Writes a palette archive: PLTE data offset 41, entry size, then colours + CRC per entry."""
    data = [b''.join(struct.pack('>I', c)[1:] for c in e) for e in entries]
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('<ii', 41, len(data[0]) + 4)
                + b''.join(d + struct.pack('>I', zlib.crc32(b'PLTE' + d)) for d in data))


def frames(name, rects):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(b''.join(struct.pack('BBBB', *r) for r in rects))


def shade(rgb, f):
    return sum(min(255, int(((rgb >> s) & 255) * f)) << s for s in (16, 8, 0))


def pack(sizes, width):
    """Shelf packing in the given order: returns {size: (x, y)} and the sheet height."""
    at, x, y, row = {}, 0, 0, 0
    for w, h in sizes:
        if x + w > width:
            x, y, row = 0, y + row, 0
        at[(w, h)] = (x, y)
        x, row = x + w, max(row, h)
    return at, y + row


# Balls: discs of diameter d, lit from the top left.
DISCS = [(d, d) for d in range(32, 0, -1)]
BALL_AT, BALL_H = pack(DISCS, 256)
BALL_W = max(x + w for (w, h), (x, y) in BALL_AT.items())


def ball_pixel(stripe):
    def pixel(px, py):
        for (d, _), (x0, y0) in BALL_AT.items():
            if x0 <= px < x0 + d and y0 <= py < y0 + d:
                r = d / 2.0
                x, y = (px - x0 + 0.5 - r) / r, (py - y0 + 0.5 - r) / r
                if x * x + y * y > 1:
                    return 0
                if d >= 10 and x * x + y * y > (1 - 1.0 / r) ** 2:
                    return 6 if stripe else 4
                if d >= 5 and (x + 0.4) ** 2 + (y + 0.4) ** 2 < 0.06:
                    return 1
                dark = x + y > 0.9
                if stripe and abs(y) >= 0.45:
                    return 3 if dark else 2
                return (5 if dark else 4) if stripe else (3 if dark else 2)
        return 0
    return pixel


def solid_colours(c):
    if c == 0xffffff:
        return [0x000000, 0xffffff, 0xf0f0f0, 0xb8b8c0, 0x808088, 0, 0]
    if c == 0:
        return [0x000000, 0xb0b0b0, 0x202020, 0x101010, 0x000000, 0, 0]
    return [0x000000, 0xffffff, c, shade(c, 0.65), shade(c, 0.4), 0, 0]


def stripe_colours(c):
    return [0x000000, 0xffffff, 0xf0f0f0, 0xb8b8c0, c, shade(c, 0.65), 0x606068]


n1 = png('solid.png', 1681, BALL_W, BALL_H, 4, solid_colours(BALLS[0]), ball_pixel(False))
n2 = png('stripe.png', 1775, BALL_W, BALL_H, 4, stripe_colours(BALLS[9]), ball_pixel(True))
archive('solidpal.bin', [solid_colours(c) for c in BALLS[:9]])
archive('stripepal.bin', [stripe_colours(c) for c in BALLS[9:]])
frames('balls.bin', [(d, d) + BALL_AT[(d, d)] for d in range(1, 33)])

# Shadows: 25 flat ellipses of widths 1..19, 21..31, height 0.35 of the width (the ground seen from
# the follow and pocket cameras), centred one under the other. Widths 2..32 in even steps or
# rounder ellipses do not fit in 274 bytes.
ELLIPSES = [(w, max(1, w * 35 // 100)) for w in list(range(1, 20)) + list(range(21, 32, 2))]
SHADOW_W, SHADOW_H = 31, sum(h for w, h in ELLIPSES)
SHADOW_AT = {e: ((SHADOW_W - e[0]) // 2, sum(h for w, h in ELLIPSES[:i])) for i, e in enumerate(ELLIPSES)}


def shadow_pixel(px, py):
    for (w, h), (x0, y0) in SHADOW_AT.items():
        if y0 <= py < y0 + h:
            x, y = (px - x0 + 0.5) / w * 2 - 1, (py - y0 + 0.5) / h * 2 - 1
            return 1 if x * x + y * y <= 1 else 0


n3 = png('shadow.png', 274, SHADOW_W, SHADOW_H, 1, [CLOTH[0], shade(CLOTH[0], 0.55)], shadow_pixel)
archive('shadpals.bin', [[c, shade(c, 0.55)] for c in CLOTH])
frames('shadow.bin', [e + SHADOW_AT[e] for e in ELLIPSES])
print('ball sheet %dx%d, zlib data %d / %d bytes; shadow sheet %dx%d, zlib data %d bytes'
      % (BALL_W, BALL_H, n1, n2, SHADOW_W, SHADOW_H, n3))
