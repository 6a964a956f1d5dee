package reversi.engine;

/**
 * The view that a search or ranking thread reports to; the threads reach it through casts.
 */
public interface ViewSink {
}
