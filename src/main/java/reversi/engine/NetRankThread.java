/*
 * Fetches a short rank text over HTTP on its own thread and sends it to the view's UI handler as
 * message 2. The URL is parsed once in the constructor. If parsing fails, url stays null and run
 * fails at openConnection; that error is only logged, like every other failure in run.
 */
package reversi.engine;

import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import name.cyrotor.boobyreversi.ReversiView;

/**
 * This class fetches a short rank text from a URL and hands it to the view
 */
public final class NetRankThread extends Thread
{
    public final ViewSink listener;
    public URL url;
    
    @Override
    public void run()
    {        
        HttpURLConnection connection;
        byte[] resBuf = new byte[32];
        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.connect();
            InputStream stream = null;
            try {
                stream = connection.getInputStream();
                int res = connection.getResponseCode();
                if (res == HttpURLConnection.HTTP_OK) {
                    // A single read into the 32-byte buffer, so the rank is whatever that call
                    // returns, decoded with the platform default charset.
                    int bytes = stream.read(resBuf);
                    String rank = new String(resBuf, 0, bytes);
                    ReversiView view = (ReversiView) listener;
                    // Posted only while view.gameState is 4; any queued message 2 is removed first so
                    // only the latest rank waits.
                    if (view.gameState == 4) {
                        view.uiHandler.removeMessages(2);
                        Handler handler = view.uiHandler;
                        handler.sendMessage(handler.obtainMessage(2, rank));
                    }
                }
            } finally {
                // Runs whether or not the read and post succeed, so the stream and connection are
                // released on every path through the inner try.
                if (stream != null) {
                    stream.close();
                }
                connection.disconnect();
            }
        } catch (Exception e) {
        	Log.d("ReversiActivity", "TNetRank.run", e);
        }
    }

    public NetRankThread(final ViewSink v, final String u)
    {
        listener = v;
        try {
            url = new URL(u);
        } catch (Exception e) {
        	Log.d("ReversiActivity", "TNetRank", e);
        }
    }
}
