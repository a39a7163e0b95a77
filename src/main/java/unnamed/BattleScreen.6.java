package unnamed;
import java.util.Vector;

/**
 * Key handlers for the screens of this state machine; each handler serves one state. -1 and -2
 * move in a list, -3 and -4 switch tabs or units, -5 and -6 confirm, and -7 goes back. A refusal
 * sets message, resets waitTicks and calls setTarget with the state that shows it.
 */
public class BattleScreen extends GameBase {

    // ===== Static/instance fields =====
    public static int count;
    public static byte cursorIndex;
    public static byte targetIndex;
    public static byte orderIndex;
    // Order in which the equipment slots are cycled through
    public static int[] slotOrder = {1, 2, 3, 0, 4, 5};
    /**
     * The unit whose equipment handleSkillKey shows; it is reassigned whenever the unit cursor
     * changes there.
     */
    public static Counters player;
    public static byte actionState;

    /**
     * Picks the second formation entry into selectedTargets[1]. The list keys do nothing on an
     * empty list because selectedTarget is null then.
     */
    private void handleFormationSlotKey(int key) {
        switch (key) {
            case -2:
                if (selectedTarget != null) {
                    listIndex = moveIndex(-2, targetList.size(), visibleCount, listIndex);
                    selectedTarget = (Target) targetList.elementAt(listIndex);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                }
                break;
            case -1:
                if (selectedTarget != null) {
                    listIndex = moveIndex(-1, targetList.size(), visibleCount, listIndex);
                    selectedTarget = (Target) targetList.elementAt(listIndex);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                }
                break;
            case -6:
            case -5:
                if (selectedTarget != null) {
                    selectedTargets[1] = selectedTarget;
                    updateSelection(true);
                    setTarget(eventCode, (byte) 30);
                }
                break;
            case -7:
                // Cancel clears the selection and returns to state 30 even when nothing was
                // chosen.
                updateSelection(false);
                setTarget(eventCode, (byte) 30);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the first formation entry into selectedTargets[0]. Its tab keys rebuild the list with
     * the four filters.
     */
    private void handleFormationKey(int key) {
        switch (key) {
            case -2:
                if (selectedTarget != null) {
                    listIndex = moveIndex(-2, targetList.size(), visibleCount, listIndex);
                    selectedTarget = (Target) targetList.elementAt(listIndex);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                }
                break;
            case -1:
                if (selectedTarget != null) {
                    listIndex = moveIndex(-1, targetList.size(), visibleCount, listIndex);
                    selectedTarget = (Target) targetList.elementAt(listIndex);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                }
                break;
            case -4:
                // There are four tabs, each mapped to one filter. The cursor and page restart at 0
                // because the filtered list is rebuilt.
                tabIndex = (byte) (++tabIndex % 4);
                switch (tabIndex) {
                    case 0:
                        this.filterAll(units.length + 2);
                        break;
                    case 1:
                        this.filterReady(units.length + 2);
                        break;
                    case 2:
                        this.filterRecipe(units.length + 2);
                        break;
                    case 3:
                        this.filterStatus(units.length + 2);
                        break;
                }
                listIndex = 0;
                pageOffset = 0;
                if (!targetList.isEmpty()) {
                    selectedTarget = (Target) targetList.elementAt(0);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                } else {
                    selectedTarget = null;
                }
                break;
            case -3:
                // Adding 3 steps back one tab without a negative remainder: tab 0 goes to 3.
                tabIndex = (byte) ((tabIndex + 3) % 4);
                switch (tabIndex) {
                    case 0:
                        this.filterAll(units.length + 2);
                        break;
                    case 1:
                        this.filterReady(units.length + 2);
                        break;
                    case 2:
                        this.filterRecipe(units.length + 2);
                        break;
                    case 3:
                        this.filterStatus(units.length + 2);
                        break;
                }
                listIndex = 0;
                pageOffset = 0;
                if (!targetList.isEmpty()) {
                    selectedTarget = (Target) targetList.elementAt(0);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                } else {
                    selectedTarget = null;
                }
                break;
            case -6:
            case -5:
                if (selectedTarget != null) {
                    selectedTargets[0] = selectedTarget;
                    updateSelection(true);
                    setTarget(eventCode, (byte) 30);
                }
                break;
            case -7:
                updateSelection(false);
                setTarget(eventCode, (byte) 30);
                break;
            default:
                break;
        }
    }

    private void handleCostKey(int key) {
        switch (key) {
            case -6:
            case -5:
                // Both picks are charged together, so selectedTargets[0] and [1] must already be
                // set. When gold is short, state 50 shows the message with returnState 52.
                // Otherwise the gold is taken here, once, before entering state 53.
                if (Counters.gold < selectedTargets[0].cost + selectedTargets[1].cost) {
                    returnState = 52;
                    message = GameData.messages[10];
                    waitTicks = 0;
                    setTarget(eventCode, (byte) 50);
                } else {
                    Counters.gold -= selectedTargets[0].cost + selectedTargets[1].cost;
                    message = GameData.messages[15];
                    waitTicks = 0;
                    setTarget(eventCode, (byte) 53);
                }
                break;
            case -7:
                setTarget(eventCode, (byte) 30);
                break;
            default:
                break;
        }
    }

    private void handleEndTurnKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                // This is the same reset as after using an item, but the list is ordered by power
                // before the first entry is picked.
                sortByPower();

                if (!releaseTarget(pendingTarget)) {
                    pendingTarget = null;
                    if (!targetList.isEmpty()) {
                        listIndex = 0;
                        pageOffset = 0;
                        selectedTarget = (Target) targetList.elementAt(listIndex);
                        drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                    } else {
                        selectedTarget = null;
                    }
                }
                setTarget(eventCode, (byte) 18);
                break;
            default:
                break;
        }
    }

    private void handleItemKey(int key) {
        switch (key) {
            case -2:
                if (selectedTarget != null) {
                    listIndex = moveIndex(-2, targetList.size(), visibleCount, listIndex);
                    selectedTarget = (Target) targetList.elementAt(listIndex);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                }
                break;
            case -1:
                if (selectedTarget != null) {
                    listIndex = moveIndex(-1, targetList.size(), visibleCount, listIndex);
                    selectedTarget = (Target) targetList.elementAt(listIndex);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                }
                break;
            case -4:
                // There are ten tabs: 0 to 4 filter the list and 5 to 9 reorder it.
                tabIndex++;
                tabIndex %= 10;
                switch (tabIndex) {
                    case 0:
                        this.filterAll(units.length);
                        break;
                    case 1:
                        this.filterReady(units.length);
                        break;
                    case 2:
                        this.filterRecipe(units.length);
                        break;
                    case 3:
                        this.filterStatus(units.length);
                        break;
                    case 4:
                        this.filterCost(units.length);
                        break;
                    case 5:
                        this.sortByName();
                        break;
                    case 6:
                        this.sortByLevel();
                        break;
                    case 7:
                        this.sortByCost();
                        break;
                    case 8:
                        this.sortByPower();
                        break;
                    case 9:
                        this.sortByOrder();
                        break;
                }
                listIndex = 0;
                pageOffset = 0;
                if (!targetList.isEmpty()) {
                    selectedTarget = (Target) targetList.elementAt(0);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                } else {
                    selectedTarget = null;
                }
                break;
            case -3:
                // Adding 9 steps back one tab: tab 0 goes to 9.
                tabIndex += 9;
                tabIndex %= 10;
                switch (tabIndex) {
                    case 0:
                        this.filterAll(units.length);
                        break;
                    case 1:
                        this.filterReady(units.length);
                        break;
                    case 2:
                        this.filterRecipe(units.length);
                        break;
                    case 3:
                        this.filterStatus(units.length);
                        break;
                    case 4:
                        this.filterCost(units.length);
                        break;
                    case 5:
                        this.sortByName();
                        break;
                    case 6:
                        this.sortByLevel();
                        break;
                    case 7:
                        this.sortByCost();
                        break;
                    case 8:
                        this.sortByPower();
                        break;
                    case 9:
                        this.sortByOrder();
                        break;
                }
                listIndex = 0;
                pageOffset = 0;
                if (!targetList.isEmpty()) {
                    selectedTarget = (Target) targetList.elementAt(0);
                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                } else {
                    selectedTarget = null;
                }
                break;
            case -6:
            case -5:
                if (selectedTarget != null) {
                    // Only kinds 10, 12, 13 and 16 lead to choosing a unit; other kinds ignore the
                    // confirm key. cursorIndex restarts at the first unit.
                    switch (selectedTarget.kind) {
                        case 10:
                        case 12:
                        case 13:
                        case 16:
                            pendingTarget = selectedTarget;
                            cursorIndex = 0;
                            setTarget(eventCode, (byte) 19);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -7:
                // Leaving clears selectedTarget so it is not carried over when the list is opened
                // again.
                selectedTarget = null;
                setTarget(eventCode, (byte) 4);
                break;
            default:
                break;
        }
    }

    private void handleUnitKey(int key) {
        switch (key) {
            case -7:
                setTarget(eventCode, (byte) 18);
                break;
            case -6:
            case -5:
                if (pendingTarget != null) {
                    switch (pendingTarget.kind) {
                        case 10:
                        case 12:
                        case 13: {
                            // The level requirement is checked before readiness and the restore
                            // checks, so a unit below it always gets message 27 first.
                            if (units[unitOrder[cursorIndex]].level < pendingTarget.requiredLevel) {
                                message = GameData.messages[27];
                                waitTicks = 0;
                                setTarget(eventCode, (byte) 20);
                                return;
                            }
                            if (pendingTarget.kind == 12 && !units[unitOrder[cursorIndex]].ready) {
                                message = GameData.messages[17];
                                waitTicks = 0;
                                setTarget(eventCode, (byte) 21);
                                return;
                            }
                            // These restore checks are skipped for kind 12. With health and energy
                            // both full, any item needing requiredA or requiredB is refused. With
                            // only health full, an item needing requiredA but not requiredB is
                            // refused. With only energy full, an item needing requiredB but not
                            // requiredA is refused. An item with both nonzero still works while
                            // either stat is below its maximum.
                            if (((Counters) units[unitOrder[cursorIndex]]).health == ((Counters) units[unitOrder[cursorIndex]]).maxHealth && units[unitOrder[cursorIndex]].energy == units[unitOrder[cursorIndex]].maxEnergy) {
                                if (pendingTarget.requiredA != 0 && pendingTarget.kind != 12) {
                                    message = GameData.messages[2];
                                    waitTicks = 0;
                                    setTarget(eventCode, (byte) 22);
                                    return;
                                }
                                if (pendingTarget.requiredB != 0 && pendingTarget.kind != 12) {
                                    message = GameData.messages[2];
                                    waitTicks = 0;
                                    setTarget(eventCode, (byte) 23);
                                    return;
                                }
                            } else if (((Counters) units[unitOrder[cursorIndex]]).health == ((Counters) units[unitOrder[cursorIndex]]).maxHealth) {
                                if (pendingTarget.requiredA != 0 && pendingTarget.requiredB == 0 && pendingTarget.kind != 12) {
                                    message = GameData.messages[2];
                                    waitTicks = 0;
                                    setTarget(eventCode, (byte) 22);
                                    return;
                                }
                            } else if (units[unitOrder[cursorIndex]].energy == units[unitOrder[cursorIndex]].maxEnergy && pendingTarget.requiredB != 0 && pendingTarget.requiredA == 0 && pendingTarget.kind != 12) {
                                message = GameData.messages[2];
                                waitTicks = 0;
                                setTarget(eventCode, (byte) 23);
                                return;
                            }
                            // assignTargets takes a Vector, so the single chosen unit is wrapped
                            // in one.
                            Vector vector = new Vector();
                            vector.addElement(units[unitOrder[cursorIndex]]);
                            assignTargets(vector, pendingTarget);
                            sortByName();
                            // When releaseTarget returns false, the used target is dropped and the
                            // selection restarts at the list's first entry. sortByName runs first,
                            // so that entry follows the new order. An empty list leaves
                            // selectedTarget null, which the list keys check before use.
                            if (!releaseTarget(pendingTarget)) {
                                pendingTarget = null;
                                if (!targetList.isEmpty()) {
                                    listIndex = 0;
                                    pageOffset = 0;
                                    selectedTarget = (Target) targetList.elementAt(listIndex);
                                    drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                                } else {
                                    selectedTarget = null;
                                }
                            }
                            return;
                        }
                        case 16: {
                            // Find the recipe entry that matches the selected unit
                            int index = -1;
                            boolean found = false;
                            for (int j = 0; j < GameData.recipeTable[pendingTarget.recipeId].length; j++) {
                                // Column 0 of a recipe row is matched against the unit's unitId,
                                // and column 1 gives the skill id compared below. The first
                                // matching row wins.
                                if (GameData.recipeTable[pendingTarget.recipeId][j][0] != units[unitOrder[cursorIndex]].unitId) continue;
                                index = j;
                                found = true;
                                break;
                            }
                            if (!found) {
                                // The refusal text for a unit with no row is chosen per recipe
                                // through recipeLimits[recipeId][1].
                                message = GameData.messages[GameData.recipeLimits[pendingTarget.recipeId][1]];
                                waitTicks = 0;
                                setTarget(eventCode, (byte) 25);
                                return;
                            }
                            if (units[unitOrder[cursorIndex]].level < pendingTarget.requiredLevel) {
                                message = GameData.messages[27];
                                waitTicks = 0;
                                setTarget(eventCode, (byte) 20);
                                return;
                            }
                            int skillIndex = -1;
                            for (int i = 0; i < ((Counters) units[unitOrder[cursorIndex]]).skills.length; i++) {
                                if (((Counters) units[unitOrder[cursorIndex]]).skills[i][0] != GameData.recipeTable[pendingTarget.recipeId][index][1]) continue;
                                skillIndex = i;
                                if (((Counters) units[unitOrder[cursorIndex]]).skills[i][1] >= GameData.recipeLimits[pendingTarget.recipeId][0]) {
                                    message = GameData.messages[28];
                                    waitTicks = 0;
                                    setTarget(eventCode, (byte) 26);
                                    return;
                                }
                                // With the check above, only a skill exactly one level below
                                // recipeLimits[recipeId][0] can be raised. With a limit of 5,
                                // level 4 goes to 5, level 5 is refused with message 28, and level
                                // 3 is refused with message 33. The loop stops at the first
                                // matching skill either way.
                                if (((Counters) units[unitOrder[cursorIndex]]).skills[i][1] >= GameData.recipeLimits[pendingTarget.recipeId][0] - 1) break;
                                message = GameData.messages[33];
                                waitTicks = 0;
                                setTarget(eventCode, (byte) 27);
                                return;
                            }
                            // If the unit has no skill matching the recipe row, skillIndex stays
                            // -1. The key press then ends with no message and no state change.
                            if (skillIndex >= 0) {
                                Counters counters2 = (Counters) units[unitOrder[cursorIndex]];
                                counters2.skills[skillIndex][1] = (short) (counters2.skills[skillIndex][1] + 1);
                                counters2 = (Counters) units[unitOrder[cursorIndex]];
                                // The cost column is recomputed from the skill's baseCost and the
                                // level just raised, so the increment above must run first.
                                counters2.skills[skillIndex][2] = (short) MathUtil.costForLevel(GameData.skillDefs[counters2.skills[skillIndex][0]].baseCost, ((Counters) units[unitOrder[cursorIndex]]).skills[skillIndex][1]);
                                occupyCell(pendingTarget.cellIndex);
                                message = GameData.messages[23];
                                waitTicks = 0;
                                setTarget(eventCode, (byte) 28);
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                // Every kind in the switch above returns, so this is reached only when
                // pendingTarget is null.
                message = GameData.messages[9];
                waitTicks = 0;
                setTarget(eventCode, (byte) 24);
                break;
            case -4:
                // cursorCount must be above zero; a remainder by zero throws ArithmeticException.
                cursorIndex = (byte) ((cursorIndex + 1) % cursorCount);
                break;
            case -3:
                cursorIndex = (byte) ((cursorIndex + cursorCount - 1) % cursorCount);
                break;
            default:
                break;
        }
    }

    /**
     * Message dismissers like this one react the same way to -5, -6 and -7: they reset waitTicks
     * and go to a fixed next state. Other keys are ignored.
     */
    private void handleConfirmKeyK(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 39);
                break;
        }
    }

    private void handleConfirmKeyL(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 40);
                break;
        }
    }

    private void handleConfirmKeyM(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 40);
                break;
        }
    }

    private void handleConfirmKeyN(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                // Returns to unit choice (state 19) without touching pendingTarget or cursorIndex,
                // so another unit can be tried.
                setTarget(eventCode, (byte) 19);
                break;
        }
    }

    private void handleConfirmKeyO(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 19);
                break;
        }
    }

    private void handleConfirmKeyP(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 19);
                break;
        }
    }

    private void handleConfirmKeyQ(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 19);
                break;
        }
    }

    private void handleConfirmKeyR(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 19);
                break;
        }
    }

    private void handleConfirmKeyS(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 19);
                break;
        }
    }

    private void handleConfirmKeyT(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 19);
                break;
        }
    }

    private void handleConfirmKeyU(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 19);
                break;
        }
    }

    private void handleAttackKey(int key) {
        switch (key) {
            case -2:
                if (this.visibleRows != null) {
                    this.listIndex = this.moveIndex(-2, this.visibleRows.length, this.visibleCount, this.listIndex);
                    this.drawCursor(this.cellGrid[units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][1] - 1][units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][0]], 132, 48, 0);
                    break;
                }
                break;
            case -1:
                if (this.visibleRows != null) {
                    this.listIndex = this.moveIndex(-1, this.visibleRows.length, this.visibleCount, this.listIndex);
                    this.drawCursor(this.cellGrid[units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][1] - 1][units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][0]], 132, 48, 0);
                    break;
                }
                break;
            case -3:
                this.listIndex = 0;
                // Skill rows in this class are laid out as [skill id, level, cost]. cellGrid is
                // indexed by level - 1, so skill levels shown here start at 1, and a level of 0
                // would index -1.
                this.pageOffset = 0;
                // listIndex and pageOffset are cleared before changing unit because they point
                // into the previous unit's rows. Adding cursorCount - 1 instead of subtracting 1
                // keeps the remainder from going negative: with 4 units, 0 goes to 3.
                this.cursorIndex = (byte) ((this.cursorIndex + this.cursorCount - 1) % this.cursorCount);
                focusUnit(units[this.unitOrder[this.cursorIndex]]);
                if (this.visibleRows != null) {
                    this.drawCursor(this.cellGrid[units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][1] - 1][units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][0]], 132, 48, 0);
                    break;
                }
                break;
            case -4:
                this.listIndex = 0;
                this.pageOffset = 0;
                this.cursorIndex = (byte) ((this.cursorIndex + 1) % this.cursorCount);
                focusUnit(units[this.unitOrder[this.cursorIndex]]);
                if (this.visibleRows != null) {
                    this.drawCursor(this.cellGrid[units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][1] - 1][units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][0]], 132, 48, 0);
                    break;
                }
                break;
            case -5:
            case -6:
                // Only skills with type 1 and targetMode 0 open the target choice. Energy is
                // compared with the skill cost before any target is picked, and targetIndex
                // restarts at the first unit.
                if (this.visibleRows != null && GameData.skillDefs[units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][0]].type == 1 && GameData.skillDefs[units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][0]].targetMode == 0) {
                    if (units[this.unitOrder[this.cursorIndex]].energy < units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][2]) {
                        message = GameData.messages[1];
                        this.waitTicks = 0;
                        setTarget(eventCode, (byte) 42);
                        break;
                    }
                    this.targetIndex = 0;
                    setTarget(eventCode, (byte) 40);
                }
                break;
            case -7:
                setTarget(eventCode, (byte) 4);
                break;
            default:
                break;
        }
    }

    private void handleMoveKey(int key) {
        switch (key) {
            case -3:
                // targetIndex walks unitOrder with the same cursorCount bound as cursorIndex.
                this.targetIndex = (byte) ((this.targetIndex + this.cursorCount - 1) % this.cursorCount);
                break;
            case -4:
                this.targetIndex = (byte) ((this.targetIndex + 1) % this.cursorCount);
                break;
            case -5:
            case -6:
                // Energy is checked again on commit. A target already at or above maxHealth is
                // refused before resolveAttack receives the skill id, level and cost.
                if (units[this.unitOrder[this.cursorIndex]].energy < units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][2]) {
                    message = GameData.messages[1];
                    this.waitTicks = 0;
                    setTarget(eventCode, (byte) 43);
                    break;
                }
                if (units[this.unitOrder[this.targetIndex]].health >= units[this.unitOrder[this.targetIndex]].maxHealth) {
                    message = GameData.messages[2];
                    this.waitTicks = 0;
                    setTarget(eventCode, (byte) 41);
                    break;
                }
                resolveAttack(units[this.unitOrder[this.cursorIndex]], units[this.unitOrder[this.targetIndex]], units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][0], units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][1], units[this.unitOrder[this.cursorIndex]].skills[this.visibleRows[this.listIndex]][2]);
                break;
            case -7:
                setTarget(eventCode, (byte) 39);
                break;
            default:
                break;
        }
    }

    private void handleConfirmKeyY(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 0);
                break;
        }
    }

    private void handleConfirmKeyZ(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 71);
                break;
        }
    }

    private void handleConfirmKeyAa(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 4);
                break;
        }
    }

    private void handleCloseToMenuKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 4);
                break;
        }
    }

    private void handleCloseToStartKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 0);
                break;
        }
    }

    private void handleSkillKey(int key) {
        switch (key) {
            case -4:
                orderIndex = 0;
                cursorIndex = (byte) ((cursorIndex + 1) % cursorCount);
                player = units[unitOrder[cursorIndex]];
                // Changing unit resets orderIndex to 0, which is slot 1 in slotOrder. It also
                // refreshes player before the cursor is drawn from that unit's equipment.
                drawCursor(cellTable[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
                break;
            case -3:
                orderIndex = 0;
                cursorIndex = (byte) ((cursorIndex + cursorCount - 1) % cursorCount);
                player = units[unitOrder[cursorIndex]];
                drawCursor(cellTable[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
                break;
            case -1:
                // Adding 5 modulo 6 steps back one slot: index 0 goes to 5.
                orderIndex += 5;
                orderIndex %= 6;
                // -1 marks an empty slot, and the cursor is then left where it was.
                if (player.equippedItems[slotOrder[orderIndex]] != -1) {
                    drawCursor(cellTable[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
                }
                break;
            case -2:
                ++orderIndex;
                orderIndex %= 6;
                if (player.equippedItems[slotOrder[orderIndex]] != -1) {
                    drawCursor(cellTable[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
                }
                break;
            case -5:
            case -6:
                // No slot list can be opened until GameData.unlocked[0] is set.
                if (!GameData.unlocked[0]) {
                    message = GameData.messages[25];
                    waitTicks = 0;
                    setTarget(eventCode, (byte) 15);
                    break;
                }
                // Slot 5, last in slotOrder, has no list here, so the confirm key does nothing on
                // it. tabIndex is set to match the filter so tab cycling in state 16 starts from
                // it.
                if (slotOrder[orderIndex] < 5) {
                    switch (slotOrder[orderIndex]) {
                        case 0:
                            GameBase.filterAll(GameBase.unitOrder[cursorIndex]);
                            tabIndex = 0;
                            break;
                        case 1:
                            GameBase.filterReady(GameBase.unitOrder[cursorIndex]);
                            tabIndex = 1;
                            break;
                        case 2:
                            GameBase.filterRecipe(GameBase.unitOrder[cursorIndex]);
                            tabIndex = 2;
                            break;
                        case 3:
                            GameBase.filterStatus(GameBase.unitOrder[cursorIndex]);
                            tabIndex = 3;
                            break;
                        case 4:
                            GameBase.filterCost(GameBase.unitOrder[cursorIndex]);
                            tabIndex = 4;
                            break;
                    }
                    listIndex = 0;
                    pageOffset = 0;
                    drawPanel(156, 64, 156, 16);
                    if (!targetList.isEmpty()) {
                        selectedTarget = (Target) targetList.elementAt(0);
                        drawCursor(cellTable[4][selectedTarget.cellIndex], 132, 48, 0);
                    } else {
                        selectedTarget = null;
                    }
                    setTarget(eventCode, (byte) 16);
                }
                break;
            case -7:
                setTarget(eventCode, (byte) 4);
                break;
            default:
                break;
        }
    }

    private void handleSkipKey(int key) {
        switch (key) {
            case -0x3: {
                cursorIndex = (byte)((cursorIndex + cursorCount - 1) % (int)cursorCount);
                break;
            }
            case -0x4: {
                cursorIndex = (byte)((cursorIndex + 1) % (int)cursorCount);
                break;
            }
            case -0x5: 
            case -0x6: 
            case -0x7: {
                setTarget(eventCode, (byte)4);
                break;
            }
        }
    }

    private void handleCommitKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                // The cell indices are read before the loop below clears selectedTargets, so this
                // order must be kept. Both selections and activeTarget must be non-null here.
                this.releaseCell(this.activeTarget.cellIndex);
                this.occupyCell(this.selectedTargets[0].cellIndex);
                this.occupyCell(this.selectedTargets[1].cellIndex);
                for (int i = 0; i < this.selectedTargets.length; ++i) {
                    this.selectedTargets[i] = null;
                }
                this.activeTarget = null;
                actionState = 0;
                this.setTarget(eventCode, (byte) 30);
                break;
        }
    }

    private void handleSpecialKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                // With flags[1] set and flags[15] clear, the state changes to 15 instead of
                // returning to 30, and waitTicks is left unchanged.
                if (GameData.flags[1] && !GameData.flags[15]) {
                    this.changeState((byte) 15);
                    break;
                }
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 30);
                break;
        }
    }

    private void handleBackKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 30);
                break;
        }
    }

    private void handleCloseKey2(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.waitTicks = 0;
                setTarget(eventCode, (byte) 14);
                break;
        }
    }

}
