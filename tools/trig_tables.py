#!/usr/bin/env python3
"""Writes sintab.bin and atan.bin into src/main/resources.

sintab.bin: 128 unsigned LE u16, round(65536*sin(2*pi*k/512)) for k = 0..127; buildSinTable
mirrors them into a full 512-step turn (the peak 65536 is synthesized).
atan.bin: 32 LE shorts read by loadAssets stage 6 / decodeCurve / atan2Angle:
  [0..15]  8 (start, step) pairs, one per octant block (index bits 512 x<0, 256 y<0, 128 |y|<|x|)
  [16..23] one 128-bit increment mask, MSB first, shared by all blocks
  [24..31] the |x| == |y| angles, only the even slots are read.
The block entry k is start + step * A(k) with A(k) = round(atan((k + 0.5)/128) * 256/pi), the
first-octant angle in 512ths of a turn. Run from the repository root: python3 tools/trig_tables.py
"""
import math, os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

sines = [int(math.floor(65536 * math.sin(2 * math.pi * k / 512) + 0.5)) for k in range(128)]
with open(os.path.join(OUT, 'sintab.bin'), 'wb') as f:
    f.write(struct.pack('<128H', *sines))

a = [int(math.floor(math.atan((k + 0.5) / 128) * 256 / math.pi + 0.5)) for k in range(129)]
bits = [1 if a[k + 1] > a[k] else 0 for k in range(127)] + [0]
mask = [sum(bits[16 * w + j] << (15 - j) for j in range(16)) for w in range(8)]
pairs = [0, 1, 128, -1, 256, -1, 128, 1, 0, -1, 384, 1, 256, 1, 384, -1]
diagonals = [64, 64, 192, 192, 448, 448, 320, 320]
with open(os.path.join(OUT, 'atan.bin'), 'wb') as f:
    f.write(struct.pack('<16h', *pairs) + struct.pack('<8H', *mask) + struct.pack('<8h', *diagonals))
