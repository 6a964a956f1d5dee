package reversi.engine;

/**
 * Common parts for engine interface.
 */
public class EngineBase {

    /**
     * While set, EdaxEngine.sendMove sends nothing.
     */
    public boolean outOfSync;

    /**
     * Defaults are no-ops, so a plain EngineBase ignores all commands.
     */
    public void sendCommand(String cmd) {}
    public void sendMove(int square) {}

    public void shutdown(){}

}
