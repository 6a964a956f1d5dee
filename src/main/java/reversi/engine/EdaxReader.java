/*
 * Reads the engine's text output line by line on its own thread until it is stopped or the stream
 * ends, logging each line. Lines starting "Edax plays" become a move posted to the view when
 * notify is set. Lines between pairs of "------+" rules are search rows, which fill the shared
 * currentLine with a clock, a player code and a principal variation.
 */
package reversi.engine;

import android.util.Log;

import java.io.BufferedReader;

import name.cyrotor.boobyreversi.ReversiView;

/**
 * Reads the output of the Edax Othello engine and passes moves and analysis to the view
 */
public final class EdaxReader extends AiSearch
{
    public boolean inBoardBlock = false;
    public BufferedReader reader;
    
    /** Converts a square such as "d3" to a board index (row * 9 + column); 0 for an invalid part */
    public final byte parseSquare(char x, char y)
    {
		if (x >= 'a' && x <= 'h') {
			x = (char)(x + 1 - 'a');
		} else if (x >= 'A' && x <= 'H') {
			x = (char)(x + 1 - 'A');
		} else {
			x = 0;
		}
		if (y >= '1' && y <= '8') {
			y = (char)(y - '0');
		} else {
			y = 0;
		}
        return (byte)(y * 9 + x);
    }
    
    public EdaxReader(final ReversiView view, BufferedReader rdr)
    {
        super(view, view.board, 5, view.game, false);
        reader = rdr;
    }

    @Override
    public void run()
    {
        String buf;
        short nodeClock = 0;

        currentLine = new Move();
        try {
        	while (!stopped) {
            	buf = reader.readLine();
        		if (buf == null) {
        			break;
        		}
                Log.v("EdaxCom", buf);
                if (notify) {
                	if (buf.startsWith("Edax plays")) {
                		// The square follows "Edax plays " at characters 11 and 12. Only
                		// flipData[0] changes, so the posted move carries the player and clock of
                		// the last search row.
                		currentLine.flipData[0] = parseSquare(buf.charAt(11), buf.charAt(12));
                		((ReversiView) view).postMove(currentLine);
                        // recordResult runs only if the entry two moves back lies at or past
                        // frontCount, has a player code from 99 to 101, and is 99 exactly when
                        // currentLine.player is 99.
                        if (moveLog.frontCount <= moveLog.moveCount - 2) {
                        	int player = moveLog.getPlayer(moveLog.moveCount - 2);
                            if (player >= 99 && player <= 101) {
                                if ((player == 99) == (currentLine.player == 99)) {
                                	recordResult();                        	
                                }
                            }
                        }
                	}
                }
                if (buf.startsWith("------+")) {
                    inBoardBlock = !inBoardBlock;
                } else if (inBoardBlock && buf.length() > 10) {
                    // Two digits at characters 9 and 10, with a '-' at character 8 as the sign;
                    // for example, "-12" gives -12.
                    nodeClock = (short)((buf.charAt(9) - '0') * 10 + buf.charAt(10) - '0'); 
                    if (buf.charAt(8) == '-') {
                    	nodeClock = (short)(-nodeClock);
                    }
                    currentLine.clock = nodeClock;
                    // A row without '@' at character 2 is a final-score row when the number in
                    // characters 3-4 brings discCount to 64 or more, for example 52 discs plus 12.
                    // A blank at character 7 gives player 100, anything else gives 101.
                    if (buf.charAt(2) != '@' && board.discCount + Integer.parseInt(buf.substring(3,5).trim()) >= 64) {
                    	//Final score
                        if (buf.charAt(7) == ' ') {
                            currentLine.player = 100;
                        } else {
                            currentLine.player = 101;
                        }
                    } else {
                        currentLine.player = 99;
                    }
                    // principal variation from column 53 on
                    byte lastBestMove = currentLine.flipData[0];
                    for (int i = 0; i < 10; i++) {
                    	int pos = 54 + i * 3;
                		byte sq = 0;
                    	if (pos < buf.length()) {                    		
                    		sq = parseSquare(buf.charAt(pos - 1), buf.charAt(pos));
                    	}
                        currentLine.flipData[i] = sq;
                    }
                    //best move is changed?
                    if (currentLine.flipData[0] != lastBestMove) {
                    	//highlight the changed position
                        ((ReversiView) view).highlightCell(currentLine.flipData[0], true);
                    }
                    if (buf.length() > 53) {
                    	//send real engine's output
						((ReversiView) view).postTrace(0, buf.substring(0, 14) + buf.substring(53));
                    }
                }
            }
        } catch (final Exception e) {
			Log.e("EdaxCom", "run", e);
		}
	}
}
