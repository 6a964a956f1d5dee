package reversi.engine;

/** Board representation for the game tree search, with an undo history of the moves played */
public final class Board
{
    /**
     * For each square (at index sq - 10) the start of its list of direction offsets,
     * which follow in this table; each list ends with 0
     */
    public final static byte DIRECTIONS[] = {
	    (8 * 13), (8 * 13),
	    (8 * 10), (8 * 10), (8 * 10), (8 * 10),
	    (8 * 13 + 4), (8 * 13 + 4), 0,

        (8 * 13), (8 * 13),
	    (8 * 10), (8 * 10), (8 * 10), (8 * 10),
	    (8 * 13 + 4), (8 * 13 + 4), 0,
        
	    (8 * 10 + 6), (8 * 10 + 6),
	    (8 * 8 + 7), (8 * 8 + 7), (8 * 8 +7), (8 * 8 + 7),
	    (8 * 11 + 4), (8 * 11 + 4), 0,

        (8 * 10 + 6), (8 * 10 + 6),
	    (8 * 8 + 7), (8 * 8 + 7), (8 * 8 +7), (8 * 8 + 7),
	    (8 * 11 + 4), (8 * 11 + 4), 0,

	    (8 * 10 + 6), (8 * 10 + 6),
	    (8 * 8 + 7), (8 * 8 + 7), (8 * 8 +7), (8 * 8 + 7),
	    (8 * 11 + 4), (8 * 11 + 4), 0,

	    (8 * 10 + 6), (8 * 10 + 6),
	    (8 * 8 + 7), (8 * 8 + 7), (8 * 8 +7), (8 * 8 + 7),
	    (8 * 11 + 4), (8 * 11 + 4), 0,
	    
	    (8 * 14), (8 * 14),
	    (8 * 12 + 2), (8 * 12 + 2), (8 * 12 + 2), (8 * 12 + 2),
	    (8 * 14 + 4), (8 * 14 + 4), 0,

        (8 * 14), (8 * 14),
	    (8 * 12 + 2), (8 * 12 + 2), (8 * 12 + 2), (8 * 12 + 2),
        (8 * 14 + 4), (8 * 14 + 4),

        -10, -9, -8, -1, 1, 8, 9, 10, 0,
        -1, 1, 8, 9, 10, 0,	-9,	-8, 1, 9, 10, 0,
        -10, -9, -1, 8, 9, 0, -10, -9, -8, -1, 1, 0,
        1, 9, 10, 0, -1, 8, 9, 0, -9, -8, 1, 0, -10, -9, -1, 0
    };

    /**
     * Indexed row * 9 + column, rows and columns 1-8; -1 outside the board
     * 0: empty, 1, 2: discs of the two sides
     */
    public final byte cells[] = new byte [92];
    /**
     * Starts at 4; each non-pass play adds one, and undo takes it back.
     */
    public int discCount;
    /** 1 or 2 */
    public int sideToMove; 

    /** Flipped squares, played square and flip count of each move, for undo */
	public final byte undoHistory[] = new byte [500];
	/** Next free position in undoHistory */
	public int undoPointer;
	/**
	 * Kept from the side to move's view: play adds 2 * flips + 1 for the mover, then negates.
	 * Flipping 3 from 0 gives 7, stored as -7.
	 */
	public int score;

	public Board()
	{
	    reset();        
    }

    public void reset()
    {
        int sq;
        int row;
        int col;

        // All 92 cells start as -1 so direction walks stop at the frame; only the 8x8 interior is
        // then cleared.
        for (sq = 0; sq < 92; sq++) {
            cells[sq] = -1;         // Outer area
        }
        for (row = 1; row <= 8; row++) {
        	for (col = 1; col <= 8; col++) {
        		cells[row * 9 + col] = 0; // Inner area
        	}
        }
        // Opening discs: side 1 on 41 and 49, side 2 on 40 and 50.
        cells[4 * 9 + 5] = 1;
        cells[5 * 9 + 4] = 1;
        cells[4 * 9 + 4] = 2;
        cells[5 * 9 + 5] = 2;
        discCount = 4;
        score = 0;
        sideToMove = 1; // side 1 moves first
        undoPointer = 0;
    }

    /**
     * check the board is matched to the input nodes
     * @param nodes
     * @return true if matched
     */
    public boolean matches(final byte nodes[])
    {
        // Squares 10 to 80 include the frame column between rows, so nodes needs at least 81
        // entries laid out like cells.
        for (int sq = 10; sq <= 80; sq++) {
            if (cells[sq] != nodes[sq]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the legal moves of the side to move
     * @param sortOrder if not null, receives the last legal move found at index 0
     * @return number of legal moves
     */
    public int listLegalMoves(byte sortOrder[])
    {
        // sortOrder[0] ends up with the highest-index legal move, and stays untouched when there
        // is none.
        int nodeCnt = 0;
        for (int sq = 10; sq <= 80; sq++) {
            if (cells[sq] == 0) {
                if (countFlips(sq) > 0) {
                    nodeCnt++;
                    if (sortOrder != null) {
                    	sortOrder[0] = (byte)sq;
                    }
                }
            }
        }
        return nodeCnt;
    }
    
	@Override
	public Object clone()
	{
		Board result = new Board();
		result.discCount = discCount;
		result.score = score;
		result.sideToMove = sideToMove;
		result.undoPointer = undoPointer;
		System.arraycopy(cells, 0, result.cells, 0, cells.length);
		// The history is copied too, so the clone can undo moves played before cloning.
		System.arraycopy(undoHistory, 0, result.undoHistory, 0, undoHistory.length);
		return result;
	}

    public int countFlips(int sq)
    {
        int opponent = 3 - sideToMove;
        int total = 0;
        int count;
        // Squares near an edge leave out the directions toward it, where an opponent disc and a
        // closing disc cannot both fit. Square 10 reads entry 0 = 104, whose list is 1, 9, 10, 0.
        int dirIndex = DIRECTIONS[sq - 10];
	    byte direction = DIRECTIONS[dirIndex];
		do {
            int pos = sq + direction;
			if (cells[pos] == opponent) {
                count = 0;
				do {
                    count++;
                    pos += direction;
				} while (cells[pos] == opponent);
				// After the run, any value above 0 is the mover's own disc; an empty cell or the
				// frame (-1) cancels the run.
				if (cells[ pos ] > 0) {
                    total += count;
				}
			}
		    direction = DIRECTIONS[++dirIndex];
		} while (direction != 0);
	    return total;    
    }


    /**
     * Plays a move at sq (0: pass) and flips discs
     * @return number of flipped discs
     */
    public int play(int sq)
    {
    	int cnt;
    	byte flipDisc;
    	int total = 0;
    	byte opponent = (byte)(3 - sideToMove);
    	// A pass (0) pushes only a count of 0 and hands the move over.
    	if (sq != 0) {
    	    int dirIndex = DIRECTIONS[sq - 10];
		    byte direction = DIRECTIONS[dirIndex];
    		do {
    			int pos = sq + direction;
    			if (cells[pos] == opponent) {
    				cnt = 0;
    				do {
    					++cnt;
    					pos += direction;
    				} while (cells[pos] == opponent);
    				flipDisc = cells[pos];
    				if (flipDisc == sideToMove) {
	    				total += cnt;
	    				do {
	    					pos -= direction;
	    					cells[pos] = (byte)sideToMove;
	    					// Each move's history entry holds its flipped squares, then the played
	    					// square, then the flip count; undo pops them in reverse.
	    					undoHistory[undoPointer++] = (byte) pos;
	    				} while (--cnt != 0);
    				}
    			}
    		     direction = DIRECTIONS[++dirIndex];
    		} while (direction != 0);
    		// nothing flipped: not a legal move, the board is left unchanged
    		if (total == 0) {
    			return total;
    		}
    		cells[sq] = (byte) sideToMove;
            undoHistory[undoPointer++] = (byte) sq;
    		score += total + total + 1;
    		discCount++;
    	}
    	// the flip count closes the move's entry in the history
    	undoHistory[undoPointer++] = (byte) total; 
    	// Negated so the score is seen from the side that moves next.
    	score = -score;
    	sideToMove = opponent;

    	return total;    
    }

    /**
     * Undo the last move
     */
    public void undo()
    {
    	score = -score;
		// Needs a move to undo (undoPointer > 0). A count of 0 is a pass: only the score sign and
		// the side revert.
		byte count = undoHistory[--undoPointer];
		if (count != 0) {
			score -= count + count + 1;
			discCount--;
			cells[undoHistory[--undoPointer]] = 0;
			do {
				// sideToMove is still the side that did not make the move, which owned the flipped
				// discs before.
				cells[undoHistory[--undoPointer]] = (byte)sideToMove;	
			} while (--count != 0);
		}
    	sideToMove = 3 - sideToMove;
    }
}
