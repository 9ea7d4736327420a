/*
 * Answers channel messages with app directory paths, choosing the directory by the mode fixed at
 * construction and reading it from the Context held by the PathProvider. Every reply is a list: on
 * success the path, or list of paths, sits at index 0, and on failure the list comes from
 * Errors.wrapError instead. Modes 0 and 3 both return the cache directory. Any mode above 5 reads
 * a PathType from the first element of the incoming message and replies with what resolvePaths
 * returns for it.
 */
package app.storage;

import app.channel.MessageReply;

import messaging.MessageHandler;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import errors.Errors;

public final class PathHandler implements MessageHandler {
    /**
     * Chooses the branch in onMessage; values 0 to 5 name fixed directories, and all others
     * resolve a PathType taken from the message.
     */
    public final int mode;
    public final PathProvider provider;
    public PathHandler(PathProvider pathProvider, int mode) {
        this.mode=mode;
        this.provider=pathProvider;
    }
    @Override
    public final void onMessage(Object message, MessageReply reply) {
        switch (mode) {
            case 0:
            {
                PathProvider pathProvider = this.provider;

                // The path is inserted at index 0 of an empty list, so a successful reply has
                // exactly one element.
                ArrayList<Object> list = new ArrayList<>();
                try {
                    list.add(0, pathProvider.context.getCacheDir().getPath());
                } catch (final Throwable failure) {
                    // Any Throwable replaces the reply with the wrapped error, so failures reach
                    // the caller as a reply instead of escaping onMessage.
                    list = Errors.wrapError(failure);
                }
                reply.reply(list);
                return;

            }
            case 1:
            {
                PathProvider pathProvider = this.provider;

                ArrayList<Object> list = new ArrayList<>();
                try {
                    Context context = pathProvider.context;
                    File filesDir = context.getFilesDir();
                    // When getFilesDir yields null, the path is rebuilt as a files directory under
                    // getDataDir.
                    if (filesDir == null) {
                        filesDir = new File(context.getDataDir().getPath(), "files");
                    }
                    list.add(0, filesDir.getPath());
                } catch (final Throwable failure) {
                    list = Errors.wrapError(failure);
                }
                reply.reply(list);
                return;
            }
            case 2:
            {
                PathProvider pathProvider = this.provider;
                ArrayList<Object> list = new ArrayList<>();
                try {
                    Context context = pathProvider.context;
                    // getDir prefixes the name with app_, so the fallback app_flutter under the
                    // data directory names the directory getDir would return.
                    File dir = context.getDir("flutter", Context.MODE_PRIVATE);
                    if (dir == null) {
                        dir = new File(context.getDataDir().getPath(), "app_flutter");
                    }
                    list.add(0, dir.getPath());
                } catch (final Throwable failure) {
                    list = Errors.wrapError(failure);
                }
                reply.reply(list);
                return;
            }

            case 3:
            {
                PathProvider pathProvider = this.provider;

                ArrayList<Object> list = new ArrayList<>();
                try {
                    list.add(0, pathProvider.context.getCacheDir().getPath());
                } catch (final Throwable failure) {
                    list = Errors.wrapError(failure);
                }
                reply.reply(list);
                return;
            }
            case 4:
            {
                PathProvider pathProvider = this.provider;
                ArrayList<Object> list = new ArrayList<>();
                try {
                    File externalFilesDir = pathProvider.context.getExternalFilesDir(null);
                    String absolutePath;
                    // External storage can be unavailable, in which case the reply still succeeds
                    // but carries null at index 0.
                    if (externalFilesDir != null) {
                        absolutePath = externalFilesDir.getAbsolutePath();
                    } else {
                        absolutePath = null;
                    }
                    list.add(0, absolutePath);
                } catch (final Throwable failure) {
                    list = Errors.wrapError(failure);
                }
                reply.reply(list);
                return;
            }
            case 5:
            {
                PathProvider pathProvider = this.provider;

                ArrayList<Object> list = new ArrayList<>();
                try {
                    final ArrayList<String> paths = new ArrayList<>();
                    // getExternalCacheDirs can hold null entries for volumes that are not mounted;
                    // these are dropped, so the returned list may be empty but never contains
                    // null.
                    for (final File dir : pathProvider.context.getExternalCacheDirs()) {
                        if (dir != null) {
                            paths.add(dir.getAbsolutePath());
                        }
                    }
                    list.add(0, paths);
                } catch (final Throwable failure) {
                    list = Errors.wrapError(failure);
                }
                reply.reply(list);
                return;
            }
            default:
            {
                PathProvider pathProvider = this.provider;

                ArrayList<Object> list = new ArrayList<>();
                // The PathType is read before the try, so a message that is not a list or has no
                // first element throws out of onMessage instead of being replied as an error.
                final PathType pathType = (PathType) ((ArrayList) message).get(0);
                try {
                    list.add(0, pathProvider.resolvePaths(pathType));
                }
                catch (final Throwable failure) {
                    list = Errors.wrapError(failure);
                }
                reply.reply(list);
                return;
            }

        }
    }
}
