# make.py - writes DCWedding's placeholder resources into this folder: flat-colour sprite
# sheets (10010.png ...) with their sprite data files (pack 2, 4-9), the "More games"
# pictures (10002-10004.png), silent sounds (20000-20002) and the five levels (20006).
# Plain boxes only, no drawn art. Run: python3 make.py (from this folder); rerunning
# writes the same files again.
import math, os, struct, wave, zlib

OUT = os.path.dirname(os.path.abspath(__file__))
LEVEL_ORDER = [1, 0, 2, 3, 4]                 # GameScreen.levelOrder: world -> floor tile

# ---- colours -------------------------------------------------------------------------
FLOOR = [(222, 204, 160), (168, 214, 150), (176, 200, 232), (204, 204, 204), (236, 196, 214)]
WORLD = [tuple(v * 2 // 3 for v in FLOOR[LEVEL_ORDER[w]]) for w in range(5)]
def wall(i):
	return ((i * 37) % 96 + 50, (i * 59) % 96 + 40, (i * 83) % 96 + 40)

# ---- parts and frames ----------------------------------------------------------------
def part(col, w, h, x=0, y=0, a=3):           # a box of one colour at (x, y), MIDP anchor a
	return (col, w, h, x, y, a)

def boxes(col, sizes, x=0, y=0, a=3):         # one box a frame, centred by default
	return [[part(col, w, h, x, y, a)] for w, h in sizes]

def sq(*sizes):
	return [(s, s) for s in sizes]

def car(col, split):                          # 16 directions of a 26 x 18 car
	frames = []
	for d in range(16):
		c, s = abs(math.cos(d * math.pi / 8)), abs(math.sin(d * math.pi / 8))
		ex, ey = int(13 * c + 9 * s + 0.5), int(13 * s + 9 * c + 0.5)
		if split:                             # top, right, bottom, left: the collision shape
			frames.append([part(col, 2 * ex, ey, 0, -ey, 17), part(col, ex, 2 * ey, ex, 0, 10),
				part(col, 2 * ex, ey, 0, ey, 33), part(col, ex, 2 * ey, -ex, 0, 6)])
		else:
			frames.append([part(col, 2 * ex, 2 * ey)])
	return frames

def face(col):                                # 4 looks x 16 directions, look 3 = hit
	return [[part(col, w, h, int(round(6 * math.cos(d * math.pi / 8))), int(round(6 * math.sin(d * math.pi / 8))))]
		for w, h in [(8, 8), (8, 6), (8, 8), (10, 10)] for d in range(16)]

WPOS = [(0, -30), (45, -56), (-40, -80), (40, -104), (-45, -125)]   # worlds on the board
BOARD = ([[part((120, 80, 40), 170, 150, 0, 0, 33)] + [part((240, 220, 120), 26, 26, x, y) for x, y in WPOS]]
	+ [[part((110, 110, 110), 26, 26, x, y)] for x, y in WPOS]
	+ [[part((160, 60, 60), 30, 30, x, y)] for x, y in WPOS]
	+ [[part((255, 255, 0), 30, 30, x, y)] for x, y in WPOS])

# ---- the sprite table: id -> frames ------------------------------------------------------
TILE_IDS = {0: 0x60061, 1: 0x60063, 2: 0x60065, 3: 0x60067, 4: 0x60069, 5: 0x6006b, 10: 0x6006d, 15: 0x6006f}
TILE_IDS.update(zip(range(16, 87), [
	0x70001, 0x70003, 0x70005, 0x70007, 0x70009, 0x7000b, 0x7000d, 0x7000f, 0x70011, 0x70014, 0x70017, 0x70018,
	0x70019, 0x7001a, 0x7001c, 0x7001e, 0x70020, 0x70022, 0x70024, 0x70026, 0x70028, 0x7002a, 0x7002c, 0x7002e,
	0x70030, 0x70032, 0x70034, 0x70036, 0x70038, 0x7003b, 0x7003d, 0x7003f, 0x70041, 0x70043,
	0x80001, 0x80003, 0x80005, 0x80008, 0x8000a, 0x8000c, 0x8000e, 0x80010, 0x80012, 0x80014, 0x80016, 0x80018,
	0x8001a, 0x8001c, 0x8001e, 0x80020, 0x80022, 0x80024, 0x80026, 0x80029, 0x8002b,
	0x90001, 0x90003, 0x90005, 0x90007, 0x90009, 0x9000b, 0x9000d, 0x9000f, 0x90011, 0x90013, 0x90015, 0x90018,
	0x9001a, 0x9001c, 0x9001e, 0x9001f]))

SPRITES = {}
for t, sid in TILE_IDS.items():               # tiles: 36 x 36, centred
	SPRITES[sid] = boxes(FLOOR[t] if t < 5 else (190, 180, 150) if t < 15 else (80, 64, 56) if t == 15 else wall(t), sq(36))
for w, ids in enumerate(zip([0x60007, 0x6000d, 0x60013, 0x6001a, 0x60020], [0x60009, 0x6000f, 0x60016, 0x6001c, 0x60022],
		[0x6000b, 0x60011, 0x60018, 0x6001e, 0x60024])):      # per world: heart, bag, letter
	for sid, col in zip(ids, [(255, 60, 130), (150, 100, 40), (250, 250, 230)]):
		SPRITES[sid] = boxes(col, sq(16, 14, 12, 14))
MARK = lambda col: [[part(col, 8, 8, -4, -26, 20)], [part(col, 8, 8, -4, -28, 20)]]
SPRITES.update({
	# the game
	0x4004e: car((200, 40, 40), True), 0x50001: car((255, 150, 0), False),
	0x50002: face((255, 255, 255)), 0x5001f: face((30, 30, 30)),
	0x6002e: boxes((255, 220, 0), sq(16, 14, 12, 14)), 0x60030: boxes((0, 220, 255), sq(16, 14, 12, 14)),
	0x60026: boxes((120, 120, 120), sq(20, 18)), 0x60027: boxes((90, 90, 160), sq(20, 18)),
	0x6002c: boxes((90, 160, 90), sq(20, 18)), 0x6002d: boxes((160, 90, 90), sq(20, 18)),
	0x60055: boxes((255, 255, 255), [(6, 9)] * 10), 0x6004f: boxes((255, 255, 0), [(8, 12)] * 10),
	0x6003b: boxes((255, 200, 120), [(8, 12)] * 10),
	0x50073: MARK((255, 0, 255)), 0x5003c: MARK((0, 255, 0)), 0x50041: MARK((255, 128, 0)),
	0x50075: boxes((0, 200, 0), sq(16, 12)), 0x60005: boxes((0, 200, 0), sq(16, 12)),
	0x60003: boxes((0, 200, 0), sq(16, 12)), 0x60001: boxes((0, 200, 0), sq(16, 12)),
	0x50081: boxes((20, 20, 20), sq(16, 12)),
	0x50067: boxes((255, 60, 0), sq(12, 10)), 0x5005b: boxes((255, 60, 0), sq(12, 10)),
	0x5005f: boxes((255, 60, 0), sq(12, 10)), 0x50063: boxes((255, 60, 0), sq(12, 10)),
	0x5006f: boxes((0, 160, 255), sq(16, 12, 8)), 0x5006b: boxes((255, 0, 160), sq(16, 12, 8)),
	0x60039: [[part(c, 12, 12)] for c in [(255, 255, 255), (100, 100, 100), (0, 200, 0)]],
	0x60048: [[part((40, 40, 40), 80, 10, -80, 0, 20)]],
	0x6004b: [[part(c, 80, 10, -80, 0, 20)] for c in [(0, 200, 0), (255, 220, 0), (230, 0, 0), (255, 255, 255)]],
	0x60032: [[part(c, 16, 16, 0, 0, 20)] for c in WORLD],
	0x60038: boxes((240, 240, 240), sq(16, 16), 0, 0, 20),
	0x50046: boxes((255, 255, 150), sq(8, 12, 16, 12)), 0x5004d: boxes((200, 240, 255), sq(10, 12, 14)),
	0x50052: boxes((255, 0, 0), sq(8, 12, 16, 10)),
	# menus and boards
	0x4002a: boxes((80, 40, 20), [(10, 6), (8, 4)]), 0x40028: boxes((255, 230, 200), [(6, 2), (4, 2)]),
	0x40026: boxes((80, 40, 20), [(10, 6), (8, 4)]), 0x40024: boxes((255, 230, 200), [(6, 2), (4, 2)]),
	0x2000c: [[part((90, 60, 40), 120, 10, -60, -5, 20)] + ([part((255, 120, 60), 24 * i, 10, -60, -5, 20)] if i else []) for i in range(6)],
	0x20011: BOARD,
	0x40011: [[part((255, 0, 0), 8, 8, x, y - 21 - 2 * k)] for x, y in WPOS for k in range(2)],
	0x40014: [[part((255, 220, 0) if j < n else (80, 60, 40), 8, 8, 10 * j - 35, -142) for j in range(8)] for n in range(9)],
	0x4001e: [[part((200, 40, 90), 120, 40, 0, 0, 20)]], 0x20008: [[part((255, 140, 160), 160, 120, 0, 0, 20)]],
	0x40022: [[part((60, 60, 60), 20, 16, 0, 0, 20)]],
	0x4002d: [[part((140, 90, 50), 20, 10, 0, 0, 17)]],
	0x4002f: [[part(c, 12, 16, 0, 0, 20)] for c in [(230, 160, 60)] * 3 + [(150, 120, 90)] * 3],
	0x40034: [[part(c, 10, 12)] for c in [(255, 255, 255)] * 2 + [(120, 100, 80)] * 2],
	0x4003c: [[part(c, 10, 10)] for c in [(80, 60, 40), (255, 220, 0)]],
	0x40039: [[part(c, 12, 6)] for c in [(100, 60, 30)] * 2 + [(255, 200, 0)] * 2],
})
for sid, col in zip([0x40043, 0x40041, 0x40046, 0x40048, 0x40049, 0x4004b, 0x40044, 0x4003f],
		[(120, 70, 30), (140, 80, 40), (160, 90, 50), (180, 110, 60), (200, 130, 70), (220, 150, 80), (240, 170, 90), (100, 60, 20)]):
	SPRITES[sid] = [[part(col, 8, 8, 0, 0, 20)]]     # Menu frame pieces

# ---- writers -----------------------------------------------------------------------------
def write(name, data):
	with open(os.path.join(OUT, name), 'wb') as f:
		f.write(data)

def png(name, w, h, row):                     # 8-bit RGB, filter 0, every row the same
	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
	write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress((b'\0' + row) * h, 9)) + chunk(b'IEND', b''))

def sprite(sid, frames, entry):               # the sheet: a column of each colour; the data file
	cols = []
	for fr in frames:
		for p in fr:
			if p[0] not in cols:
				cols.append(p[0])
	size = dict((c, (max(p[1] for fr in frames for p in fr if p[0] == c), max(p[2] for fr in frames for p in fr if p[0] == c))) for c in cols)
	left, x = {}, 0
	for c in cols:
		left[c], x = x, x + size[c][0]
	png('%x.png' % (0x10000 | entry), x, max(s[1] for s in size.values()), b''.join(bytes(c) * size[c][0] for c in cols))
	mods = []
	for fr in frames:
		for p in fr:
			if p[:3] not in mods:
				mods.append(p[:3])
	data = [len(mods), 100, 1, entry, len(frames)]
	for c, w, h in mods:
		data += [left[c], 0, w, h]
	recs, pos = [], 5 + 4 * len(mods) + len(frames)
	for fr in frames:
		data.append(pos)
		recs += [len(fr)] + [v for p in fr for v in (mods.index(p[:3]), p[3], p[4], 0, p[5])]
		pos += 1 + 5 * len(fr)
	write('%x' % sid, struct.pack('>%dh' % len(data + recs), *(data + recs)))

def silence(name, secs):                      # 8 kHz 8-bit mono WAV
	f = wave.open(os.path.join(OUT, name), 'wb')
	f.setnchannels(1)
	f.setsampwidth(1)
	f.setframerate(8000)
	f.writeframes(b'\x80' * int(8000 * secs))
	f.close()

# ---- the levels: '#' border, 'X' inner block, '.' floor, 'S' start, '*' pickup spot,
# 'A', 'B', ... road nodes in race order (a ring: each linked to the one before and after)
LEVELS = [
	"""
	########################
	#......................#
	#......................#
	#..A....B.....C.....D..#
	#......................#
	#.....*..........*.....#
	#..........*...........#
	#..L....XX....XX....E..#
	#.......XX....XX.......#
	#......................#
	#.....*....S.....*.....#
	#......................#
	#..K....XX....XX....F..#
	#.......XX....XX.......#
	#.....*....*.....*.....#
	#......................#
	#..J....I.....H.....G..#
	#......................#
	#......................#
	########################
	""", """
	########################
	#......................#
	#......................#
	#..A.......B........C..#
	#......................#
	#....*............*....#
	#..........S...........#
	#..J...XXX....XXX......#
	#......XXX....XXX......#
	#..........XX.......D..#
	#.......*..XX..*.......#
	#......................#
	#..I...XXX....XXX......#
	#......XXX....XXX......#
	#....*.....*......*....#
	#......................#
	#..H....G.....F.....E..#
	#......................#
	#......................#
	########################
	""", """
	########################
	#......................#
	#......................#
	#..A...B....C...D...E..#
	#......................#
	#....*............*....#
	#.....XXX...S..XXX.....#
	#..M..XXX......XXX.....#
	#......................#
	#.........XXX.......F..#
	#.......*.XXX.*........#
	#......................#
	#..L..XXX......XXX.....#
	#.....XXX...*..XXX.....#
	#....*............*....#
	#......................#
	#..K...J....I...H...G..#
	#......................#
	#......................#
	########################
	""", """
	########################
	#......................#
	#......................#
	#...A.....B.....C...D..#
	#......................#
	#.........*.......*....#
	#......XX..XX..XX......#
	#......XX..XX..XX......#
	#......................#
	#...J..*...S..*.....E..#
	#......................#
	#......................#
	#......XX..XX..XX......#
	#......XX..XX..XX......#
	#............*.........#
	#.....*...........*....#
	#...I.....H.....G...F..#
	#......................#
	#......................#
	########################
	""", """
	########################
	#......................#
	#......................#
	#......................#
	#..A....B....C......D..#
	#......................#
	#....*.....*......*....#
	#.....XX........XX.....#
	#.....XX..XXX...XX.....#
	#.........XXX..........#
	#..K....*.....*.....E..#
	#.....XX........XX.....#
	#.....XX...S....XX.....#
	#....*.......*....*....#
	#......................#
	#..J...I...H...G....F..#
	#......................#
	#......................#
	#......................#
	########################
	"""]

def level(world, picture):
	rows = picture.split()
	tiles, nodes, spots, start = [], {}, [], None
	for y, row in enumerate(rows):
		for x, ch in enumerate(row):
			tiles.append(15 if ch == '#' else 16 + world if ch == 'X' else LEVEL_ORDER[world])
			if ch.isupper() and ch not in 'SX':
				nodes[ord(ch) - 64] = (x, y)
			elif ch == '*':
				spots.append((x, y))
			elif ch == 'S':
				start = (x, y)
	n = len(nodes)
	out = struct.pack('>BB', len(rows[0]), len(rows)) + struct.pack('>%db' % len(tiles), *tiles)
	out += struct.pack('>BBh', n, len(spots), 1 + n + len(spots)) + struct.pack('>4B', 0, 0, start[0], start[1])
	for k in range(1, n + 1):
		out += struct.pack('>8B', 21, nodes[k][0], nodes[k][1], k, (k - 2) % n + 1, k % n + 1, 0, 0)
	for x, y in spots:
		out += struct.pack('>3B', 22, x, y)
	return out, (len(rows[0]), len(rows), n, len(spots))

# ---- run -------------------------------------------------------------------------------------
for entry, sid in enumerate(sorted(SPRITES), 0x10):
	sprite(sid, SPRITES[sid], entry)
for k, col in enumerate([(220, 80, 80), (80, 180, 80), (80, 80, 220)]):
	png('%x.png' % (0x10002 + k), 40, 40, bytes(col) * 40)    # "More games" pictures
silence('20000', 1.0)
silence('20001', 1.0)
silence('20002', 0.05)
blobs = [level(w, p) for w, p in enumerate(LEVELS)]
index, pos = b'', 0
for i, (blob, info) in enumerate(blobs):
	index += struct.pack('>i', 16 - 4 * i + pos)           # from the end of this int to level i
	pos += len(blob)
write('20006', b'\x05' + index + b''.join(b for b, _ in blobs))
print('%d sprites (data 2xxxx-9xxxx, sheets 10010.png-%x.png), 3 pictures, 3 sounds, levels 20006:'
	% (len(SPRITES), 0x10010 + len(SPRITES) - 1))
for w, (blob, info) in enumerate(blobs):
	print('  world %d: %dx%d tiles, %d nodes, %d pickup spots, %d bytes' % ((w,) + info + (len(blob),)))
