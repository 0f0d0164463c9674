#!/usr/bin/env python3
"""Checks src/main/resources/menu_XX.bin the way MenuScreen reads them (python3 tools/check_menus.py).

Each file is cut or zero-padded to its size in MenuScreen.languageFileSizes, and every table,
screen, layout, text and list the code uses is read with its little-endian readers. Errors are
rule breaks from notes/menu-file.md (§1.9, §2.2, §3) or the project's issue; they fail the run.
When smallfont.bin / bigfont.bin are present, texts are also measured as MenuScreen measures them,
and whatever would be cut off, clipped or drawn without a glyph is reported as a warning.
"""
import os, struct, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from make_menus import RES, LANGS, SIZES, SHOTS, LANGUAGE_NAMES

KINDS = {7, 9, 10, 12, 13, 15, 16, 18, 20}          # drawMenuItem kinds (the action byte)
ACTIONS = {0, 1, 2, 3, 4, 5, 6, 11, 17, 19} | set(range(21, 35))   # handleInput actions
ACCENTED = bytes(range(192, 221)).decode('latin-1')
ALLOWED = set(b'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 .,:;!?\'-+/$%()'
              + 'ÇÑßçñ¡¿ÀÁÂÃÄÈÉÊËÌÍÎÏÒÓÔÕÖÙÚÛÜàáâãäèéêëìíîïòóôõöùúûü'.encode('latin-1'))


class Menu:
    """One language file as MenuScreen.menuData holds it."""

    def __init__(self, lang, size):
        self.raw = open(os.path.join(RES, 'menu_%s.bin' % lang), 'rb').read()
        self.d = (self.raw + bytes(size))[:size]       # readResourceBytes: cut or zero-padded

    def int(self, o):
        if not 0 <= o <= len(self.d) - 4:
            raise IndexError('read at %d' % o)
        return struct.unpack_from('<i', self.d, o)[0]

    def table(self, key):                              # findEntry
        for i in range(self.int(0)):
            if self.int(4 + 8 * i) == key:
                return self.int(8 + 8 * i)
        raise KeyError('no key %d' % key)

    def item(self, index, at):                         # getEntryItem / getSubItem
        if not 0 <= index < self.int(at):
            raise IndexError('index %d of %d' % (index, self.int(at)))
        return self.int(at + 4 + 4 * index)

    def text_at(self, o):                              # u16 length, then the bytes
        n = self.d[o] | self.d[o + 1] << 8
        if o + 2 + n > len(self.d):
            raise IndexError('text at %d runs past the end' % o)
        return self.d[o + 2:o + 2 + n]

    def text(self, i): return self.text_at(self.item(i, self.table(0)))
    def ntexts(self): return self.int(self.table(0))
    def list_at(self, n): return self.item(n, self.table(1))
    def nitems(self, n): return self.int(self.list_at(n))
    def sub_at(self, n, i): return self.item(i, self.list_at(n))
    def sub(self, n, i): return self.text_at(self.sub_at(n, i))
    def screen(self, s): return self.item(s, self.table(2))
    def layout(self, l): return self.item(l, self.table(4))

    def panels(self, l):
        """(anchor, font, x, y, w, h) per panel; x, y with a signed high byte as drawScreen reads."""
        at = self.layout(l)
        return [struct.unpack_from('<BBhhHH', self.d, at + 8 + 22 * p + 12) for p in range(self.int(at))]

    def screen_parts(self, s):
        S = self.screen(s)
        d = self.d
        E, I = d[S], d[S + 1]
        rec = lambda o: tuple(d[o:o + 4])
        return (S, E, I, d[S + 2], d[S + 3], list(d[S + 6:S + 10]), rec(S + 10), rec(S + 14),
                [rec(S + 18 + 4 * e) for e in range(E)], [rec(S + 18 + 4 * (E + i)) for i in range(I)])


def s8(b): return b - 256 if b > 127 else b


class Fonts:
    """smallfont.bin (fonts 0, 1) and bigfont.bin (font 2), measured as MenuScreen measures."""

    def __init__(self):
        self.data = []
        for name, size in (('smallfont.bin', 634), ('smallfont.bin', 634), ('bigfont.bin', 586)):
            self.data.append((open(os.path.join(RES, name), 'rb').read() + bytes(size))[:size])
        self.lh = [self.data[f][256 + 6 * self.data[f][65] + 1] + f + 6 for f in range(3)]
        self.spacing = [1, 1, -1]

    def code(self, ch):
        if 224 <= ch <= 252:
            ch -= 32
        if 192 <= ch <= 220 and ch not in (199, 209):
            ch = b'AAAAA\0\0\0EEEEIIII\0\0OOOOO\0\0UUUU'[ch - 192]    # accentMap base letters
        return ch

    def width(self, f, text):
        d, w = self.data[f], 0
        for ch in text:
            ch = self.code(ch)
            g = d[ch]
            adv = d[256 + 6 * g] if g != 255 else (d[256] * 2 // 3 if ch == 32 else d[256])
            w += adv + self.spacing[f]
        return w

    def missing(self, f, text):
        return sorted({chr(c) for c in text if c not in (10, 32) and self.data[f][self.code(c)] == 255})

    def wrap(self, f, text, width):
        """Line byte counts as wrapText computes them."""
        width -= 2
        n, start, brk, pos, lines, cut = len(text), 0, -1, 0, [], False
        while pos < n:
            ch = text[pos]
            if pos == n - 1 or ch in (32, 10):
                if pos == n - 1:
                    cut = cut or self.width(f, text[start:pos + 1]) >= width
                elif self.width(f, text[start:pos]) < width:
                    brk = pos
                else:
                    cut = True
            if ch == 10 or cut:
                if brk == -1:
                    while self.width(f, text[start:pos + 1]) >= width:
                        pos -= 1
                    brk = pos
                lines.append(brk - start + 1)
                start, pos, brk, cut = brk + 1, brk, -1, False
            pos += 1
        if n > start:
            lines.append(n - start)
        return lines


def check_file(lang, size, fonts, errors, warnings):
    m = Menu(lang, size)

    def need(cond, msg):
        if not cond:
            errors.append('%s: %s' % (lang, msg))
        return cond

    def warn(cond, msg):
        if not cond:
            warnings.append('%s: %s' % (lang, msg))
    need(len(m.raw) <= size, 'file is %d bytes, over the %d MenuScreen reads' % (len(m.raw), size))
    n0, nl = m.ntexts(), m.int(m.table(1))
    need(85 <= n0 <= 256, '%d texts' % n0)
    texts = [m.text(i) for i in range(n0)]
    need(nl >= 7, '%d lists' % nl)
    lists = [[m.sub(n, i) for i in range(m.nitems(n))] for n in range(nl)]

    # Storage: everything the code rewrites (screen records, text 38, list 6) must be its own.
    ranges = [(m.item(i, m.table(0)), 2 + len(t), 'text %d' % i) for i, t in enumerate(texts)]
    ranges += [(m.sub_at(n, i), 2 + len(t), 'list %d item %d' % (n, i))
               for n, l in enumerate(lists) for i, t in enumerate(l)]
    nscreens = m.int(m.table(2))
    need(nscreens >= 19, '%d screens' % nscreens)
    for s in range(19):
        S, E, I = m.screen(s), m.d[m.screen(s)], m.d[m.screen(s) + 1]
        ranges.append((S, 18 + 4 * (E + I), 'screen %d' % s))
    own = [r for r in ranges if r[2].startswith(('screen', 'text 38', 'list 6 '))]
    for a in own:
        for b in ranges:
            if a is not b and a[0] < b[0] + b[1] and b[0] < a[0] + a[1]:
                need(False, '%s shares bytes with %s' % (a[2], b[2]))

    # Texts and lists the code reads (notes §3).
    for t in texts + [x for l in lists for x in l]:
        bad = {chr(c) for c in t if c not in ALLOWED and c != 10}
        need(not bad, 'text %r uses %s' % (t.decode('latin-1'), ''.join(sorted(bad))))
    for i in (35, 36, 37):
        need(len(texts[i]) <= 24, 'text %d is %d bytes, more than 24' % (i, len(texts[i])))
    need(len(texts[36]) + 7 <= len(texts[38]) < 256, 'text 38 must hold text 36 + 7 digits')
    for i in list(range(44, 50)) + list(range(71, 85)):
        need(len(texts[i]) > 0, 'text %d is empty' % i)
    for k in range(21):
        d = texts[50 + k]
        need(d and 10 not in d, 'text %d: empty or has a newline' % (50 + k))
        need(str(SHOTS[k]).encode() in d, 'text %d does not give the %d shots' % (50 + k, SHOTS[k]))
    need([len(l) for l in lists[:7]] == [2, 2, 3, 9, 21, len(lists[5]), 3], 'list sizes %s'
         % [len(l) for l in lists])
    need(len(lists[5]) >= 52, 'list 5 has %d items' % len(lists[5]))
    if len(lists[4]) == 21:
        for k in range(21):
            need(str(SHOTS[k]).encode() in lists[4][k], 'stage title %d lacks its shot limit' % k)
    if len(lists[5]) >= 52:
        need(len(lists[5][40]) <= 30 and len(lists[5][51]) >= 1, 'list 5 items 40 / 51 sizes')
    for t in lists[6]:
        need(8 <= len(t) < 256, 'list 6 item of %d bytes' % len(t))
    empty = [i for i, t in enumerate(texts) if not t]
    need(empty, 'no empty text for the kind-15/16 host entries')

    # Screens 0..18 (notes §1.6, §1.9, §2.2).
    for s in range(19):
        S, E, I, lay, ip, counts, left, right, entries, items = m.screen_parts(s)
        where = 'screen %d' % s
        pan = m.panels(lay)
        pc = len(pan)
        L = m.layout(lay)
        need(1 <= pc <= 4, '%s: layout %d has %d panels' % (where, lay, pc))
        need(sum(counts) == E and not any(counts[pc:]), '%s: panel counts %s for %d entries'
             % (where, counts, E))
        need(ip < pc and (I == 0 or counts[ip] == 0), '%s: item panel %d' % (where, ip))
        need(s8(m.d[L + 6]) == -1 or s8(m.d[L + 6]) < pc, '%s: scroll panel' % where)
        for a, f, x, y, w, h in pan:
            need(a in (17, 20, 24) and f <= 2, '%s: panel anchor %d font %d' % (where, a, f))
            need(x >= 0 and y >= 0 and x + w <= 352 and y + h <= 399, '%s: panel %s outside 352x399'
                 % (where, (x, y, w, h)))
        panel_of = [p for p in range(pc) for _ in range(counts[p])]
        for e, (t, typ, param, act) in enumerate(entries):
            need(t < n0 and typ in (0, 1, 2) and act in KINDS | {0}, '%s: entry %s' % (where, (t, typ, param, act)))
            need(typ != 2 or param < 3, '%s: type-2 entry param %d' % (where, param))
            need(act not in (15, 16, 18) or (typ == 0 and t < n0 and not texts[t]),
                 '%s: kind %d host entry needs type 0 and an empty text' % (where, act))
            need(act not in (15, 16, 18) or s in range(6, 11), '%s: kind %d off screens 6-10' % (where, act))
            need(act != 7 or s == 4, '%s: kind 7 belongs to screen 4' % where)
            need(act not in (9, 10, 12, 13, 20) or pan[panel_of[e]][0] == 17,
                 '%s: kind %d needs an anchor-17 panel' % (where, act))
            if act == 15:
                need(pan[panel_of[e]][:3] == (20, 0, 0) and pan[panel_of[e]][4] == 352,
                     '%s: kind 15 panel must be anchor 20, font 0, x 0, width 352' % where)
        ones = [e for e, r in enumerate(entries) if r[1] == 1]
        need(len(ones) <= 1, '%s: %d type-1 entries' % (where, len(ones)))
        need(not ones or s not in (6, 7, 8, 9, 10, 18), '%s: type-1 entry not allowed' % where)
        need(I < 150, '%s: %d items' % (where, I))
        for t, typ, param, act in items:
            need(t < n0 and typ in (0, 3, 4, 9, 10) and act in ACTIONS, '%s: item %s' % (where, (t, typ, param, act)))
            need(typ != 3 or 0 <= s8(param) < 19, '%s: item target %d' % (where, param))
            need(typ not in (4, 9) or param < nl, '%s: item list %d' % (where, param))
        need(not (ones or s in range(6, 11)) or all(r[1] not in (4, 9) for r in items[2:]),
             '%s: option items past index 1 on a screen that wraps text' % where)
        for key, (t, typ, param, act) in zip(('left', 'right'), (left, right)):
            need(s8(t) < 0 or t < n0, '%s: %s label %d (must be <= 127)' % (where, key, t))
            if s8(typ) >= 0:
                need(typ in (0, 3, 8) and act in ACTIONS, '%s: %s key %s' % (where, key, (t, typ, param, act)))
                need(typ != 3 or 0 <= s8(param) < 19, '%s: %s key target %d' % (where, key, param))
                need(typ != 8 or I > 0, '%s: type-8 key without items' % where)
        kinds = {r[3] for r in entries}
        typ3 = lambda r, p: r[1] == 3 and r[2] == p
        if s == 0:
            need([r[3] for r in items] == [1, 2, 3, 4, 5] and all(r[1] == 0 or typ3(r, 2) for r in items),
                 'screen 0: items must carry actions 1..5')
            need([texts[r[0]].decode('latin-1') for r in items] == LANGUAGE_NAMES, 'screen 0: language names')
            need(left[1] == 8 and s8(right[1]) < 0, 'screen 0: keys')
        elif s == 2:
            need([(r[1], r[2] if r[1] == 3 else r[3]) for r in items] ==
                 [(3, 4), (3, 13), (3, 14), (0, 6), (3, 16), (3, 18), (0, 27)], 'screen 2: items')
            need(left[1] == 8, 'screen 2: left key')
        elif s in (1, 3, 15):
            need(E >= 1 and typ3(right, 2), '%s: a title and Back to 2' % where)
        elif s == 4:
            need(I == 1 and items[0][1] in (4, 9) and items[0][2] == 2 and items[0][3] == 0 and len(lists[2]) == 3,
                 'screen 4: item 0 must choose from list 2')
            k7 = [e for e, r in enumerate(entries) if r[3] == 7]
            need(len(k7) == 1 and entries[k7[0]][1] == 2 and (k7[0] + 1 == len(panel_of) or
                 panel_of[k7[0] + 1] != panel_of[k7[0]]), 'screen 4: one type-2 kind-7 entry, last in its panel')
            need(typ3(left, 5) and typ3(right, 2), 'screen 4: keys')
        elif s == 5:
            need(I == 0 and any(r[3] == 9 and r[1] == 2 for r in entries), 'screen 5: kind-9 type-2 entry, no items')
            need(typ3(left, 6) and typ3(right, 4), 'screen 5: keys must be type 3 -> 6 and type 3 -> 4')
        elif s in range(6, 11):
            need(15 in kinds and kinds & {16, 18}, '%s: kinds 15 and 16/18' % where)
            if s == 6:
                need({10, 13} <= kinds and left[3] == 11 and left[1] in (0, 3), 'screen 6: kinds 10, 13, play key')
                need(typ3(right, 5), 'screen 6: right key')
            if s == 7:
                need(typ3(left, 8), 'screen 7: left key type 3 -> 8')
            if s == 8:
                need(I >= 1 and items[0][1] in (4, 9) and items[0][2:] == (6, 17), 'screen 8: stake item')
                need(left[1] == 3 and left[3] == 11, 'screen 8: left key type 3, action 11')
            if s in (9, 10):
                need(typ3(left, 5) or typ3(right, 5), '%s: key to 5' % where)
        elif s == 11:
            need(20 in kinds and left[1:] == (3, 5, 19), 'screen 11: kind 20, left key type 3 -> 5 action 19')
        elif s == 12:
            need(any(r[1] == 3 and r[2] in (2, 4, 5) for r in (left, right)), 'screen 12: key')
        elif s in (13, 14):
            a = 21 if s == 13 else 24
            need([(r[1], r[3]) for r in items] == [(0, a), (0, a + 1), (0, a + 2)], '%s: items' % where)
            need(left[1] == 8 and typ3(right, 2), '%s: keys' % where)
        elif s == 16:
            need([(r[1], r[2], r[3]) for r in items] == [(3, 17, 28 + i) for i in range(6)], 'screen 16: help items')
            need(left[1] == 8 and typ3(right, 2), 'screen 16: keys')
        elif s == 17:
            need(I == 0 and E >= 2 and entries[1][:2] == (44, 1) and m.d[S + 22] == 44 and
                 entries[0][1] != 1, 'screen 17: entry 1 must be text 44, type 1')
            need(typ3(right, 16), 'screen 17: right key')
        elif s == 18:
            need(len(items) == 4 and [r[1] for r in items] == [4, 4, 4, 3] and items[0][3] == 34
                 and items[3][2] == 0 and all(len(lists[r[2]]) == 2 for r in items[:3]),
                 'screen 18: sound, aim line, hint, language')
            need(left[1] == 8 and typ3(right, 2), 'screen 18: keys')

        if not fonts:
            continue
        # What the screen would draw, measured with the real fonts.
        y_of = {}
        it = iter(entries)
        for p, (a, f, x, y, w, h) in enumerate(pan):
            lh, yy = fonts.lh[f], y + 1
            for e in range(counts[p]):
                t, typ, param, act = next(it)
                warn(yy + lh <= y + h, '%s: entry %d does not fit its panel' % (where, e))
                y_of[act] = yy
                shown = {10: lists[4], 13: lists[2] + [texts[36] + b'250'], 12: [texts[35] + b'9999999'],
                         20: [texts[37] + b'9999999']}.get(act, [texts[t]] if typ == 0 and act == 0 else [])
                for x_ in shown:
                    warn(fonts.width(f, x_) <= w - 2, '%s: %r too wide' % (where, x_.decode('latin-1')))
                    warn(not fonts.missing(f, x_), '%s: font %d lacks %s' % (where, f, fonts.missing(f, x_)))
                if typ == 1:
                    pages = [texts[t]] if s != 17 else texts[44:50]
                    for i, x_ in enumerate(pages):
                        lines = len(fonts.wrap(f, x_, w))
                        warn(lines <= h // (lh + 1) or (s == 17 and i not in (0, 2)),
                             '%s: text of %d lines, panel shows %d' % (where, lines, h // (lh + 1)))
                        warn(not fonts.missing(f, x_), '%s: font %d lacks %s' % (where, f, fonts.missing(f, x_)))
                if act == 16:
                    msgs = {6: range(73, 76), 7: range(76, 85), 9: [71], 10: [72]}.get(s, [])
                    msgs = [texts[i] for i in msgs] or [texts[36] + b'9999999']
                    popups = open(os.path.join(RES, 'popups.bin'), 'rb').read()
                    rtw = max([popups[0]] + [fonts.width(0, n) for n in lists[3]])
                    for x_ in msgs:
                        n = len(fonts.wrap(0, x_, 352 - rtw - 4))
                        warn(yy - (fonts.lh[0] - 1) + n * (fonts.lh[0] + 1) <= y + h,
                             '%s: message %r is clipped' % (where, x_.decode('latin-1')))
                    warn(y_of[15] + popups[1] + fonts.lh[0] <= y + h, '%s: face and name clipped' % where)
                if typ != 1 and typ != 2:
                    yy += lh + 1
            if p == ip and I:
                total = 0
                for t, typ, param, act in items:
                    tall = (2 if typ == 4 else 1) * lh + 24
                    need(tall < h, '%s: an item is taller than its panel' % where)
                    total += tall
                    warn(fonts.width(f, texts[t]) <= w - 2,
                         '%s: item %r too wide' % (where, texts[t].decode('latin-1')))
                    for x_ in [texts[t]] + (lists[param] if typ in (4, 9) else []):
                        warn(not fonts.missing(f, x_), '%s: font %d lacks %s' % (where, f, fonts.missing(f, x_)))
                    for o in (lists[param] if typ in (4, 9) else []):
                        warn(fonts.width(f, o) + 8 + 8 <= w, '%s: option %r too wide' % (where, o.decode('latin-1')))
                warn(total <= h + 1, '%s: items scroll (%d px in %d)' % (where, total, h))
        keys = [texts[r[0]] for r in (left, right) if s8(r[0]) >= 0]
        warn(sum(fonts.width(0, k) for k in keys) + 24 <= 352, '%s: soft-key labels overlap' % where)

    if fonts:
        # In-game texts: banners (font 1), dialog titles (font 2), list rows, soft keys (font 0).
        g = lists[5]
        uses = [(1, g[i], 348) for i in (0, 1, 2, 3, 4, 5, 6, 7, 21, 22, 41, 42, 43, 48, 49)]
        uses += [(2, g[i], 348) for i in (8, 11, 12, 16, 17, 20, 25, 27, 47)]
        uses += [(1, g[i], 344 - fonts.lh[1] - 2) for i in (9, 10, 13, 14, 15, 18, 19, 23, 24) + tuple(range(26, 40))]
        uses += [(0, g[i], 170) for i in (18, 19, 44, 45, 46, 50)]
        uses += [(1, g[40] + b'99', 348), (1, g[51][:1] + b'1:999', 170)]
        uses += [(2, t, 348) for t in lists[4]]
        for f, t, w in uses:
            warn(fonts.width(f, t) <= w, 'in game: %r is %d px wide in font %d (max %d)'
                 % (t.decode('latin-1'), fonts.width(f, t), f, w))
            warn(not fonts.missing(f, t),
                 'in game: font %d lacks %s for %r' % (f, fonts.missing(f, t), t.decode('latin-1')))
        for k in range(21):     # the stage dialog: title, wrapped description, best line
            lines = len(fonts.wrap(1, texts[50 + k], 336))
            warn(4 + (fonts.lh[1] + 1) * (lines + 1) + fonts.lh[2] + 2 <= 416 - fonts.lh[0],
                 'stage %d: description does not fit its dialog' % k)
            warn(not fonts.missing(1, texts[50 + k]),
                 'stage %d: font 1 lacks %s' % (k, fonts.missing(1, texts[50 + k])))
    return m


def main():
    errors, warnings = [], []
    fonts = Fonts() if all(os.path.exists(os.path.join(RES, n)) for n in ('smallfont.bin', 'bigfont.bin')) else None
    menus = []
    for lang, size in zip(LANGS, SIZES):
        try:
            menus.append(check_file(lang, size, fonts, errors, warnings))
        except (IndexError, KeyError) as e:
            errors.append('%s: cannot be read: %s' % (lang, e))
    if len(menus) == len(LANGS):
        # Same structure: table sizes, list sizes, screen records and layouts byte for byte.
        def shape(m):
            recs = [bytes(m.d[m.screen(s):m.screen(s) + 18 + 4 * (m.d[m.screen(s)] + m.d[m.screen(s) + 1])])
                    for s in range(m.int(m.table(2)))]
            lays = [bytes(m.d[m.layout(l):m.layout(l) + 8 + 22 * m.int(m.layout(l))]) for l in range(m.int(m.table(4)))]
            return (m.ntexts(), [m.nitems(n) for n in range(m.int(m.table(1)))], recs, lays)
        for lang, m in zip(LANGS[1:], menus[1:]):
            if shape(m) != shape(menus[0]):
                errors.append('%s: structure differs from en' % lang)
    for lang, size, m in zip(LANGS, SIZES, menus):
        print('menu_%s.bin: %d of %d bytes' % (lang, len(m.raw), size))
    if not fonts:
        print('fonts missing: widths not measured')
    for w in warnings:
        print('warning:', w)
    for e in errors:
        print('ERROR:', e)
    print('%d errors, %d warnings' % (len(errors), len(warnings)))
    return 1 if errors else 0


if __name__ == '__main__':
    sys.exit(main())
