/*
 * Runs a turn-based fight between the session's party and its enemies in app.session.boards. Keys
 * move the cursor over standing enemies and make the member whose turn it is strike. After the
 * last standing member has struck, enemiesStrike lets each live enemy hit back and the round
 * starts again at the first standing member. The state shared across calls is turn, an index into
 * app.session.party, and cursor, an index into app.session.boards or -1 when no enemy is picked.
 * setMidlet sets both from the session, so it has to run before any key or draw. A win hands out
 * gold, experience and drops and starts the field with state 3; a fallen party resets the saves
 * and starts the title.
 */
package unnamed;

/**
 * The fight (screen kind 2): the members of the session on the right, its enemies on the left,
 * over the map's background. Each member in turn strikes the enemy the arrows pick, then every
 * enemy still standing strikes a member. With all enemies down the field comes back (state 3, so
 * its script goes on); with the whole party down, the title.
 */
public class CombatScreen extends GameBase {
    private int turn;
    private int cursor;
    private String report = "";

    public CombatScreen() {
        kind = 2;
    }

    public void setMidlet(DisplayHost midlet) {
        app = midlet;
        // Member 0 may be down; nextMember(0) then finds the first standing member after it, and
        // answers 0 if none stands.
        turn = app.session.party[0].hp > 0 ? 0 : nextMember(0);
        // Starting at -1 with step 1 checks index 0 first, so the cursor lands on the first
        // standing enemy.
        cursor = nextEnemy(-1, 1);
        report = "";
    }

    public void handleKey(int keyCode) {
        Board[] boards = app.session.boards;
        switch (keyCode) {
            case -1:
            case -3:
                cursor = nextEnemy(cursor, -1);
                break;
            case -2:
            case -4:
                cursor = nextEnemy(cursor, 1);
                break;
            case -5:
            case -6:
                Counters member = app.session.party[turn];
                // Each strike does at least 1 damage: attack 12 against defense 15 still takes 1
                // hit point.
                int damage = Math.max(1, member.totalAttack - boards[cursor].defense);
                boards[cursor].hp = Math.max(0, boards[cursor].hp - damage);
                report = texts[21][38] + damage;
                // With no enemy standing, the fight ends here, before the cursor or the turn
                // moves.
                if (nextEnemy(-1, 1) < 0) {
                    win();
                    return;
                }
                // Searching from cursor - 1 keeps the cursor on the struck enemy while it stands,
                // and moves it to the next one once it falls.
                cursor = nextEnemy(cursor - 1, 1);
                // 0 here means no later member stands, which ends the party's part of the round.
                if (nextMember(turn) != 0) {
                    turn = nextMember(turn);
                    return;
                }
                enemiesStrike();
                break;
        }
    }

    /** The next enemy standing from index, going by step with wrap-around; -1 when none is left. */
    private int nextEnemy(int index, int step) {
        Board[] boards = app.session.boards;
        for (int i = 1; i <= boards.length; i++) {
            // The double modulo keeps k in range when the sum is negative: index 0, step -1 and
            // three enemies give (-1 % 3 + 3) % 3 = 2, the last enemy.
            int k = ((index + step * i) % boards.length + boards.length) % boards.length;
            if (boards[k] != null && boards[k].hp > 0) {
                return k;
            }
        }
        return -1;
    }

    /** The next member standing after index, or 0 when the round is over. */
    private int nextMember(int index) {
        for (int i = index + 1; i < app.session.party.length; i++) {
            if (app.session.party[i].hp > 0) {
                return i;
            }
        }
        // 0 can mean none because the search only looks past index, so member 0 is never a later
        // member.
        return 0;
    }

    private void enemiesStrike() {
        Counters[] party = app.session.party;
        Board[] boards = app.session.boards;
        for (int i = 0; i < boards.length; i++) {
            if (boards[i] == null || boards[i].hp <= 0) {
                continue;
            }
            // Each enemy aims at the member who struck last, stepping down to a standing one; at
            // index 0 it stops even if that member is down.
            int target = turn;
            while (party[target].hp <= 0 && target > 0) {
                target--;
            }
            party[target].hp = Math.max(0, party[target].hp - Math.max(1, boards[i].attack - party[target].totalDefense));
            // recalcStats clamps the struck member's hp and updates alive.
            party[target].recalcStats();
        }
        boolean standing = false;
        for (int i = 0; i < party.length; i++) {
            standing |= party[i].hp > 0;
        }
        if (!standing) {
            app.saves.reset();
            app.screens.start(this, app.title, (byte) 1);
            return;
        }
        // The next round begins at the first standing member.
        turn = party[0].hp > 0 ? 0 : nextMember(0);
    }

    /**
     * Each enemy gives its gold, its experience to every member and its drops (the three item and
     * amount pairs of its record); a member whose experience reaches its threshold goes up a level.
     */
    private void win() {
        Board[] boards = app.session.boards;
        Counters[] party = app.session.party;
        // Every enemy counts here, since all have fallen by the time win runs; members who are
        // down get experience too.
        for (int i = 0; i < boards.length; i++) {
            if (boards[i] != null) {
                Counters.gold += boards[i].gold;
                for (int j = 0; j < party.length; j++) {
                    party[j].xp += boards[i].exp;
                }
                int drops = Board.drops(boards[i].npcId);
                for (int k = 0; k < 3; k++) {
                    // Each drop pair takes four bytes: the item short at drops + k * 4, then its
                    // amount two bytes later; an amount of 0 adds nothing.
                    for (int n = readShort(Board.data, drops + k * 4 + 2); n > 0; n--) {
                        addItem(readShort(Board.data, drops + k * 4));
                    }
                }
            }
        }
        for (int j = 0; j < party.length; j++) {
            // This is a loop because levelUp sets a new xpNeeded, and one large gain can pass
            // several thresholds.
            while (party[j].xp >= party[j].xpNeeded) {
                party[j].levelUp();
            }
        }
        app.screens.start(this, app.field, (byte) 3);
    }

    public void render() {
        fillRect(0, 0, 0, 240, 320, 0);
        if (Backgrounds.current != null) {
            graphics.drawImage(Backgrounds.current, 0, 0, 0);
        }
        Board[] boards = app.session.boards;
        for (int i = 0; i < boards.length; i++) {
            if (boards[i] != null && boards[i].hp > 0) {
                Engine.loader.drawSprite(boards[i].currentX, boards[i].currentY, boards[i].resourceId, 0, app.frame / 4, false);
                textRenderer.drawString("" + boards[i].hp, boards[i].currentX + 8, boards[i].currentY + 34, 2, 1, 0, 0xffffff, true);
            }
        }
        if (cursor >= 0) {
            // Sprite 398 marks the chosen enemy, drawn 18 pixels above it.
            Engine.loader.drawSprite(boards[cursor].currentX, boards[cursor].currentY - 18, 398, 0, app.frame / 4, false);
        }
        Counters[] party = app.session.party;
        for (int i = 0; i < party.length; i++) {
            // Animation row 0 is used for a standing member and row 1 for a fallen one; the member
            // whose turn it is has its hit points drawn in 0xffcc33 instead of white.
            Engine.loader.drawSprite(party[i].currentX, party[i].currentY, party[i].resourceId, party[i].hp > 0 ? 0 : 1, app.frame / 4, true);
            textRenderer.drawString(party[i].hp + "/" + party[i].maxHp, party[i].currentX + 8, party[i].currentY + 34, 2, 1, 0, i == turn ? 0xffcc33 : 0xffffff, true);
        }
        textRenderer.drawString(report, 120, 290, 2, 1, 0, 0xffffff, true);
    }

    public void update() {
    }

    public void onKeyRelease(int keyCode) {
    }

    public void releaseResources() {
        // Unloads the sprite sets of every party member and enemy, the cursor sprite 398,
        // background images 0 to 11 and assets 5 and 19, then clears the current background.
        for (int i = 0; i < app.session.party.length; i++) {
            Engine.loader.unload(app.session.party[i].resourceId);
        }
        for (int i = 0; i < app.session.boards.length; i++) {
            if (app.session.boards[i] != null) {
                Engine.loader.unload(app.session.boards[i].resourceId);
            }
        }
        Engine.loader.unload(398);
        Engine.loader.unload(300);
        int[] backgrounds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        releaseAssets(bgImages, backgrounds);
        int[] assetIds = { 5, 19 };
        releaseAssets(assets, assetIds);
        Backgrounds.current = null;
    }

    public void transition(byte fromState, byte toState) {
    }
}
