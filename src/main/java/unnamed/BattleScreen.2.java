package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class BattleScreen extends BaseController {

    public byte modeByte;
    public AnimationFrame events[];
    public Vector activeIndices = new Vector();
    public Vector Game = new Vector();
    /**
     * -1 means no area is focused.
     */
    public int focusIndex = -1;
    public static SlotState slots[] = new SlotState[GameData.unitLimits[7]];
    /**
     * -1 means no event is running. It is set when tryFire fires and cleared at stage 4.
     */
    public static short ActiveEvent = -1;
    boolean busy;
    public byte actionIndex;
    public boolean flag;
    public boolean flagS;
    public short code;
    public byte eventPhase;
    /**
     * -1 means idle. step advances 0 to 4, and stage 4 returns it to -1.
     */
    public byte stage = -1;
    public short normal[];
    public short alt[];
    public ScriptCommand commands[];
    public byte bus[];
    public static byte boolVar;
    public static boolean small;
    public static GameState step;
    public static Engine handler;
    public static int num;
    public void activate(int index) {
        // conditionType 1 marks the event active. tickCounter counts only inactive targets, and
        // deactivate sets it back to 0.
        events[index].conditionType = 1;
        activeIndices.addElement(new Integer(index));
        for (int f = 0; f < events[index].info.length; f++) {
            if (events[index].info[f][0] == 1) {
                // Tile coordinates become pixels with one 16-pixel tile of margin on the left and
                // top. For example, x 3 and width 2 give minX 32 and maxX 32 + 32 + 16 = 80.
                int areaMinX = ((events[index].info[f][2] ) * 16) - (16);
                int areaMinY = ((events[index].info[f][3] ) * 16) - (16);
                int areaMaxX = areaMinX + (((events[index].info[f][4]) * 16)) + (16);
                int areaMaxY = areaMinY + (((events[index].info[f][5]) * 16)) + (16);
                // Each record is {id, minX, minY, maxX, maxY, event index}. focusIndex refers to a
                // position in Game.
                int data[]={events[index].info[f][1], areaMinX, areaMinY, areaMaxX, areaMaxY, index};
                Game.addElement(data);
            }
        }
    }
    public void advance(int index) {
        players[cursor].setState((byte)0, (boolean)true);
        // A negative index scans the active events in activation order and stops at the first one
        // that fires. Otherwise only the given event is tried, in immediate mode, which is the
        // only mode where row type 0 can count.
        if (index < 0) {
            for (int i = 0; i < activeIndices.size(); i++) {
                if (tryFire(((Integer)activeIndices.elementAt(i)).intValue(), (boolean)false)) {
                    break;
                }
            }
        } else {
            tryFire(index, (boolean)true);
        }
    }
    public void setStage(byte value) {
        stage = value;
    }
    private boolean tryFire(int index, boolean immediate) {
        // code records the last event tried, even when it does not fire.
        code = (short)index;
        int finalValue = 0;
        boolean result = false;

        for (int f = 0; f < events[index].info.length; f++) {
            switch ((events[index].info[f][0])) {
                case 0:
                    if ((immediate)) {
                        if ((events[index].info[f][1] == handler.respond) && (step != null)) {
                            if (events[index].info[f][2] == step.slot) {
                                finalValue++;
                            }
                        }
                    }
                    break;
                case 1:
                    if (focusIndex >= 0) {
                        finalValue++;
                        }
                    break;
                case 2:
                    if (checkStat((int)(events[index].info[f][1]), (int)(events[index].info[f][2]), (int)(events[index].info[f][3]))) {
                        finalValue++;
                    }
                    break;
                case 3:
                    if (checkItemCount((int)(events[index].info[f][1]), (int)(events[index].info[f][2]))) {
                        finalValue++;
                    }
                    break;
                // Unknown row types add nothing, so they block firing.
                default:
                    break;
            }
        }
        // The event fires only when every info row counted. An event with no info rows always
        // fires. Rows of an unknown type never count, so such an event never fires.
        if (finalValue >= events[index].info.length) {
           {if ((flag) && (!GameData.flags[1])) {
                flagS = true;
                setMode((byte)1);
                result = false;
                return result;
            } else {
                ActiveEvent = (short)index;
                setStage((byte)0);
                setPanel(stepValue, (byte)1);
                result = true;
                return result;
            }
           }
        }
        // On an immediate attempt that does not fire, the panel shows the stepped slot instead, as
        // long as the player has an action point left.
        if (immediate) {
            if (players[cursor].actionPoints >= 1) {
                if (step != null) {
                    setPanel(slots[step.slot].purge(), slots[step.slot].phase());
                }
            }
        }
        // focusIndex is cleared only when nothing fired. On a fire it survives until deactivate
        // removes that area from Game.
        if ((focusIndex >= 0)) {
            focusIndex = -1;
        }
        return false;
    }
    private boolean executeEvent(int index) {
        boolean result = false;

        switch (events[index].type) {
            case 0:
            // Type 0 ticks every branch, so actionIndex ends on the last branch and stage 3 loads
            // that branch's script.
            if (events[index].branches.length > 0) {
                for (int f = 0; f < events[index].branches.length; f++) {
                    actionIndex = (byte)f;
                    if (tickCounter(index, events[index].branches[f][0])) {
                        result = true;
                    }
                }
            }
                break;
            case 1:
                // Type 1 ticks only the branch the player selected. It then resets the selection
                // for the next menu.
                actionIndex = (byte)selectedIndex;
                if (tickCounter(index, events[index].branches[selectedIndex][0])) {
                    result = true;
                }
                selectedIndex = 0;
                break;
            case 2:
            if (events[index].check.length > 0) {
                for (int f = 0; f < events[index].check.length; f++) {
                    switch (events[index].check[f][0]) {
                    case 0:
                            // Unlike type 3, type 2 ticks the branch of every check that holds,
                            // and the last one sets actionIndex.
                            if ((checkItemCount((int)(events[index].check[f][1]), (int)(events[index].check[f][2])))) {
                            actionIndex = (byte)f;
                            if (tickCounter(index, events[index].branches[f][0])) {
                                result = true;
                            }
                            }
                        break;
                        default:
                            // Any code other than 0 is a stat check, with code - 1 as the player
                            // index. Code 1 reads players[0].
                            if (checkStat((int)(events[index].check[f][0])-1, (int)(events[index].check[f][1]), (int)(events[index].check[f][2]))) {
                                actionIndex = (byte)f;
                                if (tickCounter(index, events[index].branches[f][0])) {
                                    result = true;
                                }
                            }
                            break;
                    }
                }
            }
                break;
            case 3:
            {
                // checks run from the last one down; the first one that holds ends the scan
                boolean met = false;
                for (int f = events[index].check.length - 1; f >= 0; f--) {
                    switch (events[index].check[f][0]) {
                        case 0:
                            if (checkItemCount((int)(events[index].check[f][1]), (int)(events[index].check[f][2]))) {
                                met = true;
                                actionIndex = (byte)f;
                                if (tickCounter(index, events[index].branches[f][0])) {
                                    result = true;
                                }
                            }
                            break;
                        default:
                            // Only a failing stat check marks a watched event. A failing item
                            // check does nothing.
                            if (!checkStat((int)(events[index].check[f][0])-1, (int)(events[index].check[f][1]), (int)(events[index].check[f][2]))) {
                                for (int t = 0; t < watchedEvents.length; t++) {
                                    if ((index == watchedEvents[t])) {
                                        code1 = 0;
                                        watchedTriggered = true;
                                    }
                                }
                            } else {
                                met = true;
                                actionIndex = (byte)f;
                                if (tickCounter(index, events[index].branches[f][0])) {
                                    result = true;
                                }
                            }
                    break;
                }
                if (met == true) {
                    break;
                }
                }
            }
                break;
            default:
                break;
        }
        return result;
    }
    private void deactivate(int index) {
        // While busy, the event is not torn down and stays in activeIndices. Only the focused area
        // is dropped.
        if (!busy) {
            events[index].conditionType = 0;
            int f;
            if ((events[index].stepNumber >= 0)) {
                // Clearing the slot resets the animation only on entities of the carry that
                // handler currently responds to.
                slots[events[index].stepNumber].assign(events[index].stepNumber, events[index].carry, (short)-1, (byte)-1);
                if ((handler.respond == events[index].carry)) {
                    for (f = 0; f < handler.cx.entities.length; f++) {
                        if (handler.cx.entities[f].slot == events[index].stepNumber) {
                            handler.cx.entities[f].animDuration = -1;
                            handler.cx.entities[f].page = 0;
                            break;
                        }
                    }
                }
            }
            f = 0;
            while ((f < activeIndices.size())) {
                if ((((Integer)activeIndices.elementAt(f)).intValue() == index)) {
                    activeIndices.removeElementAt(f);
                    if ((focusIndex >= 0)) {
                        Game.removeElementAt(focusIndex);
                        focusIndex = -1;
                    }
                    break;
                }
                f++;
            }
            // The scan runs from the newest active event down. The most recently activated event
            // that shares this carry and step number takes the slot back, with its own slotValue.
            for (f = activeIndices.size() - (1); f >= 0; f--) {
                int value = ((Integer)activeIndices.elementAt(f)).intValue();
                if ((events[value].stepNumber >= 0)) {
                    if ((events[value].carry == events[index].carry)) {
                        if ((events[value].stepNumber == events[index].stepNumber)) {
                            // slotValue - 1 is narrowed to a byte, so a slotValue of 0 gives -1.
                            slots[events[value].stepNumber].assign(events[value].stepNumber, events[value].carry, (short)value, (byte)(events[value].slotValue - 1));
                            if ((handler.respond == events[value].carry)) {
                                for (int t = 0; t < handler.cx.entities.length; t++) {
                                    if (handler.cx.entities[t].slot == events[value].stepNumber) {
                                        handler.cx.entities[t].animDuration = (byte)(events[value].slotValue - 1);
                                        handler.cx.entities[t].page = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // Rows with -1 in column 1 name no slot and are skipped.
            for (f = 0; f < events[index].resetRequests.length; f++) {
                if (events[index].resetRequests[f][1] != -1) {
                    slots[events[index].resetRequests[f][1]].release(events[index].resetRequests[f][1], events[index].resetRequests[f][0], events[index].resetRequests[f][2], (byte)events[index].resetRequests[f][3]);
                }
            }
        } else {
            focusIndex = -1;
        }
    }
    public void step(int index) {
        switch ((stage)) {
          case 0:
          {
            call(events[index].kind, events[index].kinds);
            // Only type 1 waits at stage 1 for a menu choice. Both stage 1 and stage 2 go on to
            // execute.
            if ((events[index].type !=1)) {
                setStage((byte)2);
            } else {
                setStage((byte)1);
                  if ((stepValue == 1)) {
                        selectedIndex = 0;
                    scrollPos = 0;
                    // The panel height allows two 16-pixel rows per branch plus 18. Three branches
                    // give 3 * 2 * 16 + 18 = 114.
                    openPanel(156, ((events[ActiveEvent].branches.length * 2) * 16) + 18, 156, 32);
                        sizePanel(events[ActiveEvent].branches.length);
                    for (int f = 0; f < events[ActiveEvent].branches.length; f++) {
                            int value = (int)events[ActiveEvent].branches[f][0];
                        if ((value < 0 || value == ActiveEvent)) {
                                // A self-reference uses frame 0 of set 9. A negative target -n
                                // uses frame n - 1, so -2 shows frames[9][1].
                                drawCell(frames[9][(value == ActiveEvent) ? 0 : (int)(Math.abs(value)) - 1], 144, 32, f);
                        } else {
                                drawCell(frames[10][value], 144, 32, f);
                            }
                    }
                    setPanel(stepValue, (byte)2);
                }
            }
          }
            break;
        case 1:
        case 2:
            // executeEvent returns true only when some branch pointed back at this event itself.
            // Stage 4 relies on that value to keep the event active.
            busy = executeEvent(index);
            setStage((byte)3);
            break;
        case 3:
            if (events[index].branches.length > 0) {
                // The script id and file part come from columns 1 and 2 of the branch chosen
                // during execution.
                loadEvent((short)events[index].branches[actionIndex][1], (byte)(events[index].branches[actionIndex][2]));
                actionIndex = 0;
            }
            setStage((byte)4);
            break;
        case 4:
            // deactivate must run before busy is cleared, because it reads busy to decide whether
            // to tear the event down.
            deactivate(index);
            busy = false;
            ActiveEvent = -1;
            stage = -1;
            setPanel(stepValue, (byte)0);
            break;
        }
    }
    /**
     * Returns true only for a self-reference. A negative target does nothing. An inactive target
     * collects one tick per call and is activated once plug reaches plugLimit; with plugLimit 3 it
     * takes three ticks. A target that is already active is left unchanged.
     */
    private boolean tickCounter(int index, int targetIndex) {
        boolean result = false;

        if (targetIndex < 0) {
            result = false;
        } else if ((targetIndex == index)) {
            result = true;
        } else if (events[targetIndex].conditionType == 0) {
            events[targetIndex].plug++;
            if ((events[targetIndex].plug >= events[targetIndex].plugLimit )) {
                // Activating event 14 arms flag, which tryFire reads on its next match.
                if (targetIndex == 14) {
                    flag = true;
                }
                events[targetIndex].plug = 0;
                activate(targetIndex);
                if (events[targetIndex].stepNumber >= 0) {
                    slots[events[targetIndex].stepNumber].assign(events[targetIndex].stepNumber, events[targetIndex].carry, (short)targetIndex, (byte)(events[targetIndex].slotValue - 1));
                    if (handler.respond == events[targetIndex].carry) {
                        for (int f = 0; f < handler.cx.entities.length; f++) {
                            if (handler.cx.entities[f].slot == events[targetIndex].stepNumber) {
                                handler.cx.entities[f].animDuration = (byte)(events[targetIndex].slotValue - 1);
                                handler.cx.entities[f].page = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    private boolean checkItemCount(int identifier, int threshold) {
        boolean result = false;

        // Amounts are summed over all stacks with the same id. An empty inventory satisfies only a
        // threshold of 0, and a threshold of 0 always holds.
        if (inventory.size() != 0) {
            int totalAmount = 0;
            int size = 0;
            inventoryEnum = inventory.elements();
            while (inventoryEnum.hasMoreElements()) {
                currentItem = (Para)inventoryEnum.nextElement();
                if (identifier == currentItem.id) {
                    totalAmount += currentItem.amount;
                }
            }
            size = totalAmount;
            // currentItem and inventoryEnum are shared fields, so the scan leaves currentItem
            // cleared for other users.
            currentItem = null;
            if (size >= threshold) {
                result = true;
            }
        } else if (threshold == 0) {
                result = true;
                }

        return result;
    }
    private boolean checkStat(int index, int stat, int requiredValue) {
        boolean result = false;
        switch (stat) {
        case 0:
            // HP must match exactly. Every other stat is a minimum.
            if (players[index].hp == requiredValue) {
                result = true;
            }
            break;
        case 1:
            if (players[index].level >= requiredValue) {
                result = true;
            }
            break;
        case 2:
            // Stats 2 and 10 require the player to be a PlayerState.
            if (((PlayerState)players[index]).kills >= requiredValue) {
                result = true;
            }
            break;
        case 3:
            if (players[index].str >= requiredValue) {
                result = true;
            }
            break;
        case 4:
            if (players[index].dex >= requiredValue) {
                result = true;
            }
            break;
        case 5:
            if (players[index].agi >= requiredValue) {
                result = true;
            }
            break;
        case 6:
            if (players[index].int_ >= requiredValue) {
                result = true;
            }
            break;
        case 7:
            if (players[index].wis >= requiredValue) {
                result = true;
            }
            break;
        case 8:
            if (players[index].luk >= requiredValue) {
                result = true;
            }
            break;
        case 9:
            if (players[index].def >= requiredValue) {
                result = true;
            }
            break;
        case 10:
            if (((PlayerState)players[index]).deaths >= requiredValue) {
                result = true;
            }
            break;
        case 11:
            // Gold, steps and turns are read from PlayerState statics and ignore the player index.
            if (PlayerState.gold >= requiredValue) {
                result = true;
            }
            break;
        case 12:
            if (PlayerState.steps >= requiredValue) {
                result = true;
            }
            break;
        case 13:
            if (PlayerState.turns >= requiredValue) {
                result = true;
            }
            break;
        case 14:
            if (players[index].spd >= requiredValue) {
                result = true;
            }
            break;
        default:
            break;
        }
        return result;
    }
    private void splitActiveIndices() {
        int f;
        int count1 = 0;
        int count2 = 0;
        for (f = 0; f < activeIndices.size(); f++) {
            int index = ((Integer)activeIndices.elementAt(f)).intValue();
            // Only events with state 1 are listed. The first pass sizes the arrays and the second
            // fills them in activeIndices order.
            if (events[index].stateType == 0 && events[index].state == 1) {
                count1++;
            } else if (events[index].stateType == 1 && events[index].state == 1) {
                count2++;
                }
            }

        normal = new short[count1];
        alt = new short[count2];
        count1 = 0;
        count2 = 0;

        for (f = 0; f < activeIndices.size(); f++) {
            int index = ((Integer)activeIndices.elementAt(f)).intValue();
            if (events[index].stateType == 0 && events[index].state == 1 && normal.length > 0) {
                normal[count1] = (short)index;
                count1++;
            } else if (events[index].stateType == 1 && events[index].state == 1 && alt.length > 0) {
                alt[count2] = (short)index;
                count2++;
            }
        }
    }
    public void loadEvent(short event, byte part) {
        // -1 in either part means the branch has no script, and the panel is left as it is.
        if (event == -1 || part == -1) {
        return;
        }
        parseEvents(event, part);
        boolVar = 1;
        small = false;
        setPanel(stepValue, (byte)3);
    }
    private void parseEvents(short event, byte part) {
        readEventData(event, part);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bus));
        Vector tempActions = new Vector();
        int totalBytesRead = 0;
        try {
            // each record: opcode, blocking flag, then the opcode's own fields
            while (totalBytesRead < bus.length) {
                ScriptCommand cmd = new ScriptCommand();
                cmd.opcode = dis.readShort();
                cmd.blocking = dis.readBoolean();
                switch ((cmd.opcode)) {
                    case 0:
                        cmd.targetType = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.direction = dis.readByte();
                        cmd.moveMode = dis.readByte();
                        cmd.effectType = dis.readByte();
                        cmd.effectId = dis.readShort();
                        cmd.effectParam = dis.readByte();
                        cmd.speed = dis.readByte();
                        cmd.layer = dis.readByte();
                    break;
                    case 1:
                        cmd.targetType = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.destX = dis.readShort();
                        cmd.destY = dis.readShort();
                        cmd.direction = dis.readByte();
                        cmd.layer = dis.readByte();
                        break;
                    case 2:
                        cmd.targetType = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.destX = dis.readShort();
                        cmd.destY = dis.readShort();
                        cmd.effectType = dis.readByte();
                        cmd.effectId = dis.readShort();
                        cmd.effectParam = dis.readByte();
                        cmd.speed = dis.readByte();
                        cmd.enabled = dis.readBoolean();
                        break;
                    case 3:
                        cmd.targetType = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.enabled = dis.readBoolean();
                        break;
                    case 4:
                        cmd.values[0] = dis.readShort();
                        cmd.values[1] = dis.readShort();
                        cmd.values[2] = dis.readShort();
                        break;
                    case 5:
                        cmd.targetId = dis.readShort();
                        break;
                    case 6:
                        cmd.targetId = dis.readShort();
                        break;
                    case 7:
                        cmd.targetId = dis.readShort();
                        cmd.count = dis.readByte();
                        break;
                    case 8:
                        cmd.messageId = dis.readShort();
                        cmd.messageStyle = dis.readByte();
                        break;
                    case 9:
                        cmd.messageId = dis.readShort();
                        cmd.messageStyle = dis.readByte();
                        cmd.portrait = dis.readByte();
                        cmd.firstOption = dis.readShort();
                        cmd.secondOption = dis.readShort();
                        break;
                    case 10:
                        cmd.messageId = dis.readShort();
                        cmd.messageStyle = dis.readByte();
                        break;
                    case 11:
                        cmd.category = dis.readByte();
                        cmd.style = dis.readByte();
                        cmd.duration = dis.readShort();
                        break;
                    case 12:
                        cmd.optionCount = dis.readByte();
                        // These read options.length values, not optionCount. The record size must
                        // match the array length.
                        for (int i = 0; i < cmd.options.length; i++) {
                            cmd.options[i] = dis.readShort();
                        }
                        cmd.defaultOption = dis.readShort();
                        cmd.messageId = dis.readShort();
                        cmd.messageStyle = dis.readByte();
                        break;
                    case 13:
                        cmd.source = dis.readShort();
                        cmd.value = dis.readShort();
                        cmd.destX = dis.readShort();
                        cmd.destY = dis.readShort();
                        cmd.direction = dis.readByte();
                        break;
                    case 14:
                        cmd.relative = dis.readBoolean();
                        cmd.layerIndex = dis.readByte();
                        cmd.frameIndex = dis.readByte();
                        cmd.effectId = dis.readShort();
                        cmd.value = dis.readShort();
                        break;
                    case 15:
                        cmd.mapId = dis.readShort();
                        cmd.mapX = dis.readShort();
                        cmd.mapY = dis.readShort();
                        cmd.effectType = dis.readByte();
                        cmd.effectId = dis.readShort();
                        cmd.effectParam = dis.readByte();
                        break;
                    case 16:
                        cmd.flagIndex = dis.readByte();
                        cmd.flagValue = dis.readByte();
                        break;
                    case 17:
                        cmd.varIndex = dis.readByte();
                        cmd.operation = dis.readByte();
                        cmd.operand = dis.readInt();
                        cmd.jumpTarget = dis.readShort();
                        break;
                    case 18:
                        cmd.operation = dis.readByte();
                        cmd.jumpTarget = dis.readByte();
                        cmd.value = dis.readShort();
                        break;
                    case 21:
                        cmd.targetType = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.state = dis.readByte();
                        cmd.effectId = dis.readShort();
                        break;
                    case 22:
                        cmd.varIndex = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.jumpTarget = dis.readShort();
                        cmd.operand = dis.readInt();
                        break;
                    case 23:
                        cmd.locked = dis.readBoolean();
                        break;
                    case 24:
                        cmd.mapId = dis.readShort();
                        cmd.mapX = dis.readShort();
                        cmd.mapY = dis.readShort();
                        cmd.effectType = dis.readByte();
                        cmd.effectId = dis.readShort();
                        cmd.effectParam = dis.readByte();
                        break;
                    case 25:
                        cmd.targetId = dis.readShort();
                        for (int f = 0; f < cmd.options.length; f++) {
                            cmd.options[f] = dis.readShort();
                        }
                        cmd.optionCount = dis.readByte();
                        break;
                    case 26:
                        cmd.destX = dis.readShort();
                        cmd.destY = dis.readShort();
                        cmd.style = dis.readByte();
                        break;
                    case 27:
                        cmd.varIndex = dis.readByte();
                        cmd.minValue = dis.readByte();
                        cmd.maxValue = dis.readByte();
                        break;
                    case 28:
                        cmd.fadeType = dis.readByte();
                        cmd.instant = dis.readBoolean();
                        break;
                    case 29:
                        cmd.x = dis.readByte();
                        cmd.y = dis.readByte();
                        break;
                    case 30:
                        cmd.varIndex = dis.readByte();
                        cmd.operation = dis.readByte();
                        break;
                }
                // The loop stops on the byte count from GameData.commandSizes, not on what was
                // actually read. Each table entry must equal the full record length for its
                // opcode, including the 3-byte opcode and flag header. Otherwise later records are
                // read misaligned, or the stream runs out and the exception below ends the parse.
                totalBytesRead += GameData.commandSizes[cmd.opcode];
                tempActions.addElement(cmd);
            }
            dis.close();
            dis = null;
            commands = new ScriptCommand[tempActions.size()];
            for (int i = 0; i < commands.length; i++) {
                commands[i] = (ScriptCommand)tempActions.elementAt(i);
            }
            tempActions.removeAllElements();
            tempActions = null;
        } catch (Exception e) {
            dis = null;
        } finally {
            bus = null;
        }
    }
    private void readEventData(short event, byte part) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream( "/bin/event" + part + ".bin"));
        try {
            // index table: entry count, then per entry the event id, data size and data offset
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                short currentEvent = dis.readShort();
                if (event == currentEvent) {
                    int eventSize = dis.readInt();
                    int offset = dis.readInt();
                    bus = new byte[eventSize];
                    // The offset is skipped from the current position, which is just past the
                    // matching entry's offset field. It is therefore relative to the end of that
                    // entry, not to the start of the file. For example, with a match in the first
                    // entry the data starts at byte 12 + offset.
                    dis.skip(offset);
                    break;
                } else {
                    // The id has already been read, so skipping 8 passes over the size and offset
                    // fields of a 10-byte entry.
                    dis.skip(8);
                }
            }
            dis.read(bus);
            dis.close();
            dis = null;
        } catch (Exception e) {
            dis = null;
        }
    }
}
