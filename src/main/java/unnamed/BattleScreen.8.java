package unnamed;

public class BattleScreen extends GameBase {

    // menu choice (-1 = none)
    public byte menuChoice = -1;

    public ScriptCommand[] actors;

    public static short maxTurns;

    public static boolean finished;

    public boolean bannerVisible;

    public short bannerTicks;

    public int remainingTurns;

    public int totalTurns;

    public static TileMap tileMap;

    private void handleFunctionKeyA(int i1) {
        switch (i1) {
            case -7:
            case -6:
            case -5:
                // Jumps to state 13 only when flag 1 is set and flag 13 is clear. Otherwise it
                // clears lastStep and targets 59.
                if (GameData.flags[1] && !GameData.flags[13]) {
                    changeState((byte) 13);
                } else {
                    lastStep = 0;
                    setTarget(targetId, (byte) 59);
                }
                break;
        }
    }

    private void handleFunctionKeyB(int i1) {
        switch (i1) {
            case -7:
            case -6:
            case -5:
                // The list is rebuilt before the cursor goes back to 0,0, so the cursor starts on
                // the first entry of the new list.
                buildFollowerList();
                cursorRow = 0;
                cursorCol = 0;
                setTarget(targetId, (byte) 58);
                break;
        }
    }

    private void handleFunctionKeyC(int i1) {
        switch (i1) {
            // Only -7 and -6 are handled here. Unlike the other two handlers, -5 does nothing.
            case -7:
                lastStep = 0;
                setTarget(targetId, (byte) 71);
                break;
            case -6:
                pendingKey = 'G';
                changeState((byte) 2);
                break;
        }
    }



    // -----------------------------------------------------------------------
    // Reset helpers
    // -----------------------------------------------------------------------

    // Partial reset of the session values.
    public void resetSession() {
        // Needs slots[activeSlot] to be non-null. The menu choice, queues and board are left as
        // they are.
        slots[activeSlot].slotRef = -1;
        // These fields are static, so clearing them affects every instance.
        maxTurns       = 0;
        finished       = false;
        actors         = null;
        tileMap        = null;
        Counters.visitedBits = false;
    }

    // Resets the game state to its initial values and clears the
    // queues and the board cells.
    public void resetAll() {
        menuChoice    = -1;
        scrollRow     = 0;
        scrollCol     = 0;
        Counters.stepCounter = 0;
        Counters.activeIndices = 0;
        Counters.hitCounter = 0;
        Counters.cleared = false;

        // The queues are emptied in place, so code holding them keeps the same objects.
        eventQueue.removeAllElements();
        messageQueue.removeAllElements();

        // Clear all board cell references so the map data can be GC'd.
        if (Board.cells != null) {
            for (int i1 = 0; i1 < Board.cells.length; i1++) {
                Board.cells[i1] = null;
            }
            // Once null, a repeated call skips the loop.
            Board.cells = null;
        }
        Board.visitCount = 0;
        Board.dialogEntries = 0;
        bannerVisible = false;
        bannerTicks   = 0;
    }
}
