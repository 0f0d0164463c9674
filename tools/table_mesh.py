#!/usr/bin/env python3
"""Writes the table mesh pooltable.bin and its face colours tc0.bin .. tc3.bin into
src/main/resources.

pooltable.bin is 1056 little-endian ints (4224 bytes, the size loadAssets reads):
  [0..3] offsets: counts C = 4, vertices Vo = 6, faces Fo, colours Co
  [C], [C+1] vertex count V, face count F
  [Vo + 3i ..] vertex i: x, y, h in whole world units (the ball's 16.16 >> 16)
  [Fo ..] faces: tag 1 and four references (vertex index * 3); face 0 is always read as a quad
  [Co + f] colour of face f (0xRRGGBB), overwritten by tc<colorIndex>.bin at load
tc<k>.bin is 120 ints (480 bytes): the F face colours for cloth ballColorTable[k], zero after.

World (from the physics): ball radius 6, ball centres held to |x| <= 94 and |y| <= 194, so the
cushion noses are at x = +-100 and y = +-200. Pockets at (+-100, +-200) and (+-100, 0): a corner
pocket takes centres with |x| > 88 and |y| > 188, a side pocket |x| > 94 and |y| < 9. So the short
cushions end at x = +-82, the long ones at y = +-182 and +-15. Cushion and rail tops are at h = 8,
cushions 100..108 (200..208), rails 108..124 (208..224), aprons down to h = -24.

drawMesh has no depth sort: faces are drawn in file order and culled by winding (counter-clockwise
seen from the visible side). The order cloth, pocket floors (h 0), pocket cups (jaws and walls,
vertical), cushion noses (vertical), cushion tops, rails, rail holes and diamonds (h 8), aprons
(vertical, outside) is a valid painter's order for any eye above h = 8. Every face is a planar
convex quad, since the fills hang on edge chains that are not monotone in y.
Run from the repository root: python3 tools/table_mesh.py
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLOTH = [0x00a080, 0x3070a0, 0x9070a0, 0xc00000]       # GameCanvas.ballColorTable
RAIL, APRON, DIAMOND = 0x7a4a22, 0x4a2a12, 0xe8dcb0

verts, index, faces = [], {}, []   # faces: (vertex indices, colour kind)


def vertex(p):
    if p not in index:
        index[p] = len(verts)
        verts.append(p)
    return index[p]


def cross(a, b, c):
    u = [b[i] - a[i] for i in range(3)]
    v = [c[i] - b[i] for i in range(3)]
    return (u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0])


def quad(pts, normal, kind):
    """Adds a quad, its corners turned counter-clockwise seen from the side normal points to."""
    a = pts[0]
    n = cross(pts[0], pts[1], pts[2])
    if sum(n[i] * normal[i] for i in range(3)) < 0:
        pts = pts[::-1]
    d = pts[3][0] * n[0] + pts[3][1] * n[1] + pts[3][2] * n[2] - (a[0] * n[0] + a[1] * n[1] + a[2] * n[2])
    assert d == 0, 'quad not planar'
    turns = [sum(cross(pts[i], pts[(i + 1) % 4], pts[(i + 2) % 4])[j] * n[j] for j in range(3)) for i in range(4)]
    assert all(t > 0 for t in turns) or all(t < 0 for t in turns), 'quad not convex'
    faces.append(([vertex(p) for p in pts], kind))


def flat(pts2, h, kind, sx=1, sy=1):
    quad([(sx * x, sy * y, h) for x, y in pts2], (0, 0, 1), kind)


def wall(x1, y1, x2, y2, top, bottom, normal, kind):
    quad([(x1, y1, bottom), (x2, y2, bottom), (x2, y2, top), (x1, y1, top)], normal, kind)


SIGNS = [(1, 1), (-1, 1), (1, -1), (-1, -1)]
# 0: cloth (the first face is always read as a quad)
flat([(-100, -200), (100, -200), (100, 200), (-100, 200)], 0, 'cloth')
# 1-6: pocket floors (h 0), the bases of the pocket cups
for sx, sy in SIGNS:
    flat([(100, 182), (122, 204), (104, 222), (82, 200)], 0, 'floor', sx, sy)
for sx in (1, -1):
    flat([(100, -15), (117, -15), (117, 15), (100, 15)], 0, 'floor', sx)
# 7-36: pocket cups, vertical, facing into the pockets: first the cushion ends (jaws), then the
# walls under the rail holes, so that no ray into a pocket passes under a rail
for sx, sy in SIGNS:
    wall(sx * 100, sy * 182, sx * 108, sy * 190, 8, 0, (-sx, sy, 0), 'jaw')
    wall(sx * 82, sy * 200, sx * 90, sy * 208, 8, 0, (sx, -sy, 0), 'jaw')
for sx, sy in SIGNS:
    wall(sx * 100, sy * 15, sx * 108, sy * 12, 8, 0, (-3 * sx, -8 * sy, 0), 'jaw')
for sx, sy in SIGNS:
    wall(sx * 108, sy * 190, sx * 122, sy * 204, 8, 0, (-sx, sy, 0), 'wall')
    wall(sx * 90, sy * 208, sx * 104, sy * 222, 8, 0, (sx, -sy, 0), 'wall')
    wall(sx * 122, sy * 204, sx * 104, sy * 222, 8, 0, (-sx, -sy, 0), 'wall')
for sx, sy in SIGNS:
    wall(sx * 108, sy * 12, sx * 117, sy * 8, 8, 0, (-4 * sx, -9 * sy, 0), 'wall')
for sx in (1, -1):
    wall(sx * 117, 8, sx * 117, -8, 8, 0, (-sx, 0, 0), 'wall')
# 37-42: cushion noses, vertical, facing the cloth (after the cups: a nose can hide a cup wall)
for sx in (1, -1):
    for sy in (1, -1):
        wall(sx * 100, sy * 15, sx * 100, sy * 182, 8, 0, (-sx, 0, 0), 'nose')
for sy in (1, -1):
    wall(-82, sy * 200, 82, sy * 200, 8, 0, (0, -sy, 0), 'nose')
# 43-48: cushion tops
for sx, sy in SIGNS:
    flat([(100, 15), (108, 12), (108, 190), (100, 182)], 8, 'top', sx, sy)
for sy in (1, -1):
    flat([(-82, 200), (82, 200), (90, 208), (-90, 208)], 8, 'top', 1, sy)
# 49-52: rail tops (the long rails run the full length)
for sx in (1, -1):
    flat([(108, -224), (124, -224), (124, 224), (108, 224)], 8, 'rail', sx)
for sy in (1, -1):
    flat([(-108, 208), (108, 208), (108, 224), (-108, 224)], 8, 'rail', 1, sy)
# 53-58: pocket holes over the rails, the tops of the cups (one quad each, so no seam shows)
for sx, sy in SIGNS:
    flat([(108, 190), (122, 204), (104, 222), (90, 208)], 8, 'hole', sx, sy)
for sx in (1, -1):
    flat([(108, -12), (117, -8), (117, 8), (108, 12)], 8, 'hole', sx)
# 59-76: diamonds on the rails, at quarters between the pockets
for sx in (1, -1):
    for y in (-150, -100, -50, 50, 100, 150):
        flat([(116, y - 3), (119, y), (116, y + 3), (113, y)], 8, 'diamond', sx)
for sy in (1, -1):
    for x in (-50, 0, 50):
        flat([(x - 3, 216), (x, 213), (x + 3, 216), (x, 219)], 8, 'diamond', 1, sy)
# 77-80: aprons, the outer sides of the rails down to h = -24
for sx in (1, -1):
    wall(sx * 124, -224, sx * 124, 224, 8, -24, (sx, 0, 0), 'apron')
for sy in (1, -1):
    wall(-124, sy * 224, 124, sy * 224, 8, -24, (0, sy, 0), 'apron')


def shade(rgb, f):
    return sum(min(255, int(((rgb >> s) & 255) * f)) << s for s in (16, 8, 0))


def colours(cloth):
    kinds = {'cloth': cloth, 'top': shade(cloth, 0.8), 'nose': shade(cloth, 0.6), 'jaw': shade(cloth, 0.45),
             'floor': 0x000000, 'wall': 0x010101, 'hole': 0x020202, 'rail': RAIL, 'diamond': DIAMOND, 'apron': APRON}
    return [kinds[k] for _, k in faces]


V, F = len(verts), len(faces)
assert F <= 120 and all(len(r) == 4 for r, _ in faces)
# Each colour value must fill one run of faces: fillTriangle and fillQuad (used for faces cut by
# the near plane) call setColor without updating lastColor, so a colour that came back after
# another one could be skipped by the cached fills and drawn in the wrong colour.
for cloth in CLOTH:
    c = colours(cloth)
    runs = [c[i] for i in range(F) if i == 0 or c[i] != c[i - 1]]
    assert len(runs) == len(set(runs)), 'a colour appears in two runs of faces'
face_ints = [w for refs, _ in faces for w in [1] + [3 * r for r in refs]]
fo = 6 + 3 * V
co = fo + len(face_ints)
mesh = [4, 6, fo, co, V, F] + [c for p in verts for c in p] + face_ints + colours(CLOTH[0])
assert len(mesh) <= 1056
with open(os.path.join(OUT, 'pooltable.bin'), 'wb') as f:
    f.write(struct.pack('<1056i', *(mesh + [0] * (1056 - len(mesh)))))
for k, cloth in enumerate(CLOTH):
    c = colours(cloth)
    with open(os.path.join(OUT, 'tc%d.bin' % k), 'wb') as f:
        f.write(struct.pack('<120i', *(c + [0] * (120 - F))))
print('vertices %d, faces %d, header %s, mesh ints %d' % (V, F, mesh[:6], len(mesh)))
