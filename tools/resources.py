#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in the formats the loaders read.

Art is a blank placeholder: every image is one flat colour (or one band of colour per frame row).
Sounds are silent standard MIDI files of the exact lengths ControllerMotorola sizes them by.
Run it from the repository root: python3 tools/resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png_parts(w, h, colours):
    """An indexed PNG split at its palette: (head, palette chunk, tail). Each colour is a band."""
    rows = b"".join(b"\0" + bytes([y * len(colours) // h]) * w for y in range(h))
    head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
    plte = chunk(b"PLTE", b"".join(struct.pack(">I", c)[1:] for c in colours))
    return head, plte, chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")


def png(w, h, *colours):
    head, plte, tail = png_parts(w, h, colours)
    return head + plte + tail


def split(w, h, *pieces):
    """The form ArcticController.combineImage joins: the image less its palette, with the point
    where a palette piece goes, then one piece per colour."""
    head, plte, tail = png_parts(w, h, [0])
    data = head + tail
    return [struct.pack(">II", len(data), len(head)) + data] + [
        struct.pack(">I", len(p)) + p for p in (png_parts(1, 1, [c])[1] for c in pieces)]


def slots(entries):
    """ArcticController.loadResource: a short slot count, then an int length and bytes per slot."""
    return struct.pack(">h", len(entries)) + b"".join(struct.pack(">i", len(e)) + e for e in entries)


def b(*values):
    return struct.pack(">%db" % len(values), *values)


def counted(values):
    return b(len(values), *values)


def text(s):
    return bytes([len(s)]) + s.encode("latin-1")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- labels (Text.loadStrings): a short count, then one UTF string per label ----
LABELS = {
    0: "FINISH", 1: "Challenge", 2: "Quick race", 3: "High scores", 4: "Options", 5: "Info", 6: "Exit",
    7: "Loading...", 8: "Continue", 9: "Expert", 10: "Pro", 11: "Rookie",
    12: "Pine Run", 13: "Glacier Run", 14: "Summit Run",
    15: "Kari Lund", 16: "Ola Berg", 17: "Siv Dahl",
    18: "Red board", 19: "Blue board", 20: "Green board", 70: "Black board", 71: "White board", 72: "Gold board",
    21: "Round", 22: "Race", 23: "Gym", 24: "Free ride", 25: "Next race",
    26: "Balance", 27: "Tricks", 28: "Speed", 41: "Grip", 42: "Pop", 29: "Paused",
    30: "Pro tour: three rounds on fast snow. Beat the clock and the rivals to move up.",
    31: "Expert tour: the hardest runs of the season. Only the best riders qualify.",
    32: "Rookie tour: your first season. Learn the runs and score big to qualify.",
    33: "Select", 34: "Back",
    35: "A wide run through the pines. Good for learning jumps.",
    36: "A fast run over blue ice with rails and big air.",
    37: "A steep run from the top of the mountain. Watch the rocks.",
    38: "Pro series", 39: "Expert series", 40: "Rookie series",
    43: "Best", 44: "Qualified!", 90: "You qualified for", 46: "Not qualified",
    47: "Your score was not enough to go on. Train hard and try again.",
    48: "Controls", 75: "Scoring", 49: "Music on", 50: "Music off", 51: "Help", 88: "About",
    52: "Crash!", 53: "Mega bonus", 54: "Big bonus", 55: "Bonus", 56: "Super bonus", 57: "Multiplier up",
    58: "Are you sure?", 59: "Yes", 60: "No",
    61: "Ride down the mountain as fast as you can. Steer with 4 and 6, and jump with 5. "
        "In the air, press 1 to 9 for tricks. Land straight or you crash.#"
        "Pick up bonus items for points and a higher multiplier. Hit the rails to grind them, "
        "and keep your balance with 4 and 6.#"
        "Trees and rocks make you crash. After a crash you start again at the last checkpoint. "
        "Leave the course and you are off course.#"
        "Ride through the finish gate to end the run. A fast time earns a time bonus.#"
        "The left soft key pauses the race.",
    62: "Challenge: ride three rounds against the clock. Between races you may train to raise "
        "your stats. Score enough to qualify for the next tour.",
    63: "Good rounds. Race them again for the final score.",
    64: "Not enough points this time. Back to the menu.",
    65: "Every trick scores points. Spins score more the further you turn, and grabs score more "
        "the longer you hold them. Points wait until you land, then the multiplier counts them.#"
        "Bonus items pay points at once, and some raise the multiplier for a short time.#"
        "At the finish, the time left over is paid as a time bonus.",
    66: "4 and 6 steer left and right. 5 jumps. 8 crouches for speed.#"
        "In the air: 1, 3, 7 and 9 spin, 2 and 8 grab, 4 and 6 turn.#"
        "On a rail: 4 and 6 keep your balance, 1, 2, 3, 7, 8 and 9 are rail tricks.#"
        "Left soft key: pause.",
    67: "Start", 68: "Off course!", 69: "Leave the challenge?", 73: "Locked", 74: "Time up",
    76: "Unlocked!", 77: "Time bonus", 78: "results", 79: "Leave challenge", 80: "Quit race",
    81: "Final round",
    85: "A snowboard game for phones.",
    86: "A snowboard game for phones. Ride, jump and grind your way to the top of the tour.#"
        "Made with care for the small screen.",
}
strings = b"".join(struct.pack(">H", len(s.encode())) + s.encode() for s in (LABELS.get(i, "") for i in range(91)))
os.makedirs(OUT, exist_ok=True)
write("EN.bin", struct.pack(">h", 91) + strings)

# ---- bitmap font: one row of Text.drawChar's 75 characters, 6 by 8 in a 10-pixel line ----
GLYPHS = "! #'(),-./0123456789:?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxy\u00a9"
font = b(len(GLYPHS), 10)
for i, ch in enumerate(GLYPHS):
    # the space points past the sheet, so it draws nothing
    x, y = (525, 0) if ch == " " else (i * 7, 0)
    font += struct.pack(">hhb", x, y, 4 if ch == " " else 6)
write("font1.dat", font)
write("f", slots(split(525, 8, 0xFFCC33, 0xFFFFFF) + split(143, 22, 0xC60913, 0x113355)
                 + split(109, 16, 0x66CC33, 0xFF3300)))

# ---- menu icons (ArcticMenu.loadFrames), in ArcticMenu's order ----
write("m", slots([
    png(40, 30, 0x88AACC),            # iconBack
    png(176, 20, 0x335566),           # iconPanel
    png(12, 16, 0x556677, 0xDDEEFF),  # iconOn: empty and filled bar segment
    png(40, 60, 0x4477AA, 0x77AADD, 0xAADDFF),  # iconArrow: three frames
    png(60, 30, 0x6688AA),            # iconOff
    png(176, 20, 0xAACCEE),           # iconFill
    png(60, 40, 0x99BBDD),            # iconCheck
    png(60, 40, 0x77AA77),            # iconIndex
    png(60, 40, 0xDD8844),            # iconStar
    png(20, 20, 0xC60913),            # iconDone
    png(40, 10, 0xDDDDDD),            # iconSlot: four quarters
    png(40, 50, 0xCC4444),            # iconPlus
    png(40, 50, 0x4444CC),            # iconMinus
    png(40, 50, 0x44CC44),            # iconAlt
    png(44, 44, 0x224466),            # iconCenter: clock face
]))

# ---- /r: tile data per difficulty, rider layout and frames, events, tricks, rider images ----
SNOW, FLAG, BOUNCE, SWITCH, SPIKE, RAMP, ROW_END, RESET = 0, 2, 3, 4, 5, 6, 7, 8
TURN_A, TURN_B, TRAIL_A, TRAIL_B, TREE, ROCK = 9, 10, 11, 12, 18, 19
COINS = [13, 14, 15, 16, 17]
TILE_FRAMES = 10
START_X, START_Y = 194, 64
CELL = [0, 31, 31, 0], [0, 0, 31, 31]


def tiles():
    data = struct.pack(">6h", START_X, START_Y, START_X, START_Y, START_X, START_Y)
    data += b(FLAG, BOUNCE, SWITCH, SPIKE, RAMP, ROW_END, RESET, TURN_A, TURN_B, TRAIL_A, TRAIL_B)
    data += struct.pack(">h%dh" % len(COINS), len(COINS), *COINS)
    data += struct.pack(">hhh", 2, TREE, ROCK) + b(0)
    for t in range(TILE_FRAMES + 10):
        xs, ys = CELL if t in (RAMP, TURN_A, TURN_B, TRAIL_A, TRAIL_B, TREE, ROCK) else ([], [])
        data += b(t) + counted(xs) + counted(ys)
    return data


# the rider's hit piece: the board under the rider, drawn at 24,24
piece = counted([4, 22, 22, 4]) + counted([24, 24, 36, 36])
layout = b(4) + piece * 4 + counted([3, 3, 4, 4, 4, 3, 3]) + counted([13] * 7) + counted([34] * 7)
LINES = [
    list(range(0, 7)),       # line 0: steering, one frame a slot
    list(range(13, 20)),     # line 1: switch stance, one frame a slot
    [26, 27, 28, 29],        # line 2: air
    [30, 31],                # line 3: crouch
    [39, 40, 41, 42],        # line 4: crash
    [52, 53, 54],            # line 5: finish
]
frames = b(0, len(LINES))
for line in LINES:
    frames += counted(line) + counted([i % 4 for i in range(len(line))]) + counted([0]) + counted([0])
MIN_STRENGTH, MAX_STRENGTH = [0, 1, 2, 2, 2, 1, 0], [1, 4, 6, 8, 6, 4, 1]
MIN_SIZE, MAX_SIZE = [3, 2, 1, 0, -1, -2, -3], [5, 4, 2, 0, -2, -4, -5]
frames += (counted(MIN_STRENGTH) + counted(MIN_SIZE) + counted(MAX_STRENGTH) + counted(MAX_SIZE)) * 2


def event(message, balance, tricks, speed):
    return text(message) + b(balance, tricks, speed)


# ArcticMenu.loadLabels: rows of events, a first and a second group each; the deltas change the
# stats shown as Balance, Tricks and Speed
events = b(3)
events += b(1, 1) + event("Race day.", 0, 0, 0) + b(0)
events += b(3, 2) + event("A hard day in the gym. Your balance is better.", 1, 0, 0) \
    + event("Good coaching on the jumps.", 0, 1, 0) \
    + b(1) + event("You pulled a muscle lifting weights.", -1, 0, -1)
events += b(3, 2) + event("Fresh powder all day. You feel fast.", 0, 0, 1) \
    + event("You learned a new spin.", 0, 1, 1) \
    + b(1) + event("A fall on the ice. Your knee hurts.", -1, -1, 0)

TRICKS = [
    [(26, 27, 28, 29), 2, "Spin"], [(26, 27), 2, "Left spin"], [(28, 29), 2, "Right spin"],
    [(27, 28), 3, "Flat spin"], [(29, 26), 2, "Back spin"], [(26, 28), 3, "Cork"],
    [(27, 29), 3, "Rodeo"], [(28, 26), 4, "Flip"],
    [(32, 33), 5, "Nose grab"], [(33, 34), 5, "Tail grab"], [(34, 35), 4, "Mute"],
    [(35, 36), 4, "Indy"], [(36, 37, 38), 6, "Method"],
    [(43, 44), 3, "Slide"], [(44, 45), 3, "Grind"], [(45, 46), 4, "Nose slide"], [(46, 47), 4, "Tail slide"],
]


def trick_group(group):
    return b(len(group)) + b"".join(counted(list(f)) + b(v) + text(n) for f, v, n in group)


tricks = trick_group(TRICKS[:8]) + trick_group(TRICKS[8:13]) + trick_group(TRICKS[13:])
write("r", slots([tiles(), tiles(), tiles(), layout, frames, events, tricks,
                  png(26, 50, 0x335577, 0x446688, 0x5577AA, 0x6688BB, 0x7799CC),  # bar: 5 rows
                  png(8, 12, 0xAAAAAA, 0xBBBBBB, 0xCCCCCC),  # trail: 3 frames
                  png(26, 4, 0x113355), b"", png(4, 6, 0xC60913)]))  # cursor, unused, knob

# ---- the courses: a run-length map per difficulty (m0-m2) and its objects (/o) ----
# Rows start at column 10; the rider starts at x 194 (column 6): 34 pixels to the left it is off
# course. Trees stand right of the track. Going straight, the rider picks up a bonus (y 300),
# passes the checkpoint, jumps (y 420), takes a bonus in the air (y 360 seen from the air) and
# drifts right; it hops on the turn row, takes a bonus (y 680), crashes on the rock at y 760
# unless it steers round it, and ends on the finish object after the finish zone.
ROWS = 48
CHECKPOINT, TURN, TRAIL_END, FINISH = 10, 17, 20, 26


def row(kind):
    runs = [(3, kind), (2, TREE), (100, ROW_END)]
    return struct.pack(">i", 10) + b"".join(b(n, t) for n, t in runs)


kinds = {CHECKPOINT: SWITCH, CHECKPOINT + 1: SWITCH, TURN: TURN_A, TRAIL_END: TRAIL_A, FINISH: SPIKE,
         FINISH + 1: SPIKE, 4: COINS[0]}
course = struct.pack(">hhh", 3 * ROWS, ROWS, 0) + b"".join(row(kinds.get(r, SNOW)) for r in range(ROWS))
for level in range(3):
    write("m%d" % level, course)


def shape(kind, xs, ys):
    return b(kind, len(xs), *xs) + b(len(ys), *ys)


SQUARE = [0, 20, 20, 0], [0, 0, 20, 20]
objects = [  # type, x, y, sorted by y
    (7, 225, 300), (6, 225, 360), (29, 280, 380), (1, 225, 420), (8, 300, 680), (0, 300, 760),
    (10, 40, 860), (17, 220, 920),
]
types = sorted(set(o[0] for o in objects))
placed = b(len(types)) + b"".join(shape(t, [0, 120, 120, 0], [0, 0, 8, 8]) if t == 17 else shape(t, *SQUARE)
                                  for t in types)
placed += struct.pack(">h", len(objects)) + b"".join(struct.pack(">bhh", *o) for o in objects)
write("o", slots([placed] * 3))

# ---- tiles, object images and rider strips ----
write("s", slots([png(32, 32 * TILE_FRAMES, 0xF4F8FF), png(32, 32 * TILE_FRAMES, 0xE8F0FF)]))
SIZES = [(12, 12), (20, 20)] + [(20, 20)] * 5 + [(20, 20), (16, 96)] + [(30, 10)] * 5 \
    + [(120, 8), (8, 16), (300, 40)] + [(20, 20)] * 11 + [(12, 12), (20, 20), (16, 24)]
COLOURS = {0: 0xFFCC00, 8: 0x33AA33, 14: 0xC60913, 15: 0xC60913, 16: 0x113355, 28: 0xFFCC00, 30: 0x99AABB}
write("g", slots([png(w, h, COLOURS.get(i, 0x556644)) for i, (w, h) in enumerate(SIZES)]))
strip = split(26, 13 * 37, 0xCC4444, 0x4444CC, 0x44CC44)
write("b", slots([strip[0]] * 5 + strip[1:]))  # five strips, then one colour piece per rider


# ---- sounds: silent standard MIDI files of the exact sizes, each lasting `ticks` ----
def midi(size, ticks):
    delta = bytes([0x80 | (ticks >> 14) & 0x7F, 0x80 | (ticks >> 7) & 0x7F, ticks & 0x7F])
    end = delta + b"\xff\x2f\x00"
    pad = size - 14 - 8 - 5 - len(end)  # header, track header, text event head, end of track
    track = b"\x00\xff\x01" + bytes([0x80 | pad >> 7, pad & 0x7F]) + b" " * pad + end
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


for name, size, ticks in [("ArcticChallenge.mid", 2467, 96 * 240), ("ThudCrashing.mid", 303, 96),
                          ("GenericPowerup.mid", 142, 96), ("ThudLanding.mid", 207, 96),
                          ("CountdownBlip1.mid", 111, 96), ("CountdownEnd.mid", 121, 96),
                          ("JingleEOCourse.mid", 177, 192)]:
    write(name, midi(size, ticks))
