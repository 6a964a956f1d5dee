package reversi.engine;

/**
 * Game record stored as a byte array.
 */
public final class BoardState {

    /**
     * An 18-byte header plus 16-byte entries: (1554 - 18) / 16 = 96 entries. rawFlags holds 2 more
     * bytes per entry, and 192 / 2 = 96.
     */
    public byte[] recordBytes = new byte[1554];
    public byte[] rawFlags = new byte[192];
    public int[] timers = new int[2];
    public short frontCount;
    public short moveCount;
    public short lastIndex;
    public long lastTimeMs;
    public boolean dirty;

    /**
     * Makes a board replaying moves up to a given index.
     * Sets the board parameters correctly, such as pass and side-to-move.
     */
    public void replay(Board pos, int i) {
        pos.reset();

        for(int p = 0; p < frontCount; ++p) {
            Move move = readMove(p);
            // Setup entries carry the cell in flipData[0] and its color. The padding
            // entry has cell 0 and is skipped.
            if(move.flipData[0] != 0) pos.cells[move.flipData[0]] = move.color;
        }

        // initRecord pads the setup so that an odd count means side 2 moves first.
        if((frontCount & 1) != 0) pos.sideToMove = 2;

        timers[0] = timers[1] = 0;

        for(int p = frontCount; p < i; ++p) {
            Move move = readMove(p);
            pos.undoPointer = 0;
            pos.play(move.flipData[0]);
            // Converts stored units back to ms. Example: elapsed 60 gives 60 / 3 * 50 = 1000.
            timers[p & 1] = move.elapsed / 3 * 50;
        }

        moveCount = (short)i;
    }

    public Move readMove(int index) {
        Move res = new Move();
        // Entry 0 starts at 18 and entry 95 at 1538, ending at byte 1553. Any index of 96 or more
        // throws ArrayIndexOutOfBoundsException.
        int offset = index * 16 + 18;

        res.player = recordBytes[offset];
        res.color = recordBytes[offset + 1];
        System.arraycopy(recordBytes,offset + 2,res.flipData,0,8);
        System.arraycopy(rawFlags,index * 2,res.flipData,8,2);
        res.clock = (short) readShort(offset + 10);
        // Two big-endian 16-bit halves, high half first.
        res.elapsed = (readShort(offset + 12) << 16) + readShort(offset + 14);
        return res;
    }

    /** Initialize header. */
    public void initRecord(Board pos, boolean init, int humanSides, int level) {
        writeShort(0, 10012);
        recordBytes[12] = (byte)(humanSides & 1);
        recordBytes[13] = (byte)(humanSides >> 1);
        recordBytes[15] = recordBytes[17] = (byte)level;
        // the initial position is stored only if init is set
        if(init) {
            int p = 0;
            // Only cells 10 through 80 are scanned.
            for(int n = 10; n <= 80; ++n) {
                byte color = pos.cells[n];
                if(color == 1 || color == 2) {	// black or white
                    recordBytes[p * 16 + 18 + 2] = (byte)n;
                    recordBytes[p * 16 + 18 + 1] = color;
                    ++p;
                }
            }
            // Pads with a cell-0 entry when stone parity disagrees with the side to move. Example:
            // 4 stones with side 2 to move gives 5 entries.
            if(((p & 1) != 0) ^ (pos.sideToMove == 2)) {
                // dummy move
                recordBytes[p * 16 + 18 + 2] = 0x00;
                ++p;
            }
            moveCount = frontCount = (short)p;
            lastIndex = (short)(p - 1);
            timers[0] = timers[1] = 0;
            lastTimeMs = System.currentTimeMillis();
            dirty = false;
        }
    }

    public synchronized void appendMove(Board pos, Move move) {
        // color is overwritten with the mover, 1 or 2.
        move.color = (byte)pos.sideToMove;
        long nowMs = System.currentTimeMillis();
        // Time since the last move is added to the mover's running total in ms.
        int elapsed = (int)(timers[pos.sideToMove-1] + nowMs - lastTimeMs);
        lastTimeMs = nowMs;
        timers[pos.sideToMove-1] = elapsed;
        // Example: 1000 ms gives 1000 / 50 * 3 = 60. Up to 49 ms is truncated.
        move.elapsed = elapsed / 50 * 3;
        pos.undoPointer = 0;
        pos.play(move.flipData[0]);
        writeMove(moveCount, move);
        lastIndex = moveCount;
        ++moveCount;
    }

    public void loadHeader() {
        // Single signed bytes; counts of at most 96 never sign-extend.
        frontCount = (short)(recordBytes[3]);
        lastIndex = (short)(recordBytes[5]);
        moveCount = (short)(recordBytes[7]);
    }

    public void saveHeader() {
        recordBytes[3] = (byte)frontCount;
        recordBytes[5] = (byte)lastIndex;
        recordBytes[7] = (byte)moveCount;
    }

    /** Puts a move on a given timeline index. */
    public final void writeMove(int index, Move move) {
        int offset = index * 16 + 18;
        recordBytes[offset + 0] = move.player;
        recordBytes[offset + 1] = move.color;
        System.arraycopy(move.flipData,  0, recordBytes, offset + 2, 8);
        System.arraycopy(move.flipData,  8, rawFlags, index * 2, 2);
        writeShort(offset + 10, move.clock);
        writeShort(offset + 12, move.elapsed >> 16);
        writeShort(offset + 14, move.elapsed);
        dirty = true;
    }

    public int getSquare(int index) {
        return recordBytes[index * 16 + 18 + 2];
    }

    public int getPlayer(int index) {
        return recordBytes[index * 16 + 18 + 0];
    }

    /** Reads 16-bit integer from the record. */
    public final int readShort(int index) {
        // Big-endian and unsigned, 0..65535.
        return ((recordBytes[index] & 0xFF) << 8) + (recordBytes[index + 1] & 0xFF);
    }

    /** Reads the signed 16-bit score of the entry at a given index. */
    public int readScore(int index) {
        return (short) readShort(index * 16 + 18 + 10);
    }

    /** Writes a 16-bit score at a given record offset. */
    public void writeScore(int offset, int value) {
        writeShort(offset, value);
    }

    /** Whether the computer plays side 1 or 2: its header byte, 11 + side, is zero. */
    public boolean isComputer(int side) {
        return recordBytes[side + 11] == 0x00;
    }

    /** Writes 16-bit integer to the record. */
    public final void writeShort(int index, int value) {
        recordBytes[index] = (byte)(value >> 8);
        recordBytes[index + 1] = (byte)(value);
    }

}
