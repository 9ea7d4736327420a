/*
 * Holds the Context that PathHandler reads its directories from, and resolves the app's external
 * storage directories of one PathType, one per mounted volume.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PathProvider {
    public final Context context;

    public PathProvider(Context context) {
        this.context = context;
    }

    public List<String> resolvePaths(PathType type) {
        final List<String> paths = new ArrayList<>();
        for (final File dir : context.getExternalFilesDirs(type.directory)) {
            if (dir != null) paths.add(dir.getAbsolutePath());
        }
        return paths;
    }
}
