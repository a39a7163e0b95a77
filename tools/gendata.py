#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources.

Run from the project root: python3 tools/gendata.py
Formats are those the readers in src/main/java/unnamed expect (see each reader's comment).
"""
import os
import struct
import zlib

R = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def out(path, data):
    p = os.path.join(R, path.lstrip("/"))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, "wb") as f:
        f.write(data)


def png(path, w, h, color=(90, 90, 90), alpha=255, pattern=None):
    """A flat-colour placeholder; pattern(x, y) may give another colour for some pixels."""
    rows = b""
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = pattern(x, y) if pattern else None
            r, g, b, a = (c if c else color + (alpha,))
            row += bytes([r, g, b, a])
        rows += bytes(row)
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")
    out(path, data)


def s(*v):
    return b"".join(struct.pack(">h", x) for x in v)


def b(*v):
    return b"".join(struct.pack(">b", x) for x in v)


def i32(*v):
    return b"".join(struct.pack(">i", x) for x in v)


def utf(t):
    e = t.encode("utf-8")
    return struct.pack(">H", len(e)) + e


def table(rows):
    return b(len(rows)) + b"".join(b(len(r)) + s(*r) for r in rows)


# ---------------------------------------------------------------- texts
T = [[""] for _ in range(22)]
T[3] = ["阿明", "小红", "老李", "长老", "商人", "智者", "路牌", "守卫"]
T[4] = ["铁剑", "皮甲", "皮帽", "木盾", "手套", "草药", "灵水", "仙丹", "技能书", "大草药", "宝剑", "钥匙", "护符"]
msgs = {1: "精力不足", 2: "已经是满的", 6: "正在存档……", 7: "存档完毕", 9: "没有选择", 10: "金钱不足", 11: "交易完成",
        13: "只能购买下一级", 14: "确定合成吗?", 15: "合成成功", 16: "代币不足", 17: "现在不能使用", 18: "升级成功",
        22: "按任意键返回标题", 23: "技能提升了", 24: "无法合成", 25: "装备尚未开放", 26: "等级不足,不能装备",
        27: "等级不足", 28: "技能已达上限", 29: "这个不能卖", 31: "移动中不能回家", 32: "已经在家里了",
        33: "技能等级太低", 35: "读取这个存档?", 36: "覆盖这个存档?", 37: "这里没有地图", 38: "尚未开放",
        39: "回家尚未开放", 40: "还不能使用", 41: "请先完成教学", 42: "这个人学不会", 43: "已经毕业了", 44: "需要先学会搜索",
        46: "没有这样的组合"}
T[5] = [msgs.get(k, "……") for k in range(50)]
T[9] = ["离开"]
T[10] = ["", "", "", "", "", "前往神殿", "", ""]
T[11] = ["", "", "", "", "关于"]
T[12] = ["武器", "防具", "头盔", "盾牌", "手套", "道具", "靴子", "饰品", "书籍", "贵重品"]
T[14] = ["手机角色扮演游戏", "版本 1.0", "方向键移动", "左软键调查"]
T[15] = ["移动", "方向键行走,左软键与人交谈。", "菜单", "右软键打开菜单,左右键转动。", "存档", "在系统菜单里存档和读档。"]
T[16] = ["剧终", "", "感谢游玩", "", "制作", "小组全体"]
T[17] = ["", "", "", "林中小路", "北方传闻", "", "", ""]
T[18] = ["商店", "升级", "搜索"]
T[19] = ["状态", "装备", "技能", "物品", "回家", "任务", "系统", "商店", "合成", "掉落", "升级", "行动"]
T[20] = ["已经是最高等级"] + ["第%d级" % n for n in range(1, 11)]
ui = {20: "返回游戏", 21: "存档", 22: "读档", 23: "帮助", 24: "声音", 25: "回到标题", 26: "开", 27: "关",
      29: "是否开启声音?", 30: "", 31: "是", 32: "否", 33: "开启声音", 34: "回到标题画面?", 35: "确定退出游戏?",
      36: "空", 37: "等级 ", 38: "伤害 ", 39: "金", 40: "攻击", 41: "防御", 42: "魔力", 43: "魔防", 44: "敏捷", 45: "幸运",
      47: "购买", 48: "出售", 49: "合成", 50: "币", 51: "持有"}
T[21] = [ui.get(k, "") for k in range(53)]
CELL = [["治疗", "火球"], ["治疗二", "火球二"], ["治疗三", "火球三"]]


def texts(tbl):
    return s(len(tbl)) + b"".join(s(len(r)) + b"".join(utf(x) for x in r) for r in tbl)


out("/bin/text.bin", texts(T) + texts(CELL))

# ---------------------------------------------------------------- party: /bin/general.bin (GameMenu.loadGameData)
HEROES = [  # level, exp, maxHp, mp, atk, def, agi, mag, luck, base equips, skills (id, level)
    (1, 0, 60, 12, 12, 6, 5, 4, 3, (0, 1, -1, -1, -1), ((0, 1), (1, 0))),
    (1, 0, 45, 20, 8, 4, 7, 9, 5, (-1, 1, -1, -1, -1), ((0, 2), (1, 1))),
    (2, 20, 80, 6, 15, 9, 3, 2, 2, (0, -1, -1, 3, -1), ((0, 0), (1, 0))),
]
g = s(len(HEROES), 0)
for lv, exp, hp, mp, atk, df, agi, mag, luck, eq, sk in HEROES:
    g += s(0) + s(0, 0, 15, 15) + b(1, lv) + i32(exp) + s(hp, mp, atk, df, agi, mag, luck)
    g += b(1, 1, 1, 1, 1) + s(*eq) + s(-1, -1, -1, -1, -1)  # equipment levels 1: a piece adds its value once
    for sid, slv in sk:
        g += s(sid, slv)
out("/bin/general.bin", g)

# ---------------------------------------------------------------- scripts: /bin/event<part>.bin
def cmd(op, par=False):
    return s(op) + b(1 if par else 0)

ops = {
    0: lambda kind, tid, d, mm, anim, dur, am, em, act, par=False: cmd(0, par) + b(kind) + s(tid) + b(d, mm, anim) + s(dur) + b(am, em, act),
    1: lambda kind, tid, x, y, d, act, par=False: cmd(1, par) + b(kind) + s(tid, x, y) + b(d, act),
    2: lambda kind, tid, x, y, anim, dur, am, em, pers, par=False: cmd(2, par) + b(kind) + s(tid, x, y) + b(anim) + s(dur) + b(am, em, pers),
    3: lambda kind, tid, pers, par=False: cmd(3, par) + b(kind) + s(tid) + b(pers),
    4: lambda a, b_, c, par=False: cmd(4, par) + s(a, b_, c),
    5: lambda tid, par=False: cmd(5, par) + s(tid),
    6: lambda tid, par=False: cmd(6, par) + s(tid),
    7: lambda tid, ail, par=False: cmd(7, par) + s(tid) + b(ail),
    8: lambda did, f, par=False: cmd(8, par) + s(did) + b(f),
    9: lambda did, f, pt, yes, no, par=False: cmd(9, par) + s(did) + b(f, pt) + s(yes, no),
    10: lambda did, f, par=False: cmd(10, par) + s(did) + b(f),
    11: lambda d, sp, rep, par=False: cmd(11, par) + b(d, sp) + s(rep),
    12: lambda n, ids, spawn, did, f, par=False: cmd(12, par) + b(n) + s(*ids) + s(spawn, did) + b(f),
    13: lambda sec, m, x, y, d, par=False: cmd(13, par) + s(sec, m, x, y) + b(d),
    14: lambda alt, ov, val, dur, m, par=False: cmd(14, par) + b(alt, ov, val) + s(dur, m),
    15: lambda spr, x, y, anim, dur, am, par=False: cmd(15, par) + s(spr, x, y) + b(anim) + s(dur) + b(am),
    16: lambda mode, cat, par=False: cmd(16, par) + b(mode, cat),
    17: lambda flag, kind, amount, param, par=False: cmd(17, par) + b(flag, kind) + i32(amount) + s(param),
    18: lambda kind, param, m, par=False: cmd(18, par) + b(kind, param) + s(m),
    19: lambda par=False: cmd(19, par),
    20: lambda par=False: cmd(20, par),
    21: lambda kind, tid, bal, dur, par=False: cmd(21, par) + b(kind) + s(tid) + b(bal) + s(dur),
    22: lambda flag, tid, param, amount, par=False: cmd(22, par) + b(flag) + s(tid, param) + i32(amount),
    23: lambda en, par=False: cmd(23, par) + b(en),
    24: lambda spr, x, y, anim, dur, am, par=False: cmd(24, par) + s(spr, x, y) + b(anim) + s(dur) + b(am),
    25: lambda tid, ids, start, par=False: cmd(25, par) + s(tid) + s(*ids) + b(start),
    26: lambda x, y, sp, par=False: cmd(26, par) + s(x, y) + b(sp),
    27: lambda flag, mode, speed, par=False: cmd(27, par) + b(flag, mode, speed),
    28: lambda i, v, par=False: cmd(28, par) + b(i, v),
    29: lambda d, style, par=False: cmd(29, par) + b(d, style),
    30: lambda flag, kind, par=False: cmd(30, par) + b(flag, kind),
}
O = ops

SCRIPTS = {0: {
    # the elder, first talk: dialog, gifts, a new member, unlocks
    1: [O[21](1, 0, 1, 12), O[8](1, 0), O[0](1, 0, 2, 0, 8, 2, 0, 0, 0),
        O[28](0, 1), O[28](1, 1), O[28](2, 1),
        O[17](1, 0, 100, 0), O[17](1, 1, 3, 5), O[17](1, 1, 2, 6), O[17](1, 1, 1, 8), O[17](1, 1, 1, 7), O[17](1, 2, 50, 0),
        O[5](1), O[4](0, 1, -1), O[30](0, 0), O[22](1, 0, 4, 5), O[19](), O[25](2, (0, 1, -2), 0),
        O[15](306, 6, 6, 0, 8, 0), O[24](306, 4, 6, 0, 8, 0, par=True),
        O[27](0, 0, 8), O[27](1, 0, 8)],
    2: [O[8](2, 0)],                                   # the elder, later
    3: [O[16](0, 0)],                                  # the merchant: shop
    4: [O[12](2, (0, 1, -1), 0, 0, 0), O[8](3, 0), O[3](1, 2, 1)],   # the monster: a fight, then it is gone
    5: [O[9](4, 0, 1, 0, 20)],                         # the area: a picture with captions, then the choice
    6: [O[17](1, 1, 1, 11), O[10](5, 0), O[29](0, 1), O[13](0, 2, 7, 12, 0), O[29](1, 1)],   # go home
    7: [O[16](1, 0)],                                  # combine
    8: [O[16](2, 0)],                                  # buy levels
    9: [O[11](2, 4, 5), O[26](5, 5, 4), O[30](1, 0), O[30](0, 0), O[14](0, 4, 0, 6, -1), O[14](0, 0, 0, -1, -1),
        O[18](0, 3, -1), O[18](1, 3, -1), O[23](1), O[2](1, 8, 3, 3, -1, -1, 0, 0, 1), O[1](0, 0, 9, 11, 2, 0),
        O[7](0, 1), O[6](1), O[2](0, 2, -1, -1, -1, -1, 0, 0, 0), O[3](0, 2, 0), O[9](7, 0, 2, 307, -1), O[27](0, 1, 8), O[27](1, 1, 8), O[29](0, 0), O[29](1, 0)],
    10: [O[20]()],                                     # the ending
    11: [O[8](8, 0)],                                  # the signpost: what it wants
    12: [O[8](9, 0)],                                  # the guard
}}
for part, scripts in SCRIPTS.items():
    ids = sorted(scripts)
    blocks = [b"".join(scripts[k]) for k in ids]
    head = s(len(ids))
    before = 0
    for n, k in enumerate(ids):
        head += s(k) + i32(len(blocks[n]), 10 * (len(ids) - 1 - n) + before)
        before += len(blocks[n])
    out("/bin/event%d.bin" % part, head + b"".join(blocks))

# ---------------------------------------------------------------- dialogs: /bin/dialog<file>.bin (BattleScreen.loadDialog)
DIALOGS = {0: {
    1: [((3, 0, 1), ["年轻人,你终于来了。", "村外的怪物越来越多了。"]), ((0, 0, 0), ["我该怎么做?"]), ((3, 0, 1), ["带上这些,和小红一起去吧。"])],
    2: [((3, 0, 1), ["路上小心。"])],
    3: [((0, 0, 0), ["打倒了!"])],
    4: [((0, 0, 2), ["远处有一条小路。"]), ((0, 0, 2), ["路的尽头是家。"])],
    5: [((0, 0, 0), ["你拿到了回家的钥匙。", "一阵风吹过……"])],
    6: [((6, 0, 3), ["传闻北边有宝物。"])],
    7: [((5, 0, 4), ["星光闪烁。"]), ((5, 0, 4), ["旅程将要结束。"])],
    8: [((6, 0, 3), ["带一株草药来,就能购买等级。"])],
    9: [((7, 0, 7), ["智者就在前面。"])],
}, 1: {
    1: [((5, 0, 4), ["教学:用右软键打开菜单。"])],
    2: [((5, 0, 4), ["教学:用代币购买等级。"])],
    4: [((5, 0, 4), ["教学:这件物品还不能用。"])],
    13: [((5, 0, 4), ["教学:代币是长老送的,用来购买等级。"])],
    15: [((5, 0, 4), ["教学:金钱不够时去打怪物吧。"])],
    17: [((5, 0, 4), ["教学:按9键查看怪物的掉落。"])],
}}
for f, ds in DIALOGS.items():
    d = s(len(ds))
    for k in sorted(ds):
        d += s(k) + b(len(ds[k]))
        for scene, lines in ds[k]:
            d += s(*scene) + b(len(lines)) + b"".join(utf(x) for x in lines)
    out("/bin/dialog%d.bin" % f, d)

# ---------------------------------------------------------------- events: /bin/events.bin (Controller, AnimationFrame)
NEVER = [[3, 11, 99]]


def event(kind=-1, kinds=-1, type_=0, state_type=0, state=0, side=0, step=-1, carry=0, slot_value=0, plug_limit=1,
          info=(), branches=(), check=(), resets=(), entry=(-1, -1, -1)):
    return (s(kind) + b(kinds, type_, state_type, state, side) + s(step, carry) + b(slot_value, plug_limit)
            + table(info) + table(branches) + table(check) + table(resets) + table([entry]))


EVENTS = [
    event(step=0, slot_value=1, info=[[0, 0, 0]], branches=[[3, -1, -1], [8, -1, -1], [14, 1, 0]], resets=[[0, 0, 2, 0]], entry=(-1, 1, 0)),  # 0 elder
    event(step=1, info=[[0, 0, 1]], branches=[[1, 3, 0]]),                                             # 1 merchant
    event(step=2, info=[[0, 0, 2]], branches=[[-1, 4, 0]]),                                            # 2 monster
    event(kind=5, kinds=0, type_=1, state_type=1, state=1, info=[[1, 0, 12, 15, 2, 2]],
          branches=[[5, 6, 0], [3, -1, -1]], entry=(1, -1, -1)),                                        # 3 the path: a choice
    event(state_type=1, state=0, side=1, info=NEVER, entry=(0, 6, 0)),                                 # 4 a rumour
    event(step=5, carry=2, slot_value=1, info=[[0, 2, 5], [3, 11, 1]], branches=[[-1, 10, 0]]),       # 5 the sage: the ending
    event(type_=2, step=6, info=[[0, 0, 6], [2, 0, 1, 2]], check=[[1, 1, 2], [0, 5, 1], [1, 1, 3]],
          branches=[[6, 11, 0], [6, 8, 0], [6, 9, 0]]),                                 # 6 signpost
    event(type_=3, step=7, carry=2, info=[[0, 2, 7]], check=[[0, 11, 1], [1, 1, 99]], branches=[[-1, 12, 0], [-1, 8, 0]]),  # 7 guard
    event(step=9, info=[[0, 0, 9]], branches=[[8, 7, 0]]),                                           # 8 the smith: combine
] + [event(info=NEVER) for _ in range(5)] + [event(info=NEVER)]                                        # 9-13, 14 the tutorial lock
e = s(len(EVENTS)) + b"".join(EVENTS)
out("/bin/events.bin", e)

# ---------------------------------------------------------------- maps: /bin/map<id>.bin (TileMap)
def tilemap(cols, rows, entry, objects, layers, extra=None):
    cells = []
    for y in range(rows):
        for x in range(cols):
            t = 4 if x in (0, cols - 1) or y in (0, rows - 1) else (1 if x == cols // 2 or y == rows // 2 else 0)
            cells.append(t)
    for (x, y), t in (extra or {}).items():
        cells[y * cols + x] = t
    d = s(cols, rows, *entry) + bytes(cells) + s(len(objects))
    for npc, kind, item, x, y, spr, d_, grp in objects:
        d += s(npc) + b(kind) + s(item, x, y, spr) + b(d_, grp)
    d += s(len(layers))
    for layer in layers:
        d += s(len(layer)) + b"".join(s(*sp) for sp in layer)
    return d


out("/bin/map0.bin", tilemap(20, 25, (9, 12), [(0, 0, 0, 5, 5, 2, 2, 0), (1, 0, 1, 10, 5, 2, 2, 0), (2, 1, 2, 8, 14, 3, 2, 0),
                                      (6, 0, 6, 14, 8, 4, 2, 0), (8, 0, 8, 3, 3, 2, 2, 1), (9, 0, 9, 12, 5, 2, 2, 0)],
                           [[(1, 0, 2, 20)], [(0, 0, 16, 3)]], {(6, 10): 5, (7, 10): 5}))
out("/bin/map1.bin", tilemap(15, 20, (7, 9), [(4, 1, 15, 7, 14, 4, 0, 0)], [[], [(0, 0, 3, 3)]]))
out("/bin/map2.bin", tilemap(15, 20, (7, 12), [(5, 0, 5, 7, 5, 2, 2, 0), (7, 0, 7, 4, 8, 2, 1, 0)], [[(1, 0, 10, 10)]]))

# ---------------------------------------------------------------- monsters: /bin/board.bin (Board)
def record(hp, atk, df, agi, res, gold, exp, drops):
    r = s(hp, atk, df, agi, res, gold, exp) + bytes(33 - 14)
    for item, n in drops:
        r += s(item, n)
    return r + bytes(45 - len(r))


board = record(20, 8, 2, 3, 320, 15, 25, [(5, 1), (6, 1), (-1, 0)]) + record(15, 10, 1, 8, 321, 10, 20, [(9, 1), (-1, 0), (-1, 0)])
out("/bin/board.bin", s(len(board)) + board)

# ---------------------------------------------------------------- a map section's images: /man/<id>.ff
out("/man/0.ff", b(0, 0) + s(0) + s(2, 0, 1) + s(2) + b(6) + s(0, 0, 0, 32, 32, 0) + b(6) + s(1, 0, 0, 16, 16, 0))

# ---------------------------------------------------------------- sprite sets: /s/<id>.otr and /s/<id>.png (Engine)
def shade(c, k):
    return tuple(max(0, min(255, v + k)) for v in c)


def otr(sid, fw, fh, frames, color, regions=(), bounds=(0, 0, 0, 0)):
    d = s(fw, fh, len(frames))
    for n in frames:
        d += s(n) + s(*([1] * n))
    d += s(len(regions)) + b"".join(s(*r) for r in regions) + s(*bounds)
    out("/s/%d.otr" % sid, d)
    cols = max(frames)

    def pat(x, y):
        a, f = y // fh, x // fw
        if f >= frames[a]:
            return (0, 0, 0, 0)
        edge = x % fw in (0, fw - 1) or y % fh in (0, fh - 1)
        return shade(color, -60 if edge else 12 * (a % 4) + 20 * f) + (255,)
    png("/s/%d.png" % sid, fw * cols, fh * len(frames), pattern=pat)


for n, hero in enumerate([(60, 90, 200), (230, 110, 160), (230, 160, 40)]):  # a hero's own set: 11 + its index
    otr(11 + n, 16, 16, [2] * 16, hero)
otr(2, 16, 16, [2] * 16, (60, 160, 70))
otr(3, 16, 16, [2] * 16, (200, 60, 60))
otr(4, 16, 16, [1] * 16, (150, 100, 60))
for n in list(range(301, 306)) + [308]:
    otr(n, 32, 32, [1], (120 + 20 * (n - 301), 110, 150))
otr(306, 16, 16, [4], (250, 240, 120))
otr(307, 120, 120, [3, 3], (80, 60, 120))
otr(309, 16, 16, [1], (200, 200, 200))
otr(310, 32, 32, [2, 1], (60, 90, 200))
otr(320, 32, 32, [2], (200, 60, 60))
otr(321, 32, 32, [2], (140, 40, 160))
otr(300, 32, 32, [3], (250, 250, 250))
otr(394, 240, 40, [4], (90, 60, 30))
otr(395, 64, 64, [4] * 8, (200, 160, 60))
otr(396, 320, 400, [1], (70, 120, 80), regions=[(100, 140, 80, 80), (170, 210, 40, 40)], bounds=(-200, -240, 80, 80))
otr(397, 8, 8, [4], (210, 140, 40))
otr(398, 16, 16, [2], (255, 220, 0))
otr(399, 16, 16, [4, 4, 4, 4, 1, 1], (240, 240, 240))

# ---------------------------------------------------------------- placeholder art
def dots(color, step, size=2):
    return lambda x, y: color + (255,) if (x % step < size and y % step < size) else (0, 0, 0, 0)


png("/logo/0.png", 120, 60, (255, 160, 0))
png("/l/0.png", 136, 130, pattern=lambda x, y: (230, 190, 60, 255) if y < 65 else ((200, 200, 200, 255) if y in (65, 129) or x in (0, 135) else (0, 0, 0, 0)))
png("/l/1.png", 60, 60, (40, 30, 70), pattern=lambda x, y: (60, 45, 100, 255) if (x + y) % 30 < 3 else None)
png("/sm/0.png", 240, 40, (50, 30, 20))
png("/sm/1.png", 154, 154, pattern=lambda x, y: shade((150, 110, 50), 15 * (y // 22)) + (255,))
png("/sm/2.png", 154, 24, pattern=lambda x, y: (255, 230, 120, 255) if y % 12 in (0, 11) else (0, 0, 0, 0))
png("/sm/3.png", 240, 60, (40, 80, 40))
png("/sm/4.png", 188, 30, (80, 50, 30))
png("/sm/5.png", 190, 80, (200, 150, 40))
for n in (0, 1, 2, 3, 4, 5, 8, 10, 11, 12, 13, 15, 17, 18, 19, 22, 23, 25, 26):
    png("/n/%d.png" % n, 16, 16, (90, 90, 90))
png("/n/6.png", 16, 8, pattern=lambda x, y: (255, 60, 60, 255) if x < 8 else (60, 120, 255, 255))
png("/n/21.png", 8, 8, (255, 230, 0))
png("/n/7.png", 60, 60, pattern=dots((255, 255, 255), 15))
png("/n/9.png", 60, 60, pattern=lambda x, y: (120, 160, 255, 255) if x % 12 == 0 and y % 20 < 8 else (0, 0, 0, 0))
png("/n/29.png", 60, 60, pattern=dots((255, 255, 120), 20))
png("/n/24.png", 120, 45, (30, 20, 10))
png("/n/28.png", 120, 160, (10, 10, 50), alpha=110)
for n in range(12):
    png("/b/%d.png" % n, 16, 16, (90, 90, 90))
png("/bg/0.png", 240, 320, (70, 110, 60))
png("/bg/1.png", 240, 320, (200, 210, 230))
png("/cg/0.png", 240, 240, (90, 70, 110))
png("/mg/0.png", 32, 32, (140, 80, 50))
png("/mg/1.png", 16, 16, (40, 130, 40))
TILES = [(90, 160, 80), (190, 170, 110), (120, 180, 90), (90, 160, 80), (30, 90, 40), (50, 90, 200), (90, 90, 90), (90, 90, 90)]
png("/mg/t0.png", 128, 16, pattern=lambda x, y: TILES[x // 16] + (255,))
png("/mg/t1.png", 128, 16, pattern=lambda x, y: shade(TILES[x // 16], 40) + (255,))
