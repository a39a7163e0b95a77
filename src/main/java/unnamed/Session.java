package unnamed;

/** What a fight is about: the members who fight, the enemies, and the values its script passed. */
public class Session {
    public Counters[] party = new Counters[0];
    public Board[] boards = new Board[0];
    public short spawnType;
    public short dialogId;
    public byte dialogFile;
}
