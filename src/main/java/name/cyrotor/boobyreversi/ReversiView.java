/*
 * Draws and drives a Reversi board on a SurfaceView, turning touches, hover and D-pad keys into
 * moves, and showing results, review hints and TalkBack text. A player move goes through
 * playSelectedMove into the game record and the engine. requestComputerMove then starts a local
 * AiSearch thread, or uses the opening book and text commands of an EdaxEngine. Finished moves
 * come back as message 1 on the main-thread MoveHandler, which appends them and calls
 * refreshGameState. That method recounts legal moves, detects the end of the game and repaints
 * through refreshBoard and drawBoard. The board cells use a 9-wide layout where square = row * 9 +
 * column with row and column 1..8, so squares 10..80 hold every playable cell and border cells
 * hold -1.
 */
package name.cyrotor.boobyreversi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import reversi.engine.EdaxEngine;
import reversi.engine.BoardState;
import reversi.engine.Move;
import reversi.engine.ViewSink;
import reversi.engine.core.MoveListener;
import reversi.engine.ReversiActivity;
import reversi.engine.Board;
import reversi.engine.AiSearch;
import reversi.engine.NetRankThread;

import java.util.Arrays;

import name.cyrotor.boobyreversi.lite.R;

/**
 * Implements the surface callbacks so drawing only happens between surfaceChanged and
 * surfaceDestroyed, tracked by surfaceReady.
 */
public class ReversiView extends SurfaceView implements SurfaceHolder.Callback, ViewSink, MoveListener {
    public final Paint linePaint;
    public final Paint piecePaint;
    public final Handler uiHandler;
    /**
     * Static and set in every constructor, so the last view built decides the colour used by
     * drawBoard and drawDiscBitmap.
     */
    public static int backgroundColor;

    public final SoundPool soundPool;
    public final int clickSoundId;
    public Vibrator vibrator;

    /**
     * The displayed position; searches always get a clone of it, so a running search never touches
     * what is drawn.
     */
    public final Board board = new Board();
    public final BoardState game = new BoardState();
    /**
     * True when both sides are human; requestComputerMove then only hands the turn back instead of
     * searching.
     */
    public boolean manual;
    /**
     * Set only for a fresh non-manual game; a finished game then uploads its result once, and undo
     * or a new game drops it through finishGame.
     */
    public boolean rankingPending;
    public boolean inReview;
    /**
     * Values of 5 and above send the search to an EdaxEngine when that engine is present; lower
     * values run the built-in AiSearch.
     */
    public int searchLevel;
    public AiSearch searchThread;
    /**
     * gameState is 1 while a human may move, 3 while the computer searches, and 4 once neither
     * side can move. gameIndex holds the move count saved when the player last moved, which undo
     * replays back to.
     */
    public int gameState, gameIndex;

    /**
     * Filled outside this view; drawReviewHints reads its player code and flipData to choose
     * between book hints and search hints.
     */
    public Move hintMove;
    /**
     * Indexed by square number, so it must hold at least 81 entries.
     */
    public short[] moveScores;
    /**
     * The result string of the last finished game, shown again when review steps past the last
     * recorded move; 0 means none.
     */
    public int statusRes;

    public final AccessibilityManager accessibilityManager;
    public ReversiActivity activity;
    public SharedPreferences prefs;
    /**
     * Layout in pixels, recomputed in surfaceChanged; offsetX and offsetY are the top-left corner
     * of the grid inside the surface.
     */
    public int cellSize, offsetX, offsetY, pieceSize;
    public int strokeWidth;
    public int boardColor;
    public boolean surfaceReady, touchHeld;
    /**
     * The colours currently on screen, one per cell index. refreshBoard compares it with
     * board.cells to find discs that need a flip animation, then copies the board over it.
     */
    public final byte[] lastBoard = new byte[92];
    /**
     * Slot 0 is unused. Slots 1..7 are flip frames from black to white, 8 and 9 are faded black
     * and white previews, and 10 and 11 are the half-size turn indicators.
     */
    public final Bitmap[] pieceBitmaps = new Bitmap[12];
    /**
     * selectedSquare is a cell index, or 0 when no cell is selected.
     */
    public int legalMoveCount, selectedSquare;
    /**
     * Reused for the human's own move in playSelectedMove and as the legal-move list written by
     * refreshGameState.
     */
    public final Move computerMove = new Move();
    /**
     * When true, refreshGameState keeps the pass button shown and focused even if the player has
     * legal moves.
     */
    public boolean keepFocus = false;

    public ReversiView(Context context, AttributeSet attr) {
        super(context, attr);
        setFocusableInTouchMode(true);
        // Without this registration surfaceChanged never runs, surfaceReady stays false, and
        // nothing is drawn.
        getHolder().addCallback(this); // register this as callback to get surface events

        // The context must be a ReversiActivity, or this cast throws; many methods reach the
        // activity's buttons and engine through this field.
        activity = (ReversiActivity) context;
        backgroundColor = getResources().getColor(R.color.mainBackground);
        uiHandler = new MoveHandler(Looper.getMainLooper());
        linePaint = new Paint();
        piecePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // One stream is enough for the single click sound played on each flip.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        clickSoundId = soundPool.load(context, R.raw.click, 1);
        accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // resetBoard must run before initRecord so the record starts from the fresh position.
        resetBoard();
        game.initRecord(board, true, 1, 1);
    }

    /**
     * Stops any running search, stops an engine that is thinking (state 3), and leaves review mode
     * without replaying the record.
     */
    public final void resetSearch() {
        if (searchThread != null)
            searchThread.stopSearch(false);
        if (gameState == 3)
            activity.engine.sendCommand("stop");
        endReview(false);
        setKeepScreenOn(true);
        // Clearing statusRes stops review from showing an old game's result.
        statusRes = 0;
    }

    /**
     * Continues a stored game: replays the record to its last move, then hands the turn to the
     * computer or the human.
     */
    public void startGame() {
        resetSearch();
        // The level comes from byte 15 of the record and is capped at 5, so anything higher still
        // selects the EdaxEngine branch.
        searchLevel = Math.min(game.recordBytes[15], 5);
        game.replay(board, game.lastIndex + 1);
        selectedSquare = 0;
        manual = false;
        if (game.isComputer(board.sideToMove)) {
            requestComputerMove(false);
        } else {
            // When neither side is a computer, manual mode keeps requestComputerMove from ever
            // starting a search.
            if (!game.isComputer(3 - board.sideToMove))
                manual = true;
            refreshGameState(1, false);
        }
    }

    /**
     * Rewinds to the index saved in gameIndex when the player last moved, so one undo also removes
     * the computer's reply.
     */
    public void undo() {
        if (gameState == 3) {
            if (searchThread != null)
                searchThread.stopSearch(false);
            if (gameState == 3)
                activity.engine.sendCommand("stop");
        }
        // engine.outOfSync forces the position to be resent before the next Edax search. finishGame
        // ends ranking for this game.
        int lastIndex = gameIndex;
        gameIndex = game.moveCount;
        game.replay(board, lastIndex);
        activity.engine.outOfSync = true;
        refreshBoard(false);
        selectedSquare = game.getSquare(gameIndex);
        setPlayNewGameButtonVisibility(INVISIBLE);
        refreshGameState(1, false);
        finishGame();
    }

    /**
     * Shows only top-level (depth 0) traces and only when the trace preference is on. Any pending
     * trace is removed first, so the status line shows just the newest one.
     */
    public void postTrace(int depth, final String str) {
        if (depth == 0 && prefs.getBoolean("ftrace", false)) {
            uiHandler.removeMessages(2);
            uiHandler.sendMessage(uiHandler.obtainMessage(2, str));
        }
    }

    /**
     * Starts the computer's turn. It sets state 3 through refreshGameState, which may instead end
     * the game (state 4). The increment on thinkingTag pairs with the decrement in MoveHandler
     * when the move arrives.
     */
    public final void requestComputerMove(boolean announce) {
        setStatusText(0);
        if (manual) {
            refreshGameState(1, false);
            return;
        }
        refreshGameState(3, announce);
        if (gameState == 4)
            return;
        activity.thinkingTag.increment();

        if (searchLevel >= 5
                && activity.engine instanceof EdaxEngine) {
            activity.statusText.setEllipsize(TextUtils.TruncateAt.END);
            EdaxEngine edax = (EdaxEngine)activity.engine;
            short[] scores = new short[92];
            // look the position up in the book first
            AiSearch bookSearch = edax.outputThread;
            Move bookMove = bookSearch.currentLine;
            bookMove.flipData[0] = 0;
            bookMove.player = 102;
            // The book is consulted only while the position has at most 40 discs; after that
            // bookMove keeps flipData[0] = 0 and a search follows.
            if (bookSearch.board.discCount <= 40) {
                bookSearch.playBook(bookMove, scores);
            }
            byte bestMove = bookMove.flipData[0];
            if (bestMove != 0) {
                // Book moves go through the same message 1 path as searched moves, so the record,
                // board and screen are updated on the main thread.
                uiHandler.sendMessage(uiHandler.obtainMessage(1, bookMove));
                if (scores[1] != 0) {
                    postTrace(0, String.format("%s (book %d)",
                            formatScore(bookMove.clock), scores[0]));
                }
                // The engine gets the book move directly so its own board stays in step without a
                // search.
                edax.sendMove(bestMove);
                return;
            }
            // outOfSync is set by undo and endReview, which change the board behind the engine's
            // back; the full position is resent once before the next search.
            if (edax.outOfSync) {
                StringBuilder builder = new StringBuilder("setboard ");
                // Border cells are not 0, 1 or 2 and add nothing, so the string holds one
                // character per playable square in row order.
                for (int sq = 10; sq <= 80; sq++) {
                    byte cell = board.cells[sq];
                    if (cell == 0) {
                        builder.append('.');
                    } else if (cell == 1) {
                        builder.append('X');
                    } else if (cell == 2) {
                        builder.append('O');
                    }
                }
                edax.sendCommand(builder.append(board.sideToMove == 1 ? " X" : " O").toString());
                edax.outOfSync = false;
            }
            // Level, time and ponder settings are sent only when they differ from the values
            // cached on the engine, so unchanged preferences cost no commands.
            int level = prefs.getInt("edaxlevel", 10);
            if (edax.level != level) {
                edax.sendCommand("level " + level);
                edax.level = level;
            }
            boolean timeControl = prefs.getBoolean("edaxtimecontrol", false);
            // Default limit used whenever time control is off.
            String timeLimit = "31557600000";
            if (timeControl) {
                timeLimit = prefs.getString("edaxtimelimit", "31557600000");
            }
            boolean gameTime = prefs.getBoolean("edaxgametime", false);
            if (gameTime != edax.gameTime || !timeLimit.equals(edax.timeLimit)) {
                edax.sendCommand((gameTime ? "game-time " : "move-time ") + timeLimit);
                edax.gameTime = gameTime;
                edax.timeLimit = timeLimit;
            }
            boolean ponder = prefs.getBoolean("edaxponder", false);
            if (ponder != edax.ponder) {
                edax.sendCommand(ponder ? "ponder on" : "ponder off");
                edax.ponder = ponder;
            }
            edax.sendCommand("go");
            return;
        }

        activity.statusText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // A clone is searched so the live board can be redrawn while the thread runs.
        searchThread = new AiSearch(this, (Board) board.clone(), searchLevel, game, false);
        searchThread.start();
    }

    /**
     * Moves review to position index. With the review preference on, a short review search is
     * started on a clone. It gets at most 50 ms after the board is drawn before it is stopped, and
     * then the hints for this position are drawn.
     */
    public final void jumpToMove(int index) {
        game.replay(board, index);
        hintMove = null;
        if (prefs.getBoolean("freview", true)) {
            searchThread = new AiSearch(this, (Board) board.clone(), searchLevel, game, true);
            searchThread.start();
        }
        selectedSquare = 0;
        refreshBoard(false);
        if (searchThread != null && searchThread.isAlive()) {
            try {
                searchThread.join(50);
            } catch (Exception e) {
            }
            searchThread.stopSearch(false);
        }
        drawReviewHints();
    }

    /**
     * The first call enters review at game.frontCount, the first recorded move. Later calls
     * announce the square of the move being passed over and step forward one move.
     */
    public void stepReview() {
        if (inReview) {
            if (game.moveCount <= game.lastIndex) {
                setTalkBackStatus(AiSearch.squareName(game.getSquare(game.moveCount)));
            }
            jumpToMove(game.moveCount + 1);
            return;
        }
        gameIndex = 0;
        int frontCount = game.frontCount;
        inReview = true;
        setControlsVisibility(VISIBLE);
        jumpToMove(frontCount);
    }

    public final void resetBoard() {
        board.reset();
        // Masking to 4 bits gives 0..15, so the random edge bias ranges over -8..7.
        AiSearch.edgeBias = (AiSearch.random.nextInt() & 0x0f) - 8;
        // Square 51 is row 5, column 6 in the 9-wide layout.
        selectedSquare = 51;
    }

    /**
     * Formats a score code. 102 and up prints the disc margin (104 gives "+4"); 101, 100 and -101
     * print "+", "0" and "-". Below -100 it prints the margin (-104 gives "-4"). Anything else is
     * tenths, so 35 gives "3.5".
     */
    public static String formatScore(int n) {
        if (n >= 102)
            return String.format("+%d", n - 100);
        if (n == 101)
            return "+";
        if (n == 100)
            return "0";
        if (n == -101)
            return "-";
        if (n < -100)
            return String.format("%d", n + 100);
        return String.format("%.1f", n * 0.1);
    }

    public static void updateStatus(ReversiView view, int n) {
        view.setStatusText(n);
    }

    public static void announce(ReversiView view, CharSequence charSequence) {
        view.setTalkBackStatus(charSequence);
    }

    private void setPlayNewGameButtonVisibility(int visibility) {
        activity.newGameButton.setVisibility(visibility);
        activity.playButton.setVisibility(visibility);
    }

    private void setStatusText(int stringId) {
        CharSequence text = (stringId == 0) ? "" : getResources().getText(stringId);
        showStatusMessage(text, false);
    }

    /**
     * Only changes the status line when touch exploration is on, then announces it; otherwise the
     * call does nothing.
     */
    private void setTalkBackStatus(CharSequence text) {
        if (!accessibilityManager.isTouchExplorationEnabled())
            return;
        TextView statusView = activity.statusText;
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        statusView.setSingleLine(true);
        statusView.setText(text);
        sendAccessibilityAnnouncement();
    }

    /**
     * The board needs 8 cells plus an indicator column, 35/4 = 8.75 cells wide and 130/16 = 8.125
     * cells tall. For 1080x1920, 1080*4/35 = 123 and 1920*16/130 = 236, so the cell is 123. A zero
     * side, as from an unspecified measure spec, is ignored in favour of the other.
     */
    public static int computeCellSize(int width, int height) {
        int cellSizeW = width * 4 / 35;
        int cellSizeH = height * 16 / 130;
        return (cellSizeW == 0) ? cellSizeH : (cellSizeH == 0) ? cellSizeW : Math.min(cellSizeW, cellSizeH);
    }

    /**
     * Centres the text when it fits in the view's inner width, and otherwise left-aligns it so the
     * start stays visible.
     */
    public void showStatusMessage(CharSequence s, boolean noWrap) {
        TextView statusView = activity.statusText;
        Paint tp = statusView.getPaint();
        boolean centered = tp.measureText(s, 0, s.length()) < statusView.getWidth()
                - statusView.getCompoundPaddingLeft() - statusView.getCompoundPaddingRight();
        statusView.setGravity(centered ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
        statusView.setSingleLine(noWrap);
        statusView.setText(s);
    }

    /**
     * Announces whatever the status line holds now, so callers set the text first.
     */
    public final void sendAccessibilityAnnouncement() {
        if (!accessibilityManager.isTouchExplorationEnabled())
            return;
        AccessibilityEvent announcement = AccessibilityEvent
                .obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        announcement.setClassName(ReversiView.class.getName());
        announcement.setPackageName(getContext().getPackageName());
        announcement.getText().add(activity.statusText.getText());
        accessibilityManager.sendAccessibilityEvent(announcement);
    }

    /**
     * Entry point for searches on other threads; the move is applied later on the main thread by
     * MoveHandler.
     */
    public final void postMove(Move m) {
        uiHandler.sendMessage(uiHandler.obtainMessage(1, m));
    }

    /**
     * With tracing off, a highlight is shown only once more than a second has passed since
     * game.lastTimeMs.
     */
    public void highlightCell(int cellPosition, boolean show) {
        if (prefs.getBoolean("ftrace", false)
                || System.currentTimeMillis() - game.lastTimeMs > 1000) {
            if (show) {
                selectedSquare = cellPosition;
            } else {
                selectedSquare = 0;
            }
            redraw();
        }
    }

    /**
     * Draws review hints for the position at game.moveCount. The move played there is selected.
     * Its score is compared with hintMove's choices and labels are painted on the cells. Past the
     * end of the record it shows the stored result instead.
     */
    public final void drawReviewHints() {
        if (game.moveCount > game.lastIndex) {
            setStatusText(statusRes);
            return;
        }
        int selected = selectedSquare = game.getSquare(game.moveCount);
        redraw();
        if (selected == 0) {
            setStatusText(R.string.pass_str);
        } else {
            setStatusText(0);
        }
        if (!surfaceReady || hintMove == null)
            return;
        SurfaceHolder holder = getHolder();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(Math.min(cellSize * 0.375f, activity.scoreText.getTextSize()));
        int bgColor;
        // The label colours alternate with move parity: light text on black at even counts, black
        // text on light at odd counts.
        if ((game.moveCount & 1) == 0) {
            paint.setColor(0xfff1f1f1);
            bgColor = 0xff000000;
        } else {
            paint.setColor(0xff000000);
            bgColor = 0xfff1f1f1;
        }
        Canvas canvas;
        if (hintMove.player == 102) {
            // book moves: show their scores, or letters when unscored
            int i = 0;
            byte b;
            // Scans the book list from index 1 up to its 0 terminator, leaving i at that
            // terminator, so i - 1 moves are listed.
            do {
                b = hintMove.flipData[++i];
                if (b == 0) {
                    break;
                }
                // With no scores, a played move that is in the book needs no hint, so nothing more
                // is drawn.
                if (moveScores[1] == 0 && b == selected) {
                    return;
                }
            } while (b != 0);
            // i == 2 means exactly one book move, and it was played, so there is nothing to
            // compare.
            if (i == 2 && selected == hintMove.flipData[1]) {
                return;
            }
            canvas = holder.lockCanvas();
            drawBoard(canvas);
            if (moveScores[1] > 0) {
                // The played move is called best when its score equals that of the first listed
                // move.
                setStatusText((moveScores[selected] == moveScores[hintMove.flipData[1]]) ? R.string.review_ubook_best_str : R.string.review_ubook_str);
                for (int i2 = 1; i2 < i; i2++) {
                    byte b2 = hintMove.flipData[i2];
                    String text = formatScore(moveScores[b2]);
                    drawHintText(canvas, b2, text, paint, bgColor);
                }
            } else {
                setStatusText(R.string.review_book_str);
                for (int i3 = 1; i3 < i; i3++) {
                    String letters = "ABCDEFGHI";
                    byte currentMove = hintMove.flipData[i3];
                    // Unscored book moves are labelled by their order in the list: A, B, C...
                    String substring = letters.substring(i3 - 1, i3);
                    drawHintText(canvas, currentMove, substring, paint, bgColor);
                }
            }
        } else {
            // searched moves: compare the played move with the best one
            int score1 = moveScores[selected];
            byte bestMove = hintMove.flipData[0];
            int score2 = moveScores[bestMove];
            if (hintMove.player == 101) {
                // For player code 101 only the sign counts, so both scores collapse to win, loss
                // or draw before comparing.
                score1 = score1 > 0 ? 32767 : score1 < 0 ? -32767 : 0;
                score2 = score2 > 0 ? 32767 : score2 < 0 ? -32767 : 0;
            }
            // No hint when the played move is the best or scores at least as well.
            if (selected == bestMove || score1 >= score2) {
                return;
            }
            int messageId;
            int d;
            // d is the score unit. Code 99 compares raw points and other codes compare hundredths,
            // so with d = 100 a played 170 against a best 350 is within 2 * d = 200 and counts as
            // just as good.
            if (hintMove.player != 100 && hintMove.player != 101) {
                if (hintMove.player != 99) {
                    d = 100;
                } else {
                    d = 1;
                }
                if (score1 >= score2 - d * 2) {
                    messageId = R.string.review_asgood_str;
                } else {
                    messageId = R.string.review_better_str;
                }
            } else {
                // For codes 100 and 101, a best move that keeps a draw or win while the played one
                // loses reports losing. A best move that wins while the played one draws reports
                // drawing.
                messageId = hintMove.player == 100 ? R.string.review_loss_str : 0;
                if (score2 >= 0 && score1 < 0) {
                    messageId = R.string.review_losing_str;
                } else if (score2 > 0 && score1 == 0) {
                    messageId = R.string.review_drawing_str;
                }
                d = 1;
            }
            if (messageId != 0) {
                // The message gets the best square, the played square and the score gap, in that
                // order.
                String message = getResources().getString(messageId,
                        AiSearch.squareName(bestMove),
                        AiSearch.squareName(selected), (score2 - score1));
                showStatusMessage(message, false);
            }
            canvas = holder.lockCanvas();
            drawBoard(canvas);
            drawHintText(canvas, selected, formatEval(score1, d), paint, bgColor);
            drawHintText(canvas, bestMove, formatEval(score2, d), paint, bgColor);
            // For player code 1 every other move within 200 of the best also gets a label.
            if (hintMove.player == 1) {
                for (int sq = 10; sq <= 80; sq++) {
                    if (sq != bestMove && sq != selected
                            && moveScores[sq] >= score2 - 200) {
                        drawHintText(canvas, sq, formatEval(moveScores[sq], 100), paint, bgColor);
                    }
                }
            }
        }
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Always marks the engine out of sync, because review replays change the board behind it. With
     * updateGame true, the board returns to the end of the record and the current state is
     * refreshed.
     */
    public void endReview(boolean updateGame) {
        inReview = false;
        setControlsVisibility(INVISIBLE);
        if (updateGame) {
            game.replay(board, game.lastIndex + 1);
            refreshGameState(gameState, false);
        }
        activity.engine.outOfSync = true;
    }

    /**
     * Scores at or beyond ±32767 print as "+" or "-". A unit n2 of 1 prints the integer, and any
     * other unit prints tenths, so 350 with n2 = 100 gives "3.5".
     */
    public final String formatEval(int n, int n2) {
        if (n >= 32767) {
            return "+";
        } else if (n <= -32767) {
            return "-";
        } else if (n2 == 1) {
            return String.valueOf(n);
        } else {
            return String.format("%.1f", (float) n / n2);
        }
    }

    /**
     * Sets the TalkBack description for the selected cell: its colour, empty, or playable by
     * double tap while the player is to move. talkBackOnly also redraws and moves accessibility
     * focus here.
     */
    public final void updateContentDescription(boolean talkBackOnly) {
        if (talkBackOnly) {
            redraw();
        }
        if (selectedSquare > 0) {
            int stringId = R.string.talkback_empty;
            if (board.cells[selectedSquare] == 1) {
                stringId = R.string.talkback_black;
            } else if (board.cells[selectedSquare] == 2) {
                stringId = R.string.talkback_white;
            } else if (gameState == 1 && board.countFlips(selectedSquare) != 0) {
                stringId = R.string.talkback_double_tap;
            }
            String text = getResources().getString(stringId, AiSearch.squareName(selectedSquare));
            setContentDescription(text);
            if (talkBackOnly) {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
        } else {
            setContentDescription(getResources().getString(R.string.talkback_board));
        }
    }

    /**
     * Plays the selected cell for the human. It refuses during review, outside state 1, on an
     * occupied cell or a cell that flips nothing, and returns whether a move was made.
     */
    public final boolean playSelectedMove() {
        if (inReview || gameState != 1
                || board.cells[selectedSquare] != 0
                || board.countFlips(selectedSquare) == 0)
            return false;
        setTalkBackStatus(getResources().getString(R.string.talkback_player_play,
                AiSearch.squareName(selectedSquare)));
        // Saving the count before appending lets undo come back to just before this move.
        gameIndex = game.moveCount;
        // Index 0 is overwritten with the chosen square; later entries still hold the legal-move
        // list written by refreshGameState.
        computerMove.flipData[0] = (byte) selectedSquare;
        game.appendMove(board, computerMove);
        activity.engine.sendMove(selectedSquare);
        refreshBoard(false);
        requestComputerMove(true);
        return true;
    }

    /**
     * Sets the new state, then recounts legal moves for both sides. The opponent is counted by
     * flipping sideToMove (1 and 2 swap under ^3) and flipping it back. When neither side can
     * move, it writes the result, may upload the ranking, and shows the new-game buttons.
     */
    public final void refreshGameState(int state, boolean updateRanking) {
        gameState = state;
        board.sideToMove ^= 3;
        int opponentChoices = board.listLegalMoves(null);
        board.sideToMove ^= 3;
        Arrays.fill(computerMove.flipData, (byte) 0);
        computerMove.player = -1;
        // -32767 is the same bound that formatEval prints as "-".
        computerMove.clock = -32767;
        legalMoveCount = board.listLegalMoves(computerMove.flipData);
        // With one choice or none, player -2 marks the list. A single legal move is also selected
        // and described.
        if (legalMoveCount <= 1) {
            computerMove.player = -2;
            if (legalMoveCount == 1) {
                selectedSquare = computerMove.flipData[0];
                updateContentDescription(false);
            }
        }
        if (legalMoveCount == 0 && opponentChoices == 0) {
            gameState = 4;
            int score = board.score;
            // When one side owns every disc before the board is full, the score is reported as
            // ±63.
            if (board.discCount < 64) {
                if (score == board.discCount)
                    score = 63;
                else if (-score == board.discCount)
                    score = -63;
            }
            int id;
            if (score == 0)
                id = R.string.draw_str;
            else {
                int winner;
                // The score is relative to the side to move, so black won when black is to move
                // and the score is positive, or white is to move and it is negative.
                if ((board.sideToMove == 1) == (score > 0)) {
                    id = R.string.black_win_str;
                    winner = 1;
                } else {
                    id = R.string.white_win_str;
                    winner = 2;
                }
                if (game.isComputer(winner) && !game.isComputer(3-winner))
                    id = R.string.com_win_str;
            }
            statusRes = id;
            setStatusText(id);
            sendAccessibilityAnnouncement();
            if (updateRanking && rankingPending && prefs.getBoolean("fnetrank", true)) {
                // In state 3 the score is negated before upload.
                if (state == 3)
                    score = -score;
                StringBuilder bs = new StringBuilder("http://ranking.example/cgi-bin/brevrank.cgi?f=2&s=");
                bs.append(score);
                bs.append("&l=");
                bs.append(searchLevel);
                bs.append("&t=");
                // The request carries the score, the level and the played squares from frontCount
                // onward; NetRankThread sends it off the main thread.
                for (int i = game.frontCount; i < game.moveCount; ++i) {
                    bs.append(AiSearch.squareName(game.getSquare(i)));
                }
                new NetRankThread(this, bs.toString()).start();
            }
            rankingPending = false;
            setPlayNewGameButtonVisibility(VISIBLE);
            setKeepScreenOn(false);
        }
        if (activity.passButton != null) {
            // The pass button takes focus when the human has to pass or keepFocus asks for it;
            // otherwise focus returns to the board.
            if (gameState == 1 && (legalMoveCount == 0 || keepFocus)) {
                activity.passButton.setVisibility(VISIBLE);
                activity.passButton.requestFocus();
            } else {
                activity.passButton.setVisibility(INVISIBLE);
                requestFocus();
            }
        }
        activity.invokeInvalidateOptionsMenu();
        refreshBoard(true);
    }

    public final void setControlsVisibility(int visibility) {
        activity.rewButton.setVisibility(visibility);
        activity.revPlayButton.setVisibility(visibility);
        activity.playButton.setVisibility(visibility);
        activity.newGameButton.setVisibility(visibility);
        activity.invokeInvalidateOptionsMenu();
    }

    /**
     * Paints disc frame 1..7 into bitmap. Frame 1 is black on top and 7 is white, and frame 4 is
     * the disc seen edge-on as two bars. Frames between are squashed ellipses, with the colours
     * swapped above 4. Frame 0 leaves only the background.
     */
    public final void drawDiscBitmap(Bitmap bitmap, int frame, boolean withBgColor, boolean faded) {
        int n = bitmap.getWidth();
        int background = (withBgColor) ? backgroundColor : boardColor;
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        if (frame > 0) {
            float x1 = 0.0125f * n;
            float x2 = n * 0.975f;
            int flipColor = 0xFFF1F1F1;
            int paintColor = 0xFF000000;
            if (frame == 4) {
                float y = n * 0.5f;
                float s = 0.1f * n;
                piecePaint.setColor(paintColor);
                canvas.drawRect(x1, y - s, x1+x2, y, piecePaint);
                piecePaint.setColor(flipColor);
                canvas.drawRect(x1, y, x1+x2, y+s, piecePaint);
            } else {
                float squash;
                if (frame < 4) {
                    // Frame 2 squashes the disc by 0.17 of its width and frame 3 by 0.34; frames 5
                    // and 6 mirror them.
                    squash = (frame - 1) * 0.17f * x2;
                } else {
                    squash = (7 - frame) * 0.17f * x2;
                    int temp = paintColor;
                    paintColor = flipColor;
                    flipColor = temp;
                }
                // The lower ellipse is shifted down by x1 to show the disc's edge. A grey ellipse
                // sits on top of it, and the face is inset inside that.
                RectF discRect = new RectF(x1, squash + x1 + x1, x1 + x2, n - squash);
                piecePaint.setColor(flipColor);
                canvas.drawOval(discRect, piecePaint);
                discRect.offsetTo(0, squash);
                piecePaint.setColor(0xFF888888);
                canvas.drawOval(discRect, piecePaint);
                discRect.inset(x1 * 2, x1 * 2);
                piecePaint.setColor(paintColor);
                canvas.drawOval(discRect, piecePaint);
            }
            if (faded) {
                // fade into the background a bit
                canvas.drawColor(background - 0x7F000000);
            }
        }
    }

    @Override
    public void onFocusChanged(boolean gainedFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainedFocus, direction, previouslyFocusedRect);
        // The selection outline colour depends on focus, so the board is repainted.
        redraw();
    }

    /**
     * Hover events carry TalkBack's touch exploration, so hover enter and move select cells the
     * way a finger does.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        Log.d("HoverEvent", Integer.toString(event.getAction()));
        boolean superResult = super.onHoverEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_HOVER_MOVE:
        case MotionEvent.ACTION_HOVER_ENTER:
            handleCellEvent(event);
            return true;
        default:
            return superResult;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys only act while the player is to move and has a legal move.
        if (gameState == 1 && legalMoveCount > 0) {
            int col = selectedSquare % 9;
            switch (keyCode) {
            default:
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (playSelectedMove()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (col > 1) {
                    --selectedSquare;
                    updateContentDescription(true);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (col < 8) {
                    ++selectedSquare;
                    updateContentDescription(true);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Squares 10..17 form the top row, so moving up needs index 19 or more. Moving
                // down needs 71 or less, since 71 + 9 = 80 is the last cell.
                if (selectedSquare >= 19) {
                    selectedSquare -= 9;
                    updateContentDescription(true);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (selectedSquare <= 71) {
                    selectedSquare += 9;
                    updateContentDescription(true);
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMeasure(int wSpecMeasure, int hSpecMeasure) {
        int wSpecSize = MeasureSpec.getSize(wSpecMeasure) ;
        int hSpecSize =  MeasureSpec.getSize(hSpecMeasure);
        int cellSize = computeCellSize(wSpecSize, hSpecSize);
        Log.d("onMeasure", wSpecSize + "," + hSpecSize);
        // Reverses computeCellSize: a 123 px cell asks for 123*35/4 = 1076 by 123*130/16 = 999.
        setMeasuredDimension(
                resolveSize(cellSize * 35 / 4, wSpecMeasure),
                resolveSize(cellSize * 130 / 16, hSpecMeasure)
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored in review, outside the player's turn, and when the player must pass.
        if (inReview || gameState != 1 || legalMoveCount == 0) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            touchHeld = false;
            performClick();
            return true;

        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // With touch exploration, hover events select the cell, so down and move are consumed
            // without changing the selection.
            if (accessibilityManager.isTouchExplorationEnabled())
                return true;
            touchHeld = true;
            handleCellEvent(event);
            return true;

        default:
            return false;
        }
    }

    /**
     * Converts the pointer position to a cell index, or 0 outside the board. Column c and row r
     * (0..7) give 10 + r * 9 + c.
     */
    public final void handleCellEvent(MotionEvent event) {
        int oldSelected = selectedSquare;
        selectedSquare = 0;
        int col = ((int) event.getX() - offsetX) / cellSize;
        int row = ((int) event.getY() - offsetY) / cellSize;
        if (col >= 0 & col < 8 & row >= 0 & row < 8)
            selectedSquare = 10 + row * 9 + col;
        int action = event.getAction();
        // The same cell only needs a redraw on ACTION_DOWN to show the crosshair. A new cell, or
        // any hover enter, is also described to TalkBack.
        if (selectedSquare == oldSelected && action != MotionEvent.ACTION_HOVER_ENTER) {
            if (action == MotionEvent.ACTION_DOWN)
                redraw();
        } else {
            updateContentDescription(true);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (!playSelectedMove()) {
            redraw();
        }
        return true;
    }

    /**
     * Brings lastBoard up to board.cells and repaints. With animate false, discs that changed
     * colour play a six-frame flip. With animate true, every cell is copied at once, so no flip is
     * shown.
     */
    public final void refreshBoard(boolean animate) {
        if (!surfaceReady)
            return;
        boolean flipping = false;
        for (int posNr = 10; posNr <= 80; posNr++) {
            byte boardSquare = board.cells[posNr];
            byte shownSquare = lastBoard[posNr];
            if (boardSquare == -1)
                continue;
            if (!animate && boardSquare != shownSquare && boardSquare != 0 && shownSquare != 0) {
                flipping = true; // start flip animation
            } else {
                lastBoard[posNr] = boardSquare; // toggle immediately
            }
        }
        redraw();
        if (flipping) {
            if (prefs.getBoolean("fsound", false)) {
                soundPool.play(clickSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
            }
            if (prefs.getBoolean("fvib", false)) {
                vibrator.vibrate(30);
            }
            // Each step sleeps 50 ms and blocks the calling thread for about 300 ms in all. A disc
            // turning from black to white shows frames 2..7, and one turning from white to black
            // shows 6..1.
            for (int i = 6; i >= 1; i--) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {}
                flipFrame = i;
                redraw();
            }
        }
        // Converts the side-relative score to black's view. With 10 discs and black ahead by 4,
        // the text reads 7:3.
        int score = (board.sideToMove == 1) ? board.score : -board.score;
        activity.scoreText.setText(
                (score + board.discCount) / 2 + ":" + (board.discCount - score) / 2);
        // Copies all 92 entries, borders included, so the next call compares against exactly what
        // was drawn.
        System.arraycopy(board.cells, 0, lastBoard, 0, lastBoard.length);
        flipFrame = 0;
    }

    /**
     * Recomputes the layout and rebuilds every disc bitmap for the new size, then marks the
     * surface ready and repaints.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("surfaceChanged", width + "," + height);
        if (width <= 0 || height <= 0) {
            return;
        }
        boardColor = prefs.getInt("boardcolor", 0xFFA0E0E0);
        cellSize = computeCellSize(width, height);
        strokeWidth = cellSize / 16;
        if (strokeWidth < 1) {
            strokeWidth = 1;
        }
        linePaint.setStrokeWidth(strokeWidth);
        // For a 123 px cell the stroke is 7, so discs are 123 - 21 = 102 px and the indicators 51
        // px.
        pieceSize = cellSize - strokeWidth * 3;
        offsetX = (width - cellSize * 8 - strokeWidth) / 2;
        // When the side margin is under one cell, the board shifts left by a quarter cell to leave
        // room for the indicator column on the right. For a width of 1080, 44 becomes 13.
        if (offsetX < cellSize) {
            offsetX -= (cellSize + 3) / 4;
            if (offsetX < 0)
                offsetX = 0;
        }
        offsetY = (height - cellSize * 8 - strokeWidth) / 2;
        if (offsetY < 0)
            offsetY = 0;
        for (int i = 1; i <= 9; i++) {
            pieceBitmaps[i] = Bitmap.createBitmap(pieceSize, pieceSize, Bitmap.Config.RGB_565);
            if (i <= 7)
                drawDiscBitmap(pieceBitmaps[i], i, false, false);
        }
        // The faded previews are frames 1 and 7 with the half-transparent wash, used for a legal
        // cell under the cursor.
        drawDiscBitmap(pieceBitmaps[8], 1, false, true);
        drawDiscBitmap(pieceBitmaps[9], 7, false, true);
        int n = (pieceSize + 1) / 2;
        // The half-size indicators are drawn on the page background instead of the board colour.
        pieceBitmaps[10] = Bitmap.createBitmap(n, n, Bitmap.Config.RGB_565);
        drawDiscBitmap(pieceBitmaps[10], 1, true, false);
        pieceBitmaps[11] = Bitmap.createBitmap(n, n, Bitmap.Config.RGB_565);
        drawDiscBitmap(pieceBitmaps[11], 7, true, false);
        surfaceReady = true;
        refreshBoard(true);
        if (inReview) {
            drawReviewHints();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /** Redraws the board */
    public final void redraw() {
        // Skips drawing until the surface exists; lockCanvas can also return null, and that case
        // is skipped too.
        if (!surfaceReady) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        drawBoard(canvas);
        // While a finger is down, translucent bars across the selected row and column show which
        // cell will be played.
        if (touchHeld && selectedSquare > 0) {
            int col = selectedSquare % 9;
            int row = selectedSquare / 9;
            linePaint.setColor(0x40FF0000);
            linePaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(offsetX + (col - 1) * cellSize + strokeWidth, 0, offsetX + col * cellSize, canvas.getHeight(), linePaint);
            canvas.drawRect(0, offsetY + (row - 1) * cellSize + strokeWidth, canvas.getWidth(), offsetY + row * cellSize, linePaint);
        }
        holder.unlockCanvasAndPost(canvas);
    }

    public final void drawBoard(Canvas canvas) {
        BoardState game = this.game;
        boolean active = isFocused();
        // The selection outline is solid red while the view has focus and translucent otherwise.
        int focusColor = (active) ? 0xFFF10000 : 0x40FF0000;
        int gameState = this.gameState;
        Board board = this.board;
        byte[] lastBoard = this.lastBoard;
        Bitmap[] pieceBitmaps = this.pieceBitmaps;
        Paint linePaint = this.linePaint;

        canvas.drawColor(backgroundColor);
        linePaint.setColor(boardColor);
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(offsetX + strokeWidth, offsetY + strokeWidth, offsetX+cellSize*8, offsetY+cellSize*8, linePaint);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(0xFF204040);
        int l = offsetX + strokeWidth + cellSize * 8, b = offsetY + strokeWidth + cellSize * 8;
        float i = offsetX + strokeWidth * 0.5f, j = offsetY + strokeWidth * 0.5f;
        for (int k = 0; k <= 8; ++k) {
            canvas.drawLine(i, offsetY, i, b, linePaint);
            canvas.drawLine(offsetX, j, l, j, linePaint);
            i += cellSize;
            j += cellSize;
        }
        // Dots mark the grid points two cells in from each corner.
        float dotOffset = cellSize * 2 + strokeWidth * 0.5f;
        float dotRadius = 0.5f + strokeWidth;
        linePaint.setAntiAlias(true);
        canvas.drawCircle(offsetX + dotOffset, offsetY + dotOffset, dotRadius, linePaint);
        canvas.drawCircle(offsetX + dotOffset + cellSize * 4, offsetY + dotOffset, dotRadius, linePaint);
        canvas.drawCircle(offsetX + dotOffset, offsetY + dotOffset + cellSize * 4, dotRadius, linePaint);
        canvas.drawCircle(offsetX + dotOffset + cellSize * 4, offsetY + dotOffset + cellSize * 4, dotRadius, linePaint);
        linePaint.setAntiAlias(false);
        // Slot 10 or 11 matches sideToMove 1 or 2.
        Bitmap indicator = pieceBitmaps[board.sideToMove + 9];
        // The turn indicator is hidden once the game is over, unless review is showing an earlier
        // position.
        if (gameState != 4 || game.moveCount <= game.lastIndex) {
            int top = offsetY;
            int bottom = cellSize * 8 - indicator.getHeight();
            // The indicator sits at the top of the board when the computer plays the side
            // to move, and at the bottom otherwise.
            if (!game.isComputer(board.sideToMove)) {
                top += bottom;
            }
            canvas.drawBitmap(indicator, offsetX + cellSize * 8.25f, top, null);
        }
        for (int posNr = 10; posNr <= 80; posNr++) {
            byte boardSquare = board.cells[posNr];
            if (boardSquare == -1) {
                continue;
            }
            byte shownSquare = lastBoard[posNr];
            int x = (posNr % 9 - 1) * cellSize + offsetX;
            int y = (posNr / 9 - 1) * cellSize + offsetY;
            //draw selected cell
            if (gameState == 1 && posNr == selectedSquare) {
                linePaint.setColor(focusColor);
                linePaint.setStyle(Paint.Style.STROKE);
                float lineWidthOffset = strokeWidth * 0.5f;
                canvas.drawRect(x + strokeWidth + lineWidthOffset, y + strokeWidth + lineWidthOffset, x + cellSize - lineWidthOffset, y + cellSize - lineWidthOffset, linePaint);
            }
            //draw piece
            int frame;
            // A disc on screen shows frame 7 (white) or 1 (black) when still. During a flip, a
            // black disc runs 8 - flipFrame and a white one runs flipFrame.
            if (shownSquare > 0) {
                frame = flipFrame;
                if (frame == 0 || shownSquare == boardSquare) {
                    frame = 7;
                }
                if (shownSquare == 1) {
                    frame = 8 - frame;
                }
            } else {
                // An empty cell is drawn only as the faded preview of the side to move, and only
                // when it is selected and would flip something.
                if (posNr == selectedSquare
                        && board.countFlips(posNr) > 0) {
                    frame = 8 + board.sideToMove - 1; // 8 or 9
                } else {
                    continue;
                }
            }
            canvas.drawBitmap(pieceBitmaps[frame], x + strokeWidth * 2, y + strokeWidth * 2, null);
        }
    }

    //draw evals or moves
    public final void drawHintText(Canvas canvas, int position, String str, Paint paint, int bgColor) {
        // Works in half cells: column c gives 2c - 1, so the text is centred in its column. The
        // baseline sits just above the bottom edge of the cell.
        int x = (position % 9) * 2 - 1;
        int y = position / 9;
        float textX = offsetX + (x * cellSize + strokeWidth) * 0.5f;
        int textY = offsetY + y * cellSize - strokeWidth * 2;
        float textWidth = paint.measureText(str) * 0.5f;
        canvas.save();
        // Clipping to the text box lets drawColor fill only a small backing patch behind the
        // label; restore removes the clip.
        canvas.clipRect(textX - textWidth - strokeWidth, textY + paint.ascent() - strokeWidth, textX + textWidth + strokeWidth, textY + strokeWidth);
        canvas.drawColor(bgColor);
        canvas.drawText(str, textX - textWidth, textY, paint);
        canvas.restore();
        // Under touch exploration each label is appended to the status line, so TalkBack reads the
        // square and its value.
        if (accessibilityManager.isTouchExplorationEnabled()) {
            TextView textView = activity.statusText;
            textView.setText(new StringBuilder(textView.getText())
                    .append(' ').append(AiSearch.squareName(position))
                    .append(' ').append(str));
        }
    }

    /**
     * Starts a game as black, as white, or with both sides human, from the chosen option id.
     * resetDisc false keeps the current position and only rewrites the record header.
     */
    public void newGame(boolean resetDisc, int selectedId, final int level) {
        this.searchLevel = level;
        manual = false;
        int side;
        if (selectedId == R.id.newgame_white)
            side = 2;
        else if (selectedId == R.id.newgame_manual) {
            manual = true;
            side = 3;
        } else
            side = 1;
        gameIndex = 0;
        resetSearch();
        if (resetDisc) {
            resetBoard();
            activity.engine.sendCommand("init");
            // Only fresh games against the computer may be ranked.
            rankingPending = !manual;
        }
        game.initRecord(board, resetDisc, side, level);
        // computerColor is the side not to move. If the player picked that colour, the computer
        // moves first; manual side 3 never matches.
        int  computerColor = (board.sideToMove == 1) ? 2 : 1;
        if (side == computerColor) {
            requestComputerMove(true);
        } else {
            setStatusText(0);
            if (resetDisc)
                setTalkBackStatus(getResources().getText(R.string.talkback_initial_position));
            refreshGameState(1, false);
        }
    }

    /**
     * Drops the ranking for this game, with a short notice when ranking was enabled, and clears
     * the saved undo index.
     */
    public void finishGame() {
        if (rankingPending && prefs.getBoolean("fnetrank", true)) {
            Snackbar.make(this, R.string.no_ranking_str, Snackbar.LENGTH_SHORT).show();
        }
        rankingPending = false;
        gameIndex = 0;
        activity.invokeInvalidateOptionsMenu();
    }

    /**
     * The current flip-animation step 1..6, or 0 when no flip is running; drawBoard reads it.
     */
    public int flipFrame;

    /**
     * Runs on the main looper, so searches on other threads can hand over moves (message 1) and
     * trace text (message 2).
     */
    public class MoveHandler extends Handler {
        public MoveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // made a move
                Move m = (Move)msg.obj;
                game.appendMove(board, m);
                // Moves at level 5 and above are not forwarded to the engine here.
                if (searchLevel < 5) {
                    activity.engine.sendMove(m.flipData[0]);
                }
                // Throws when message 1 arrives without a matching increment in
                // requestComputerMove.
                activity.thinkingTag.decrement();
                byte bestMove = m.flipData[0];
                // A square of 0 is a pass, so nothing is selected and a pass message is shown
                // below.
                if (bestMove != 0) {
                    selectedSquare = bestMove;
                    updateContentDescription(false);
                }
                refreshBoard(false);
                // Passing true lets the result be uploaded if this move ended the game.
                refreshGameState(1, true);

                if (gameState != 4) {
                    if (bestMove == 0) {
                        updateStatus(ReversiView.this, R.string.computer_pass_str);
                        sendAccessibilityAnnouncement();
                    }
                    else {
                        announce(ReversiView.this, getResources().getString(R.string.talkback_computer_play, AiSearch.squareName(bestMove) )
                        );
                    }
                }
                break;
            case 2:
                // Traces stay on one line so repeated updates do not change the status line's
                // height.
                showStatusMessage((String)msg.obj, true);
                break;
            }
        }
    }
}
