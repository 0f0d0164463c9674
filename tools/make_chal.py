#!/usr/bin/env python3
"""Writes chal.bin into src/main/resources: the ball layouts of the 21 challenge stages.

The file is 687 little-endian ints (readResourceInts("/chal.bin", 2748) reads exactly that many,
and repeats the last value read when the file is short, so the size is kept exact): ints 0..20
hold the int index of each stage's block, then come the blocks, then zeros. A block is the ball
count followed by one (x + 100, y + 200, kind) triple per ball, in whole table units; kind 0 is a
red (group 0), 1 a yellow (group 1), 2 the cue ball, 3 the black. resetTable makes ball 0 the
striker, so the cue ball comes first.

Table units: ball centres stay within x -94..94 and y -194..194, +y is the top (rack) end, the
pockets are at x = +-100 and y = -200, 0, +200, balls touch at 12 units. Every challenge plays
London rules without ball in hand: any foul fails the stage. The target group (directionTable)
and the shot limit (levelShotLimits) are in GameCanvas; they are repeated below to check the
layouts. Run from anywhere: python3 tools/make_chal.py
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'chal.bin')
KINDS = {'R': 0, 'Y': 1, 'C': 2, 'B': 3}
REDS, YELLOWS, OPEN, BLACK = 0, 1, -1, 255

# (target, shot limit, idea, balls): balls are "kind x y" items, the cue ball first. The odd
# unit here and there is deliberate: each layout was checked by playing it with the game's own
# computer aim (chooseTarget and the state 10 power), and that play depends on every unit.
STAGES = [
    (REDS, 4, 'two reds hang over the top corner pockets, the black waits by the right side pocket',
     'C -7 -6  R 74 172  R -74 172  B 84 24'),
    (BLACK, 3, 'the black over the top right corner between two reds',
     'C 0 -100  B 70 160  R 40 184  R 88 128'),
    (REDS, 4, 'a red in the mouth of each side pocket, the black on its spot',
     'C 7 -44  R 84 -4  R -84 4  B 0 100'),
    (BLACK, 3, 'the black in the right side pocket mouth, played through a gate of four yellows',
     'C -40 0  B 80 0  Y 20 16  Y 20 -16  Y 50 18  Y 50 -18'),
    (REDS, 5, 'three reds, three pockets: both top corners and the left side',
     'C -43 -5  R 70 166  R -70 166  R -84 16'),
    (BLACK, 3, 'the black behind a row of four yellows, the top left corner left open',
     'C -31 -134  B -50 130  Y -20 100  Y 0 100  Y 20 100  Y 40 100'),
    (REDS, 10, 'a red by every pocket, the black in the middle of the table',
     'C 0 -100  R 74 168  R -74 168  R 74 -168  R -74 -168  R 84 16  R -84 -16  B 0 40'),
    (OPEN, 12, 'open table: a column of three reds, a column of three yellows, the black on top',
     'C 23 -99  R -48 -41  R -49 23  R -51 83  Y 53 -37  Y 51 22  Y 53 82  B -1 149'),
    (REDS, 12, 'seven reds round the cushions, three yellows in the middle, the black on its spot',
     'C -16 -126  R -82 -99  R 86 -99  R -87 98  R 84 103  R -60 177  R 61 182  R -3 -60'
     '  Y -27 21  Y 21 22  Y 3 60  B -3 121'),
    (BLACK, 3, 'a long black into the bottom left corner past scattered balls',
     'C 40 10  B -60 -140  R 60 -100  R -70 60  Y 20 -160'),
    (REDS, 6, 'three reds on the long cushions, the black by the bottom left corner',
     'C -6 -96  R 84 -120  R -84 60  R 84 120  B -60 -160'),
    (REDS, 12, 'six reds in a V over the top pockets, a red and the black at its point',
     'C 17 -125  R -62 147  R -40 122  R -17 89  R 17 87  R 41 117  R 61 153  R -2 27  B -1 63'),
    (BLACK, 5, 'the black behind a wall of reds and yellows: bank it round the end of the wall',
     'C 11 -104  B 20 150  R -60 80  Y -40 80  R -20 80  Y 0 80  R 20 80  Y 40 80'),
    (YELLOWS, 6, 'three yellows and the black among reds',
     'C -35 -141  Y 60 140  Y -60 -140  Y -70 60  R 0 20  R 40 60  B 30 -20'),
    (YELLOWS, 4, 'two yellows by the bottom corners, a red between them',
     'C -29 138  Y 60 -150  Y -60 -150  R 0 -100'),
    (REDS, 5, 'three reds across the middle, two yellows standing guard',
     'C -22 -91  R -40 0  R 0 0  R 40 0  Y -40 60  Y 40 60'),
    (REDS, 10, 'two rows of three reds, the black between them',
     'C 52 -75  R -62 -19  R 2 -23  R 60 -18  R -59 103  R -1 102  R 62 100  B -3 42'),
    (REDS, 8, 'five reds in a cross, the black above it',
     'C 13 -115  R 1 1  R -3 30  R -1 -33  R 33 -3  R -27 -1  B -3 121'),
    (REDS, 10, 'six reds round the table, the black behind a triangle of yellows',
     'C -68 -144  R -73 -99  R 68 -98  R -68 103  R 68 97  R -30 152  R 32 148'
     '  Y 1 -1  Y -42 41  Y 42 43  B 3 82'),
    (YELLOWS, 15, 'the rack opened up: seven yellows, seven reds and the black, spread out',
     'C -25 -105  Y 2 -20  R -18 12  Y 17 12  Y -36 41  B -2 43  R 33 43  R -57 78  Y -18 77'
     '  R 20 78  Y 54 75  Y -74 106  R -39 111  R -1 108  Y 36 108  R 71 108'),
    (YELLOWS, 12, 'six yellows zigzag up the table past two reds, the black at the top',
     'C 55 -165  Y -62 -100  Y 59 -62  Y -60 -19  Y 59 19  Y -60 62  Y 57 98  R 1 -42  R -2 42'
     '  B 1 149'),
]

TARGET = [0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 1]
LIMIT = [4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12]


def parse(text):
    items = text.split()
    return [(int(items[i + 1]), int(items[i + 2]), KINDS[items[i]]) for i in range(0, len(items), 3)]


def check(s, target, limit, balls):
    assert (target, limit) == (TARGET[s], LIMIT[s]), s
    assert 1 <= len(balls) <= 16 and balls[0][2] == 2 and [b[2] for b in balls].count(2) == 1, s
    for i, (x, y, k) in enumerate(balls):
        assert abs(x) <= 94 and abs(y) <= 194, (s, i)
        assert not (abs(x) > 88 and abs(y) > 188) and not (abs(x) > 94 and abs(y) < 9), (s, i)
        for (x2, y2, k2) in balls[:i]:
            assert (x - x2) ** 2 + (y - y2) ** 2 >= 13 * 13, (s, i)
    kinds = [b[2] for b in balls]
    assert kinds.count(3) <= 1, s
    assert (3 in kinds) if target == BLACK else (target in kinds if target >= 0 else len(balls) > 1), s


ints = [0] * 21
for s, (target, limit, idea, text) in enumerate(STAGES):
    balls = parse(text)
    check(s, target, limit, balls)
    ints[s] = len(ints)
    ints.append(len(balls))
    for x, y, k in balls:
        ints += [x + 100, y + 200, k]
assert len(STAGES) == 21 and len(ints) <= 687
ints += [0] * (687 - len(ints))
with open(OUT, 'wb') as f:
    f.write(struct.pack('<687i', *ints))
