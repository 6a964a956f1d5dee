package reversi.engine;

/**
 * One entry of a game record.
 */
public final class Move {

    public byte player;

    public byte color;

    /**
     * The first 8 bytes go into the entry; the last 2 go into rawFlags.
     */
    public byte flipData[] = new byte[10];

    public short clock;

    /**
     * Side's running time; 3 units per 50 ms.
     */
    public int elapsed;
}
