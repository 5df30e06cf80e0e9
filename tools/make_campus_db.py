#!/usr/bin/env python3
"""Make the bundled word bank src/main/assets/campus_03.db and its placeholder media.

Run once from the repository root (the build does not run it):

    python3 tools/make_campus_db.py

Input: WordNet 3.0 from the Debian package wordnet-base (/usr/share/wordnet). Each item is
one common single word (most tagged senses in cntlist.rev) with the first sense of its most
used part of speech: definition, part of speech and an example sentence from the gloss.
Fields WordNet lacks (pronunciation, Persian meanings, syllables) are left empty.

Output, all under src/main/assets/:
  campus_03.db     tables B3FAK (items), P29CAG (sessions, empty), P2A37G (daily log,
                   empty), android_metadata; user_version 3; every item in box 0.
  media-g/img1..4.png    64x64 solid-colour placeholder images (about 1 item in 50).
  media-m/clip1..3.wav   1 s 8 kHz mono tones; every item gets "clipN.wav:begin,end".
Output is deterministic (fixed random seed). Only the standard library is used.
"""
import os, random, re, sqlite3, struct, wave, zlib, math

WORDNET = "/usr/share/wordnet"
ASSETS = "src/main/assets"
DB = os.path.join(ASSETS, "campus_03.db")
ITEMS = 1600                     # AppConstants.dbVersions[0] is 1574
POS = {"noun": "1", "verb": "2", "adj": "3", "adv": "4"}
POS_NAME = {"noun": "noun", "verb": "verb", "adj": "adjective", "adv": "adverb"}
TEXT_COLS = ["W43BD", "P1E7S", "P12D8S", "SB79D", "WE76E", "PBD3E", "E5B8N", "P5C3N",
             "EE98E", "PEA3E", "F2005E", "WD8CN", "WBC5D", "WD60N"]
INT_COLS = ["T1286E", "BDACL", "B1844R", "B18A8R", "B1BE1E", "B1BCBE", "B1FFAE"]


def clean(text):
    # '}', '~' and char 127 are escapes for the app's decoder; '|' separates options;
    # '<', '>' and '&' would be read as markup by Html.fromHtml.
    text = text.replace("&", "and")
    text = re.sub(r"[}~\x7f|<>]", "", text)
    return " ".join(text.split())


def tag_counts():
    """(lemma, pos) -> number of tagged occurrences in the SemCor-based cntlist.rev."""
    counts = {}
    digit_pos = {"1": "noun", "2": "verb", "3": "adj", "4": "adv", "5": "adj"}
    with open(os.path.join(WORDNET, "cntlist.rev")) as f:
        for line in f:
            key, _sense, cnt = line.split()
            lemma, rest = key.split("%")
            pos = digit_pos[rest[0]]
            counts[lemma, pos] = counts.get((lemma, pos), 0) + int(cnt)
    return counts


def first_senses(pos):
    """lemma -> offset of its first (most frequent) sense in data.<pos>."""
    senses = {}
    with open(os.path.join(WORDNET, "index." + pos)) as f:
        for line in f:
            if line.startswith(" "):
                continue
            fields = line.split()
            lemma, p_cnt = fields[0], int(fields[3])
            senses[lemma] = int(fields[6 + p_cnt])   # after ptr symbols, sense_cnt, tagsense_cnt
    return senses


def read_synset(pos, offset):
    with open(os.path.join(WORDNET, "data." + pos), "rb") as f:
        f.seek(offset)
        line = f.readline().decode("utf-8")
    head, gloss = line.split(" | ", 1)
    fields = head.split()
    words = [re.sub(r"\(.*\)$", "", w) for w in fields[4:4 + 2 * int(fields[3], 16):2]]
    definition = re.sub(r"[\s;:,]*(e\.g\.)?[\s;:,]*$", "", clean(gloss.split('"', 1)[0]))
    examples = [clean(e) for e in re.findall(r'"([^"]+)"', gloss)]
    return words, definition, [e for e in examples if e]


def pick_words():
    counts = tag_counts()
    senses = {pos: first_senses(pos) for pos in POS}
    best = {}                                       # lemma -> (count, pos)
    for (lemma, pos), cnt in counts.items():
        if re.fullmatch(r"[a-z]{3,12}", lemma) and lemma in senses[pos]:
            if cnt > best.get(lemma, (0, ""))[0]:
                best[lemma] = (cnt, pos)
    items, used = [], set()
    for lemma, (cnt, pos) in sorted(best.items(), key=lambda kv: (-kv[1][0], kv[0])):
        words, definition, examples = read_synset(pos, senses[pos][lemma])
        # lemma must be in the synset as written (skips proper nouns); one word per synset,
        # so no two items share a definition
        if lemma not in words or not definition or not examples or (pos, senses[pos][lemma]) in used:
            continue
        used.add((pos, senses[pos][lemma]))
        hit = re.compile(r"\b" + lemma, re.I)
        example = next((e for e in examples if hit.search(e)), examples[0])
        hint = re.sub(r"\b" + lemma + r"\w*", "___", definition, flags=re.I)
        items.append(dict(word=lemma, pos=POS_NAME[pos], meaning=definition,
                          example=example, hint=hint, synonyms=set(w.lower() for w in words)))
        if len(items) == ITEMS:
            return items
    raise SystemExit("WordNet gave only %d words" % len(items))


def png(path, rgb):
    size = 64
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n"
                + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wav(path, freq):
    rate = 8000
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                               for i in range(rate)))


def main():
    os.makedirs(os.path.join(ASSETS, "media-g"), exist_ok=True)
    os.makedirs(os.path.join(ASSETS, "media-m"), exist_ok=True)
    colours = [(200, 60, 60), (60, 160, 80), (60, 90, 200), (220, 180, 40)]
    for n, rgb in enumerate(colours, 1):
        png(os.path.join(ASSETS, "media-g", "img%d.png" % n), rgb)
    for n, freq in enumerate([440, 554, 659], 1):
        wav(os.path.join(ASSETS, "media-m", "clip%d.wav" % n), freq)

    items = pick_words()
    for i, it in enumerate(items):
        it["audio"] = "clip%d.wav:%d,%d" % (i % 3 + 1, i // 3 % 6 * 100, i // 3 % 6 * 100 + 400)
        it["image"] = "img%d.png" % (i // 50 % 4 + 1) if i % 50 == 49 else ""

    rnd = random.Random(3)
    def others(i, key, k=8):
        # k distinct values of `key` from other items, none equal to this item's value
        # (nor a synonym of this word, nor a word with the same definition)
        me, picked = items[i], []
        while len(picked) < k:
            other = items[rnd.randrange(len(items))]
            v = other[key]
            if (v != me[key] and v not in picked and other["word"] not in me["synonyms"]
                    and other["meaning"] != me["meaning"]):
                picked.append(v)
        return "|".join(picked)

    if os.path.exists(DB):
        os.remove(DB)
    db = sqlite3.connect(DB)
    db.executescript(
        "CREATE TABLE android_metadata (locale TEXT);"
        "INSERT INTO android_metadata VALUES ('en_US');"
        "CREATE TABLE B3FAK (I719D INTEGER PRIMARY KEY, "
        + ", ".join("%s TEXT NOT NULL DEFAULT ''" % c for c in TEXT_COLS) + ", "
        + ", ".join("%s INTEGER NOT NULL DEFAULT 0" % c for c in INT_COLS) + ");"
        "CREATE TABLE P29CAG (LACFE INTEGER, L628L INTEGER, CBB6T INTEGER, W643G INTEGER, "
        "T11FAE INTEGER);"
        "CREATE TABLE P2A37G (LACFE INTEGER, I844E INTEGER, L3FEE INTEGER);")
    rows = []
    for i, it in enumerate(items):
        types = 16 | (32 if it["image"] else 0)      # type 4 (hint F2005E), 5 = picture
        rows.append((i + 1, it["word"], "", it["meaning"], it["example"], "", it["image"],
                     it["audio"], it["pos"], "", "", it["hint"], others(i, "word"),
                     others(i, "word"), others(i, "audio"), types, 0, 0, 0, 0, 0, 0))
    db.executemany("INSERT INTO B3FAK VALUES (%s)" % ",".join("?" * 22), rows)
    db.execute("PRAGMA user_version = 3")
    db.commit()
    db.execute("VACUUM")
    db.close()
    print("%s: %d items, %d bytes" % (DB, len(rows), os.path.getsize(DB)))


if __name__ == "__main__":
    main()
