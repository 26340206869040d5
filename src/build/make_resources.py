#!/usr/bin/env python3
"""Writes the game's resource files i, l, p, g0..g14, s and b0 into OUTDIR.

Usage: python3 src/build/make_resources.py OUTDIR
Sources (next to this script): tables.txt, strings.txt, sprites.txt, font.txt.
"""
import os
import shlex
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
# Silent standard MIDI file: format 0, one track, a note-on at velocity 0, end of track after 48 ticks.
SILENT_MIDI = bytes.fromhex('4d546864 00000006 0000 0001 0060 4d54726b 00000008 00903c00 30ff2f00')


def lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            if line.strip() and not line.startswith('#'):
                yield line.rstrip('\n')


def read_strings():
    texts = []
    for line in lines('strings.txt'):
        index, text = line.split('\t', 1)
        assert int(index) == len(texts), 'strings.txt: index %s out of order' % index
        texts.append(text.replace('\\n', '\n'))
    return texts


def read_font():
    glyphs = {}
    for line in lines('font.txt'):
        code, *cols = [int(v, 16) for v in line.split()]
        glyphs[chr(code)] = cols
    return glyphs


def values(words):
    out = []
    for w in words:
        n, _, v = w.rpartition('*')
        out += [int(v)] * (int(n) if n else 1)
    return out


def read_tables():
    i = {'byte': [None] * 24, 'short': [None] * 843, 'int': [None] * 74}
    b0 = [None] * 4022
    pos = {}

    def put(target, start, vals):
        arr, kind = (b0, target[3:]) if target.startswith('b0.') else (i[target[2:]], None)
        if kind == 'int':
            vals = list(struct.unpack('%db' % (4 * len(vals)), struct.pack('>%di' % len(vals), *vals)))
        for k, v in enumerate(vals):
            assert arr[start + k] is None, '%s %d given twice' % (target, start + k)
            arr[start + k] = v
        pos[target] = start + len(vals)

    for line in lines('tables.txt'):
        words = shlex.split(line.split(' #')[0])
        target, start, rest = words[0], words[1], words[2:]
        start = pos[target] if start == '+' else int(start)
        if target == 'b0.keys':
            starts = [0]
            for chars in rest:
                starts.append(starts[-1] + len(chars))
            put('b0.byte', start, [ord(c) for c in ''.join(rest)] + starts)
        elif target == 'b0.puzzle':
            cells = [-1 if c == '.' else int(c) for row in rest[:10] for c in row]
            assert len(cells) == 80, line
            put('b0.byte', start, cells + [int(rest[10])])
            pos[target] = pos['b0.byte']
        else:
            put(target, start, values(rest))
    return i, b0


def read_sprites():
    palette, sprites = None, []
    for line in lines('sprites.txt'):
        w = line.split()
        if w[0] == 'palette':
            palette = [int(c, 16) for c in w[1:]]
            continue
        for s in range(int(w[0]), int(w[1]) + 1):
            assert s == len(sprites), 'sprites.txt: sprite %d out of order' % s
            variants = [] if w[6] == '-' else [int(v) for v in w[6].split(',')]
            sprites.append((s - int(w[0]), int(w[2]), int(w[3]), int(w[4]), w[5], variants))
    return palette, sprites


def draw(sprite, font):
    """Pixels (palette indices, row-major) of one placeholder image."""
    n, w, h, colour, style, _ = sprite
    px = [[0] * w for _ in range(h)]
    if style == 'fill':
        px = [[colour] * w for _ in range(h)]
    elif style == 'frame':
        for y in range(h):
            for x in range(w):
                if min(x, y, w - 1 - x, h - 1 - y) < 2:
                    px[y][x] = colour
    elif style == 'font':
        for g, ch in enumerate(sorted(font)):
            for x, col in enumerate(font[ch]):
                for y in range(min(8, h)):
                    if col >> y & 1:
                        px[y][g * 6 + x] = colour
    elif style == 'digit':
        cols = font[str(n)]
        dots = {(x + 1, y + 1) for x, col in enumerate(cols) for y in range(7) if col >> y & 1}
        for x, y in dots:
            for dx in (-1, 0, 1):
                for dy in (-1, 0, 1):
                    if 0 <= x + dx < w and 0 <= y + dy < h:
                        px[y + dy][x + dx] = px[y + dy][x + dx] or 1
        for x, y in dots:
            px[y][x] = colour
    return bytes(v for row in px for v in row)


def main(outdir):
    os.makedirs(outdir, exist_ok=True)
    i, b0 = read_tables()
    texts = read_strings()
    font = read_font()
    palette, sprites = read_sprites()
    assert len(texts) == 214 and len(sprites) == 214

    # l: the strings as writeUTF; i.int[0..7] = byte offset of each string group
    offsets, data = [], b''
    for t in texts:
        offsets.append(len(data))
        u = t.encode('utf-8')
        data += struct.pack('>H', len(u)) + u
    offsets.append(len(data))
    i['int'][0:8] = [offsets[i['short'][362 + g]] for g in range(8)]
    l_file = data

    # the bitmap font's tables in i
    chars = sorted(font)
    i['short'][31:33] = [0, len(chars)]
    i['short'][33:197] = [6 * min(g, len(chars)) for g in range(164)]
    i['short'][197:199] = [0, len(chars)]
    i['short'][199:362] = [ord(c) for c in chars] + [0] * (163 - len(chars))

    # g0: all images; sprite -> image index; image groups 1..14 empty
    g0, index, first = b'', 0, []
    for s, sp in enumerate(sprites):
        if sp[4].startswith('as:'):
            first.append(first[int(sp[4][3:])])
            continue
        first.append(index)
        w, h, variants = sp[1], sp[2], sp[5]
        g0 += struct.pack('>HHB', w, h, 0) + draw(sp, font) + bytes([len(variants)] + variants)
        index += 1 + len(variants)
    assert index < 236, 'too many images'
    i['short'][371:387] = [0] + [index] * 15
    i['short'][387:601] = first

    # s: one silent MIDI per sound
    i['int'][8:30] = [n * len(SILENT_MIDI) for n in range(22)]
    i['int'][52:74] = [len(SILENT_MIDI)] * 22

    for name, arr in list(i.items()) + [('b0', b0)]:
        missing = [k for k, v in enumerate(arr) if v is None]
        assert not missing, '%s: no value for %s' % (name, missing[:10])

    rgb565 = [(c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31) for c in palette]
    files = {
        'i': bytes(v & 255 for v in i['byte']) + struct.pack('>843h', *i['short']) + struct.pack('>74i', *i['int']),
        'l': l_file,
        'p': struct.pack('>BB%dH' % len(rgb565), 1, len(rgb565) + 1, *rgb565),
        'g0': g0,
        's': SILENT_MIDI * 22,
        'b0': bytes(v & 255 for v in b0),
    }
    files.update(('g%d' % g, b'') for g in range(1, 15))
    for name, content in files.items():
        with open(os.path.join(outdir, name), 'wb') as f:
            f.write(content)


if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit(__doc__)
    main(sys.argv[1])
