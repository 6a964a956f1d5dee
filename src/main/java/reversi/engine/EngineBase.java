package reversi.engine;

/**
 * Common parts for engine interface.
 */
public class EngineBase {

    /**
     * While set, EdaxEngine.sendDepth sends nothing.
     */
    public boolean busy;

    /**
     * Defaults are no-ops, so a plain EngineBase ignores all commands.
     */
    public void sendCommand(String cmd) {}
    public void sendDepth(int g) {}

    public void shutdown(){}

}
