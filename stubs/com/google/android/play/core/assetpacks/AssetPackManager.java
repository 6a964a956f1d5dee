package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Stand-in for Play Asset Delivery's manager. fetch delivers a pack by copying the folder of that
 * name under the folder that the system property {@code assetpacks.dir} names into the app's
 * files folder, and reports its states to the listeners on the main thread.
 */
public final class AssetPackManager {
    private final Context context;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    private File packDir(String packName) {
        return new File(new File(context.getFilesDir(), "assetpacks"), packName);
    }

    /** The delivered pack's location, or null while it is not delivered. */
    public AssetPackLocation getPackLocation(String packName) {
        File dir = packDir(packName);
        return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Unlike the Play Core manager, whose fetch returns a Task and delivers in the background,
     * this fetch returns nothing and copies every pack on the calling thread before it returns;
     * only the state reports are posted to the main thread, and they skip the SDK's PENDING and
     * DOWNLOADING states.
     */
    public void fetch(List<String> packNames) {
        for (String name : packNames) {
            report(name, AssetPackStatus.TRANSFERRING);
            String source = System.getProperty("assetpacks.dir");
            try {
                copyTree(new File(source, name).toPath(), packDir(name).toPath());
                report(name, AssetPackStatus.COMPLETED);
            } catch (IOException | RuntimeException e) {
                report(name, AssetPackStatus.FAILED);
            }
        }
    }

    private void report(String name, int status) {
        AssetPackState state = new AssetPackState(name, status);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            throw new IOException("no asset pack at " + from);
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
