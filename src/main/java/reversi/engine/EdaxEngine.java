/*
 * Starts an external engine process and talks to it over its standard streams. The constructor
 * unpacks a zip stream of data files into the cache directory. It then starts the executable from
 * the app's native library directory with "-vv", using the cache directory as its working
 * directory. An EdaxReader thread consumes the merged output, and commands are written one per
 * line.
 */
package reversi.engine;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Engine interface using Edax.
 */
public final class EdaxEngine extends EngineBase {
    public EdaxReader outputThread;
    public BufferedReader engineOutput;
    public OutputStreamWriter engineInput;
    public int level = 26;
    public boolean gameTime = false;
    public String timeLimit = "31557600000";
    public boolean ponder = true;


    public EdaxEngine(ReversiActivity reversi, final InputStream assetStream) throws IOException {
        File cacheDir, engineFile = new File(
                reversi.getApplicationInfo().nativeLibraryDir, "lib..aEdax..so");
        cacheDir = reversi.getCacheDir();

        // Unpack the engine's data files into the cache directory.
        byte[] buf = new byte[1024];
        try (ZipInputStream zipInputStream = new ZipInputStream(assetStream)) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                File file = new File(cacheDir,  zipEntry.getName());
                Log.d("unzip",zipEntry.getName());

                // Entries whose canonical path falls outside the cache directory stop the
                // unpacking with an exception.
                if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath())) {
                    throw new IllegalStateException("Zip Path Traversal Vulnerability");
                }

                // Files that already exist are skipped and not rewritten, so data unpacked on an
                // earlier start is reused.
                if(!file.exists()) {
                    file.getParentFile().mkdirs();
                    if(zipEntry.isDirectory()) {
                        file.mkdir();
                    } else {
                        try (FileOutputStream ostream = new FileOutputStream(file)) {
                            int read;
                            // Reads only the current entry's bytes; read stops returning data at
                            // the end of that entry.
                            while ((read = zipInputStream.read(buf)) > 0) {
                                ostream.write(buf, 0, read);
                            }
                        }
                    }
                }

                zipEntry = zipInputStream.getNextEntry();
            }
        }

        ProcessBuilder builder = new ProcessBuilder(
                engineFile.getAbsolutePath(),
                "-vv"
        );

        builder.directory(cacheDir);
        // Merges stderr into stdout, so the reader thread sees both on one stream.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        engineOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        engineInput = new OutputStreamWriter(process.getOutputStream());
        outputThread = new EdaxReader(reversi.reversiView, engineOutput);
        outputThread.start();
    }

// EngineBase virtuals
    @Override
    public void sendCommand(String cmd) {
        // send command to Edax
        try {
            engineInput.write(cmd);
            engineInput.write('\n');
            // Each line is flushed so the engine gets it at once; a write failure is only logged,
            // and the caller is not told.
            engineInput.flush();
            Log.v("EdaxThunk", cmd);
        }
        catch (Exception e) {
            Log.e("EdaxThunk", "EdaxCommand", e);
        }
    }

    @Override
    public void sendMove(int square) {
        // Nothing is sent while out of sync. 0 sends "ps", anything else sends a square name.
        if(!outOfSync)
            sendCommand(square == 0 ? "ps" : AiSearch.squareName(square));
    }

    /**
     * Order: stop the reader's search handling, ask the engine to quit, then wait for the reader
     * thread to end; an interrupted wait is only logged.
     */
    @Override
    public void shutdown() {
        // stop output, kill Edax
        outputThread.stopSearch(false);
        sendCommand("quit");
        try {
            outputThread.join();
        }
        catch (Exception e) {
            Log.e("EdaxThunk", "QuitEdax" ,e);
        }
    }

}
