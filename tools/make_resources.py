#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources/r (run from anywhere; the output is committed).

Every resource id the game reads is id = (bank << 16) | index, stored as the jar entry /r/<bank>/<index>
(Strings.loadResource). All data here is neutral placeholder data: strings are "[n]" (a formatted string gets
the "{0}" its caller fills in), art is blank, music is a minimal MIDI file, tables hold only the entries the code
looks up. The menu scene (65536) is the data that takes a player from the first screen to every other; its
layout is described at '# menu scene' below and printed by `make_resources.py --spec`.
"""
import os
import random
import re
import shutil
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'r')
JAVA = os.path.join(ROOT, 'src', 'main', 'java')


def rid(bank, index):
    return (bank << 16) | index


def write(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def write_id(res_id, data):
    write('%d/%d' % (res_id >> 16, res_id & 0xFFFF), data)


def u8(v):
    return struct.pack('>B', v & 0xFF)


def s8(v):
    return struct.pack('>b', v)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


# ---------------------------------------------------------------- strings and languages

CODE_STRINGS = 437          # ids 0..436 are the ones the code names (TrialScreen reads 436); the scene's and the
                            # command table's own labels follow from 437 (see label())
# Strings that Strings.formatString fills with one argument {0}: 68 (SudokuGame hint count), 169/170/171/177
# (CardGame messageIds[0], [1], [2], [7]), 323 (time-limit level titles, SudokuGame timer), 431 (TrialScreen).
FORMATTED = {68, 169, 170, 171, 177, 323, 431}
_label = [CODE_STRINGS]


def label():
    n = _label[0]
    _label[0] += 1
    return n


# Languages: code -> placeholder label; each has its own strings file. Two languages make the language
# screens (first-launch choice, options row 2) reachable.
LANGUAGES = [('en', '[en]', '[%d]'), ('xx', '[xx]', '<%d>')]


def strings(pattern):
    lines = []
    for n in range(_label[0]):
        s = pattern % n
        if n in FORMATTED:
            s += ' {0}'
        lines.append(s)
    return ('\n'.join(lines) + '\n').encode('utf-8')


# ---------------------------------------------------------------- art

PARTS = 16   # parts per sheet: code picks parts by index (AnimationPlayer.setFrameIndex: card tiles 0..13,
             # counters 0..12, Sudoku digits 0..8, clock 0..7, hands 3, arrows 1); parts 1.. share part 0's data


def sheet(frames):
    # Mesh: compact, PARTS parts of 1 ms each, not closed, box x=16 y=16 w=16 h=16 (never 0: loops step by it;
    # AnimationPlayer.getWidth/getHeight are box x/y, getOriginX/Y are w/h), no labels; part 0 holds the frames
    # (offset 0,0, no segments), the other parts link to part 0.
    return (bytes([0, PARTS, 0, 0, 16, 16, 16, 16, 0]) + bytes([0xFF] + [0] * (PARTS - 1)) + bytes([1] * PARTS)
            + bytes([0, 0, 0, 0]) + s16(len(frames)) + b''.join(frames))


def blank_sheet():
    return sheet([])


ICON_BITMAP = rid(3, 0)     # 1x1 transparent RGBA tile (kind 255)


def icon_sheet():
    # One tile frame (type 1) at 0,0 showing ICON_BITMAP, for SpriteCache.getImage.
    return sheet([bytes([1, 0, 0, 0]) + s32(ICON_BITMAP) + u8(255)])


ICON_SHEETS = {131085}      # SudokuGame.loadExtraAssets: SpriteCache.getImage(131085) (command 27's icon)


def png_1x1():
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b'\x00\x00\x00\x00\x00', 9)) + chunk(b'IEND', b''))


def sheet_ids():
    """Every bank-2 id (sheet) written as a literal in the built sources (pom.xml's excludes left out)."""
    excluded = set(re.findall(r'<exclude>([^<]+)</exclude>', open(os.path.join(ROOT, 'pom.xml')).read()))
    ids = set()
    for name in os.listdir(JAVA):
        if not name.endswith('.java') or name in excluded:
            continue
        text = open(os.path.join(JAVA, name), encoding='utf-8', errors='replace').read()
        text = re.sub(r'//[^\n]*|/\*.*?\*/', '', text, flags=re.S)
        for m in re.finditer(r'(?<![\w.])(\d{6})(?![\w.])', text):
            v = int(m.group(1))
            if rid(2, 1) <= v < rid(3, 0):
                ids.add(v)
    return sorted(ids)


# ---------------------------------------------------------------- music

MIDI = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')
MUSIC = [65569, 65570, 65572, 65573, 65574,     # SudokuScreen menu/game tracks and the sound-on jingle
         65565, 65566, 65567, 65568]            # SudokuBoard sound effects

# ---------------------------------------------------------------- command table 1048613
# 11-byte entries: u8 command, s32 label string id, u8 animated, s32 icon id (-1 none), u8 type.
# Type 2 (back/exit/menu) goes on the right soft key, 0 on the left (Strings.setSoftKey).
COMMANDS = [  # (command, type)
    (0, 0),    # select / OK (ScreenManager, GameMenu, HighScoreScreen, SudokuGame dialogs)
    (1, 0),    # continue / OK (TrialScreen, GameEngine result dialog, SudokuGame)
    (2, 0),    # yes (GameEngine two-button dialog)
    (5, 2),    # back
    (6, 2),    # exit (main menu, first-launch pages)
    (7, 2),    # no (GameEngine two-button dialog)
    (9, 2),    # game menu (GameEngine, SudokuGame play; leaves the game for dialog 9)
    (11, 0),   # GameEngine hint/retry command
]


COMMAND_LABELS = []


def command_table():
    out = b''
    for i, (cmd, kind) in enumerate(COMMANDS):
        out += u8(cmd) + s32(COMMAND_LABELS[i]) + u8(0) + s32(-1) + u8(kind)
    return out


# ---------------------------------------------------------------- HandPos table 65555
# HandPos.readData reads 65555 as: s8 count, count x 4 s32 (right text id, left text id, right image id,
# left image id). DCArray also hands 65555 to TextFont as the selected-font metrics: there the first int's
# bytes 1..2 are the glyph count, which is 0 for a text id below 256, so the font falls back to the system
# font. HandPos needs a row per link (no Option-5 gives one entry, with no link unless a descriptor property sets one).
def handpos_table():
    rows = 4    # up to four links in Option-5
    return s8(rows) + b''.join(s32(176 + 2 * i) + s32(177 + 2 * i) + s32(65553) + s32(65553) for i in range(rows))


# ---------------------------------------------------------------- tutorial layouts 65537..65552
# GameEngine.loadLayout: ModelHeader.readAll: s8 count, then per step: u8 key (low nibble type, 0x80 visible),
# s32 text id, u8 entry count (0). One visible page step (type 1) with the game's description text.
DETAIL_TEXT_IDS = [196, 203, 210, 217, 223, 230, 236, 243, 249, 255, 263, 271, 277, 284, 291, 297]


def layout(text_id):
    return s8(1) + u8(0x81) + s32(text_id) + u8(0)


# ---------------------------------------------------------------- Sudoku puzzle archive
# SudokuBoard.loadPuzzle: per level (0..3 used) s8 count, then count x 81 bytes, row by row (y*9+x).
PUZZLE_ID = 65575
GIVENS = [36, 32, 28, 26]


def fits(cells, i, v):
    """True when v is not yet in the row, the column or the box of cell i of an 81-cell grid."""
    r, c = divmod(i, 9)
    if any(cells[r * 9 + k] == v or cells[k * 9 + c] == v for k in range(9)):
        return False
    br, bc = r - r % 3, c - c % 3
    return all(cells[rr * 9 + cc] != v for rr in range(br, br + 3) for cc in range(bc, bc + 3))


def solutions(grid, limit=2):
    """Counts solutions of a 81-cell grid (0 = empty), stopping at limit."""
    cells = list(grid)
    count = [0]

    def rec():
        try:
            i = cells.index(0)
        except ValueError:
            count[0] += 1
            return count[0] >= limit
        for v in range(1, 10):
            if fits(cells, i, v):
                cells[i] = v
                if rec():
                    cells[i] = 0
                    return True
                cells[i] = 0
        return False
    rec()
    return count[0]


def full_grid(rnd):
    cells = [0] * 81

    def rec(i):
        if i == 81:
            return True
        vals = list(range(1, 10))
        rnd.shuffle(vals)
        for v in vals:
            if fits(cells, i, v):
                cells[i] = v
                if rec(i + 1):
                    return True
        cells[i] = 0
        return False
    rec(0)
    return cells


def puzzle(rnd, givens):
    while True:
        grid = full_grid(rnd)
        p = list(grid)
        order = list(range(81))
        rnd.shuffle(order)
        for i in order:
            if sum(1 for v in p if v) <= givens:
                break
            keep = p[i]
            p[i] = 0
            if solutions(p) != 1:
                p[i] = keep
        if sum(1 for v in p if v) <= givens + 2:
            return p, grid


def puzzle_archive():
    rnd = random.Random(4)
    out = b''
    for level, givens in enumerate(GIVENS):
        p, solution = puzzle(rnd, givens)
        assert solutions(p) == 1 and all(a in (0, b) for a, b in zip(p, solution))
        out += s8(1) + bytes(p)
    return out


# ---------------------------------------------------------------- menu scene 65536
# Items: 0..44 static pages (Banner), 45..63 groups (screens SudokuScreen draws itself; a group's first link is
# where findSlot's -2 goes), 64..75 two-way links (SudokuScreen.isSlotEnabled picks the first or second).
# Kinds (resource sets, SudokuScreen.getSlotCost/moveSlot/swapSlots): 0 menu side (fonts, reel, card sprites),
# 1 overlay (loads and releases nothing, so a kind-1 item must lead back to the kind it came from),
# 2 game side (solitaire or Sudoku, by useSudokuGame; getSlotCost(2) reads the selected main-menu row: 2 =
# solitaire, 3 = Sudoku), 3 trial/viewable forms, 4 splash sprites. A link value v goes to item TILE[v] and is
# also passed to SudokuScreen.setSlot as event v.
N_STATIC, N_GROUP, N_LINK = 45, 19, 12
NONE = 255

# link value -> item (-1: event only, no move)
TILE = {
    0: 0,      # main menu
    1: 61,     # second splash (icon + backdrop)
    2: 46,     # ev 2 (optionChosen) -> links screen
    3: 14,     # ev 3 (solitaire) -> solitaire menu
    4: 17,     # ev 4 (Sudoku: useSudokuGame, options menu) -> Sudoku menu
    5: 63,     # ev 5 (new ReelScreen) -> awards
    6: 18,     # ev 6 (onRelease: quick play) -> quick-play menu; also where a finished quick game goes
    7: 19,     # ev 7 (onRelease: challenges) -> challenge menu; also where a finished challenge goes
    8: 60,     # ev 8 (new StatsScreen) -> solitaire statistics
    9: 14,     # statistics back -> solitaire menu
    10: 53,    # ev 10 (challenge list pick, startGame) -> trial gate -> game
    11: 9,     # game result 1 -> in-game menu
    12: 51,    # game result 2 / main-menu row -> viewable (rate prompt / score list)
    13: -1, 14: -1, 15: -1, 16: -1, 17: -1,   # option-row events (difficulty, sound, assist)
    18: 17,    # dialog 9 row 5 (Sudoku) -> Sudoku menu
    19: 50, 20: 50, 21: 50, 22: 50, 23: 50, 24: 50,   # dialog 9 actions, back to the game
    25: -1,
    26: 53,    # challenge chooser start -> trial gate -> game
    27: 75,    # chooser back -> link 75 (last mode quick play?) -> quick-play or challenge menu
    28: 52,    # ev 28 (quick list pick, startGame) -> trial gate -> game
    29: 52,    # quick-play chooser start -> trial gate -> game
    30: 15,    # Sudoku game over (untimed) -> Sudoku new-game menu
    31: 27,    # Sudoku game over (timed) -> Sudoku timed menu
    32: 62,    # ev 32 (new ScoreListScreen) -> Sudoku statistics
    33: 52,    # ev 33 (new Sudoku game) -> trial gate -> game
    34: 52,    # ev 34 (timed Sudoku game) -> trial gate -> game
    35: 17,    # Sudoku statistics back -> Sudoku menu
    36: 0,     # awards back -> main menu
    37: -1, 38: -1,                       # options rows: sound, assist
    39: 4,     # ev 39 (language from options) -> options
    40: 4,     # ev 40 (reset all data) -> options
    41: 65, 42: 65,                       # sound question on/off -> link 65 (trial?)
    43: 6,     # ev 43 (first-launch language) -> sound question
    45: 47,    # -> trial start form
    46: 48,    # -> trial end form (on the way out)
    47: 4,     # -> options
    48: 3,     # -> exit question
    49: 56,    # -> quit
    50: 50,    # -> game (resume)
    51: 16,    # -> quick-play list
    52: 20,    # -> challenge list
    63: 59,    # -> quick-play chooser
    64: 58,    # -> challenge chooser
    65: 18,    # -> quick-play menu
    66: 19,    # -> challenge menu
    53: 15,    # -> Sudoku new-game menu
    54: 27,    # -> Sudoku timed menu
    55: 54,    # -> viewable from the Sudoku menu
    56: 17,    # -> Sudoku menu
    57: 49,    # -> trial retry form
    58: 8,     # -> language list
    59: 5,     # -> reset question
    60: 7,     # -> first-launch language
    61: 6,     # -> sound question
    62: 64,    # -> link 64 (language chosen?)
}
N_TILE = max(TILE) + 1
START = 45    # splash, then the language (first launch) and sound questions, the trial form, the 2nd splash

KIND = {0: 0, 3: 1, 4: 1, 5: 1, 6: 3, 7: 3, 8: 1, 9: 1, 14: 2, 15: 2, 16: 2, 17: 2, 18: 2, 19: 2, 20: 2, 27: 2,
        45: 4, 46: 1, 47: 3, 48: 1, 49: 1, 50: 2, 51: 1, 52: 2, 53: 2, 54: 1, 56: 1, 58: 2, 59: 2, 60: 2,
        61: 4, 62: 2, 63: 0}

# group -> links (the first one is where -2 goes)
GROUPS = {45: [62], 46: [0], 47: [1], 48: [49], 49: [0], 50: [0], 51: [0], 52: [50], 53: [50], 54: [56],
          55: [0], 56: [0], 57: [0], 58: [0], 59: [0], 60: [0], 61: [0], 62: [0], 63: [0]}

# link item -> (link if true, link if false)   (SudokuScreen.isSlotEnabled)
LINKS = {64: (60, 61),   # selectedLevel == -1 (no language chosen yet): first-launch language, else sound question
         65: (45, 1),    # trial component on (query 2): trial start form, else the second splash
         66: (0, 0), 67: (0, 0), 68: (0, 0), 69: (0, 0), 70: (0, 0), 71: (0, 0), 72: (0, 0), 73: (0, 0),
         74: (66, 65),   # last mode was challenges (SudokuScreen.stateCode 7): challenge menu, else quick-play menu
         75: (65, 66)}   # last mode was quick play (stateCode 6): quick-play menu, else challenge menu

def item(text, link):
    return ('item', text, link)


def options(text, labels, link):
    return ('options', text, labels, link)


# static page -> (type, panel mode, title, (left cmd, event), (right cmd, event), rows)
# type 0 list, 4 dialog (centred); panel mode 1 panel box, 2 the view paints the background.
BACK = (5, NONE)


def pages():
    P = {}
    P[0] = (0, 2, label(), (-1, NONE), (6, 48), [         # main menu (dialog 0)
        item(label(), 57),         # 0 trial label (shown only while the trial component is on) -> 49
        item(label(), 2),          # 1 links, "new" (shown with Option-5, until chosen)
        item(label(), 3),          # 2 solitaire (kind 2 load: levels)
        item(label(), 4),          # 3 Sudoku (kind 2 load: Sudoku)
        item(label(), 5),          # 4 awards
        item(label(), 12),         # 5 scores (viewable)
        item(label(), 2),          # 6 links (shown with Option-5, after chosen)
        item(label(), 47),         # 7 options
        item(label(), 48)])        # 8 exit
    P[3] = (4, 1, label(), (-1, NONE), BACK, [            # exit question (dialog 3)
        item(label(), 46),         # 0 yes -> trial end form -> quit
        item(label(), 0)])         # 1 no -> main menu
    P[4] = (0, 2, label(), (-1, NONE), BACK, [            # options (dialog 4)
        options(label(), [label(), label()], 37),   # 0 sound off/on
        item(label(), NONE),                        # 1 (never shown)
        item(label(), 58),                          # 2 language (shown with two or more languages)
        item(label(), 59),                          # 3 reset all data
        options(label(), [label(), label()], 38)])  # 4 assist mode
    P[5] = (4, 1, label(), (-1, NONE), BACK, [            # reset question
        item(label(), 40),         # 0 yes: ev 40 resetGame
        item(label(), 47)])        # 1 no -> options
    P[6] = (4, 1, label(), (-1, NONE), (-1, NONE), [      # first-launch sound question (exit key added by code)
        item(label(), 41),         # 0 sound on
        item(label(), 42)])        # 1 sound off
    P[7] = (0, 2, label(), (-1, NONE), (-1, NONE), [])    # first-launch language (rows from the language table)
    P[8] = (0, 2, label(), (-1, NONE), BACK, [])          # language list from options (rows by code)
    dl = [label(), label()]
    P[9] = (4, 1, label(), (-1, NONE), BACK, [            # in-game menu (dialog 9); rows 5..13 rebuilt by code
        item(label(), 50),                          # 0 resume
        options(label(), [label(), label()], 14),   # 1 difficulty (solitaire)
        options(label(), [label(), label()], 15),   # 2 sound
        item(label(), 25),                          # 3 (never shown)
        options(label(), [label(), label()], 16),   # 4 assist mode (Sudoku)
        item(36, 18),                               # 5 back to the Sudoku menu (Sudoku)
        item(106, 19),                              # 6 solve (Sudoku)
        item(188, 20),                              # 7 replay tutorial
        item(181, 21),                              # 8 skip tutorial
        item(182, 22),                              # 9 restart (quick play)
        item(183, 23),                              # 10 quit (quick play)
        item(320, 22),                              # 11 restart (challenge)
        item(319, 23),                              # 12 quit (challenge)
        item(label(), 24)])                         # 13 reset cheats
    P[14] = (0, 2, label(), (-1, NONE), BACK, [           # solitaire menu
        item(label(), 6),          # 0 quick play (ev 6 sets mode 0) -> quick-play menu
        item(label(), 7),          # 1 challenges (ev 7 sets mode 1) -> challenge menu
        item(label(), 8)])         # 2 statistics
    # The list forms start a game by GameEngine.sessionMode, so each is reached behind the event that sets it.
    P[18] = (0, 2, label(), (-1, NONE), BACK, [           # quick-play menu
        item(label(), 63),         # 0 chooser 59
        item(label(), 51)])        # 1 list (dialog 16)
    P[19] = (0, 2, label(), (-1, NONE), BACK, [           # challenge menu
        item(label(), 64),         # 0 chooser 58
        item(label(), 52)])        # 1 list (dialog 20)
    P[15] = (0, 2, label(), (-1, NONE), BACK,             # Sudoku new game (dialog 15): continue, practice, levels
             [item(label(), 33), item(99, 33)] + [item(101 + i, 33) for i in range(4)])
    P[16] = (0, 2, label(), (-1, NONE), BACK,             # quick-play list (dialog 16): continue, 16 games
             [item(label(), 28)] + [item(t, 28) for t in
                                    [195, 202, 209, 216, 222, 229, 235, 242, 248, 254, 262, 270, 276, 283, 290, 296]])
    P[17] = (0, 2, label(), (-1, NONE), BACK, [           # Sudoku menu
        item(label(), 53),         # 0 new game (dialog 15)
        item(label(), 54),         # 1 timed game (dialog 27)
        item(label(), 32),         # 2 statistics
        item(label(), 55)])        # 3 scores (viewable)
    P[20] = (0, 2, label(), (-1, NONE), BACK,             # challenge list (dialog 20): continue, 32 levels
             [item(label(), 10)] + [item(t, 10) for t in
                                    [328, 330, 332, 333, 335, 337, 339, 340, 342, 344, 346, 347, 348, 349, 375, 351,
                                     355, 357, 358, 360, 361, 362, 364, 366, 368, 370, 372, 374, 376, 377, 353, 379]])
    P[27] = (0, 2, label(), (-1, NONE), BACK,             # Sudoku timed game (dialog 27): continue, 6 difficulties
             [item(label(), 34)] + [item(label(), 34) for i in range(6)])
    return P


NO_IMAGE = s32(-1) + s8(0)


def page_record(p):
    ptype, mode, title, (lc, le), (rc, re_), rows = p
    out = u8(len(rows)) + u8(ptype) + u8(0) + u8(mode) + s32(title) + NO_IMAGE + u8(0)
    out += s8(lc) + u8(le) + s8(rc) + u8(re_)
    for r in rows:
        if r[0] == 'item':
            out += u8(0) + s32(r[1]) + NO_IMAGE * 3 + u8(r[2])
        else:
            _, text, labels, link = r
            out += u8(1) + s32(text) + NO_IMAGE * 4 + u8(len(labels))
            out += b''.join(s32(t) for t in labels) + NO_IMAGE * len(labels) + u8(link)
    return out


EMPTY_PAGE = u8(0) + u8(0) + u8(0) + u8(0) + s32(-1) + NO_IMAGE + u8(0) + s8(-1) + u8(NONE) + s8(-1) + u8(NONE)


def scene():
    P = pages()
    total = N_STATIC + N_GROUP + N_LINK
    tiles = [TILE.get(v, -1) for v in range(N_TILE)]
    for v, t in enumerate(tiles):
        assert t == -1 or 0 <= t < total, v
    header_len = 2 + 2 * N_TILE + 1 + 3 + total + 2 * total + 1
    records, offsets = b'', []
    empty_at = None
    for i in range(total):
        if i < N_STATIC:
            if i in P:
                rec = page_record(P[i])
            else:
                if empty_at is not None:
                    offsets.append(empty_at)
                    continue
                rec = EMPTY_PAGE
                empty_at = header_len + len(records)
        elif i < N_STATIC + N_GROUP:
            links = GROUPS[i]
            rec = u8(len(links)) + b''.join(u8(l) for l in links)
        else:
            a, b = LINKS[i]
            rec = u8(a) + u8(b)
        offsets.append(header_len + len(records))
        records += rec
    # every link a page, group or link item names must lead somewhere (or be an event-only value)
    for i, p in P.items():
        for r in p[5]:
            l = r[2] if r[0] == 'item' else r[3]
            assert l == NONE or l < N_TILE, (i, l)
        for cmd, ev in (p[3], p[4]):
            assert ev == NONE or TILE.get(ev, -1) != -1, (i, ev)
    for i in range(total):
        k = KIND.get(i, -1)
        # the hazard: a kind -1 page that links to itself
        if i in P and k == -1:
            assert all(TILE.get(r[2] if r[0] == 'item' else r[3]) != i for r in P[i][5])
    head = u8(N_TILE) + u8(0) + b''.join(s16(t) for t in tiles) + u8(5)
    head += u8(N_STATIC) + u8(N_GROUP) + u8(N_LINK)
    head += b''.join(s8(KIND.get(i, -1)) for i in range(total))
    head += b''.join(s16(o) for o in offsets) + u8(START)
    assert len(head) == header_len
    data = head + records
    assert len(data) < 32768
    return data


ROLES = {0: 'main menu (dialog 0)', 3: 'exit question (dialog 3)', 4: 'options (dialog 4)', 5: 'reset-data question',
         6: 'sound question (gets the exit key 6)', 7: 'first-launch language (rows by language, ev 43)',
         8: 'language list from options (rows by language, ev 39)', 9: 'in-game menu (dialog 9)',
         14: 'solitaire menu', 18: 'quick-play menu', 19: 'challenge menu', 15: 'Sudoku new game (dialog 15)', 16: 'quick-play list (dialog 16)',
         17: 'Sudoku menu', 20: 'challenge list (dialog 20)', 27: 'Sudoku timed game (dialog 27)',
         45: 'splash (overlay animation)', 46: 'links screen (HandPos)', 47: 'trial form at start',
         48: 'trial form on exit', 49: 'trial retry form', 50: 'game (solitaire or Sudoku)',
         51: 'viewable (score list / rate prompt)', 52: 'trial gate before a quick-play or Sudoku game',
         53: 'trial gate before a challenge game', 54: 'viewable from the Sudoku menu', 55: '(unused)',
         56: 'quit', 57: '(unused)', 58: 'challenge chooser (GameMenu)', 59: 'quick-play chooser (ScreenManager)',
         60: 'solitaire statistics (StatsScreen)', 61: 'second splash (icon + backdrop)',
         62: 'Sudoku statistics (ScoreListScreen)', 63: 'awards (ReelScreen)',
         64: 'link: no language chosen yet?', 65: 'link: trial component on?',
         74: 'link: last mode challenges?', 75: 'link: last mode quick play?'}


def spec():
    P = pages()
    dest = lambda v: '-' if v == NONE else '%d->%s' % (v, TILE.get(v, -1))
    print('start item %d; link value v goes to item TILE[v] (-1 = event only)' % START)
    for i in range(N_STATIC + N_GROUP + N_LINK):
        if i in P:
            t, m, title, l, r, rows = P[i]
            keys = ' soft L%s R%s' % ('' if l[0] == -1 else '%d(%s)' % (l[0], dest(l[1])),
                                      '' if r[0] == -1 else '%d(%s)' % (r[0], dest(r[1])))
            rs = ', '.join('%d:%s' % (n, dest(x[2] if x[0] == 'item' else x[3])) for n, x in enumerate(rows))
            print('%2d page  kind %2d  %s;%s; rows %s' % (i, KIND.get(i, -1), ROLES[i], keys, rs or '(by code)'))
        elif N_STATIC <= i < N_STATIC + N_GROUP:
            print('%2d group kind %2d  %s; -2 -> %s' % (i, KIND.get(i, -1), ROLES[i], dest(GROUPS[i][0])))
        elif i >= N_STATIC + N_GROUP:
            print('%2d link  %s: true %s, false %s' % (i, ROLES.get(i, 'link (unused)'), dest(LINKS[i][0]),
                                                      dest(LINKS[i][1])))


# ---------------------------------------------------------------- main

def main():
    scene_data = scene()                               # allocates the scene's labels
    COMMAND_LABELS[:] = [label() for _ in COMMANDS]
    if os.path.isdir(OUT):
        shutil.rmtree(OUT)
    os.makedirs(OUT)
    write('languages', ('\n'.join('%s=%s' % (c, l) for c, l, _ in LANGUAGES) + '\n').encode('utf-8'))
    for code, _, pattern in LANGUAGES:
        write(code + '/strings', strings(pattern))
    write_id(65536, scene_data)
    for i, t in enumerate(DETAIL_TEXT_IDS):
        write_id(65537 + i, layout(t))                 # tutorial layouts of variants 0..15
    for i in (65553, 65554, 65556, 65558, 65561, 65564):
        write_id(i, png_1x1())                         # arrows/backdrop and the four font strips
    write_id(65555, handpos_table())                   # HandPos rows (+ selected-font metrics: system font)
    for i in (65557, 65562, 65563):
        write_id(i, b'')                               # font metrics: empty -> system font
    for i in MUSIC:
        write_id(i, MIDI)
    write_id(PUZZLE_ID, puzzle_archive())
    for i in sheet_ids():
        write_id(i, icon_sheet() if i in ICON_SHEETS else blank_sheet())
    write_id(ICON_BITMAP, bytes([0, 1, 0, 0, 0, 0]))   # 1x1 transparent RGBA
    write_id(983063, b'')                              # palette root: no palettes
    write_id(1048613, command_table())


if __name__ == '__main__':
    if '--spec' in sys.argv:
        spec()
    else:
        main()
