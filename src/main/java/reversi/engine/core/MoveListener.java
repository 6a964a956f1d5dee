package reversi.engine.core;

/**
 * Marks a view that receives the moves played.
 */
public interface MoveListener {
}
