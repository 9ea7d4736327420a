/*
 * Packs seventeen unrelated deferred actions into one Runnable, selected by kind, so each can be
 * posted to a Handler or an executor with just an owner and a payload. Both fields are untyped and
 * cast per case, so the kind given at construction must match the objects passed in, or run throws
 * ClassCastException. The actions range from handing an event map to the activity's relayHelper,
 * to sending a message on a Flutter pigeon channel, to player-side updates and scheduling the
 * profile installer.
 */
package app.receiver;

import A2.q_2;
import A2.u_2;

import J2.N;
import J2.v_2;

import a0.Q_2;
import a0.T_2;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.example.frontend.MainActivity;

import bridge.RelayHelper;

import h0.A_2;
import h0.C_2;
import h0.D_2;
import h0.I_2;
import h0.L_2;
import h0.c0_2;
import h0.f0_2;
import h0.h0_2;
import h0.z_2;

import i.F_2;

import j0.K_2;
import j0.M_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import n0.r_2;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public DispatchRunnable(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RelayHelper events = ((MainActivity) this.owner).relayHelper;
                // When relayHelper is null, the event map is dropped without error.
                if (events != null) {
                    events.a((HashMap) this.payload);
                }
                break;
            case 1:
                J2.g_2 reply = new J2.g_2(1);
                Object[] args = new Object[2];
                v_2 channel = (v_2) this.owner;
                J2.k_2 registrar = channel.b;
                args[0] = channel;
                args[1] = (String) this.payload;
                N api = registrar.a;
                api.getClass();
                B2.m_2 codec = api.a();
                // The arguments are the channel and the message string, sent on the named pigeon
                // channel with the codec from api.a(). The reply is wrapped in B0.m_2.
                new u_2((B2.f_2) api.k, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec, null).O(Arrays.asList(args), new B0.m_2(20, reply));
                break;
            case 2:
                int code = ((d0.m_2) this.owner).c();
                ((x0.f_2) this.payload).a(code);
                break;
            case 3:
                ((q_2) ((q_2) this.owner).b).success(this.payload);
                break;
            case 4:
                D_2 player = (D_2) this.owner;
                I_2 update = (I_2) this.payload;
                // The update's count a is subtracted from the outstanding counter D. Only when D
                // reaches 0 is the combined update applied, so several batched updates collapse
                // into one N call.
                int pending = player.D -= update.a;
                // When update.c is set, update.d is kept in E and F is set; both carry over until
                // the counter reaches zero.
                if (update.c) {
                    player.E = update.d;
                    player.F = true;
                }
                if (pending == 0) {
                    T_2 timeline = ((c0_2) update.e).a;
                    // If the previous timeline in Z was non-empty and the new one is empty, the
                    // stored index a0_3 and position b0 reset to -1 and 0.
                    if (!player.Z.a.p() && timeline.p()) {
                        player.a0_3 = -1;
                        player.b0 = 0L;
                    }
                    if (!timeline.p()) {
                        List list = Arrays.asList(((h0_2) timeline).i);
                        // The new timeline's list must have as many entries as player.o; each
                        // entry's b is then replaced index by index.
                        d0.a_2.h(list.size() == player.o.size());
                        for (int index = 0; index < list.size(); index++) {
                            ((C_2) player.o.get(index)).b = (T_2) list.get(index);
                        }
                    }
                    long position = -9223372036854775807L;
                    boolean changed = true;
                    if (player.F) {
                        // With F unset, no change is reported. With F set, a change is reported
                        // only when the media id b or the start d differs from the current Z.
                        if (((c0_2) update.e).b.equals(player.Z.b) && ((c0_2) update.e).d == player.Z.s) {
                            changed = false;
                        }
                        if (changed) {
                            if (!timeline.p() && !((c0_2) update.e).b.b()) {
                                c0_2 info = (c0_2) update.e;
                                t0.D_2 mediaId = info.b;
                                long start = info.d;
                                Object uid = mediaId.a;
                                Q_2 period = player.n;
                                timeline.g(uid, period);
                                // For a non-empty timeline whose media id reports b() false, the
                                // start is shifted by the period offset e looked up for uid: a
                                // start of 1000 with e 250 gives 1250.
                                position = start + period.e;
                            } else {
                                position = ((c0_2) update.e).d;
                            }
                        }
                    } else {
                        position = -9223372036854775807L;
                        changed = false;
                    }
                    // F is cleared before N, so the next batch starts without a pending flag.
                    player.F = false;
                    player.N((c0_2) update.e, 1, changed, player.E, position, -1, false);
                }
                break;
            case 5:
                f0_2 message = (f0_2) this.payload;
                ((L_2) this.owner).getClass();
                try {
                    if (false) {
                        throw (h0.m_2) null;
                    }
                    synchronized (message) {
                    }
                    try {
                        // b(true) always runs afterward, even when p throws.
                        message.a.p(message.d, message.e);
                    } finally {
                        message.b(true);
                    }
                } catch (h0.m_2 e) {
                    // A checked h0.m_2 is logged under the ExoPlayerImplInternal tag and rethrown
                    // unchecked.
                    d0.a_2.m("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
                break;
            case 6:
                Runnable task = (Runnable) this.payload;
                F_2 executor = (F_2) this.owner;
                executor.getClass();
                try {
                    task.run();
                } finally {
                    // The executor's a() is called after every task, including one that throws.
                    executor.a();
                }
                break;
            case 7:
                j0.n_2 dispatcher = (j0.n_2) this.owner;
                h0.g_2 counters = (h0.g_2) this.payload;
                dispatcher.getClass();
                synchronized (counters) {
                }
                A_2 listener = dispatcher.b;
                i0.d_2 collector = listener.a.q;
                // Reports code 1013 for the collector's current media id m.e.
                collector.J(collector.F((t0.D_2) collector.m.e), 1013, new i0.b_2(9));
                break;
            case 8:
                K_2 format = (K_2) this.payload;
                j0.n_2 videoDispatcher = ((M_2) ((J2.j) this.owner).k).O0;
                Handler handler = videoDispatcher.a;
                // A dispatcher without a handler drops the format; nothing is posted.
                if (handler != null) {
                    handler.post(new j0.l_2(videoDispatcher, format, 2));
                }
                break;
            case 9:
                ((ProfileInstallerInitializer) this.owner).getClass();
                Handler mainHandler = Build.VERSION.SDK_INT >= 28 ? l1.h_2.a(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // nextInt(1000) yields 0 to 999, so the task runs 5000 to 5999 ms later. API 28
                // and above gets its Handler from l1.h_2.a; older versions use a plain main-looper
                // Handler.
                int delay = new Random().nextInt(Math.max(1000, 1));
                mainHandler.postDelayed(new i.m_2((Context) this.payload, 1), delay + 5000);
                break;
            case 10:
                l2.g_2 holder = (l2.g_2) this.owner;
                holder.getClass();
                l2.f_2 state = (l2.f_2) this.payload;
                // The order matters: state.b runs first, then the state is stored in f, so
                // holder.e already sees the new state.
                state.b.run();
                holder.f = state;
                holder.e.run();
                break;
            case 11:
                A2.k_2 registry = (A2.k_2) this.owner;
                l2.g_2 entry = (l2.g_2) this.payload;
                synchronized (registry) {
                    // The snapshot of n is taken before entry joins it, so e() runs once for entry
                    // and once for each earlier member. Meanwhile entry moves from o to n, all
                    // under the registry lock.
                    HashSet snapshot = new HashSet<>((HashSet) registry.n);
                    ((HashSet) registry.o).remove(entry);
                    ((HashSet) registry.n).add(entry);
                    l2.f_2 current = entry.f;
                    J2.j link;
                    // When entry has no state, no link, or a link whose j() is false, the key
                    // given by f.a() is removed from p.
                    if (current == null || (link = current.a) == null || !((l2.e_2) link.k).j()) {
                        l2.f_2 latest = entry.f;
                        if ((latest != null ? latest.a() : null) != null) {
                            HashMap pendingRemovals = (HashMap) registry.p;
                            l2.f_2 last = entry.f;
                            pendingRemovals.remove(last != null ? last.a() : null);
                        }
                    }
                    registry.e(entry);
                    for (l2.g_2 other : (HashSet<l2.g_2>) snapshot) {
                        registry.e(other);
                    }
                }
                break;
            case 12:
                m0.c_2 loader = ((r_2) this.owner).l;
                n0.k_2 request = (n0.k_2) this.payload;
                ((o0.b_2) ((n0.l_2) loader.j_2).k.m.get(request.v)).c(true);
                break;
            case 13:
                o0.b_2 tracker = (o0.b_2) this.owner;
                // r is cleared before d is called with the URI.
                tracker.r = false;
                tracker.d((Uri) this.payload);
                break;
            case 14:
                t0.N media = (t0.N) this.owner;
                O0.b_2 icy = media.B;
                B0.D_2 seekMap = (B0.D_2) this.payload;
                // When B is non-null, J becomes a new B0.u_2 instead of seekMap, while K is still
                // taken from seekMap.k().
                media.J = icy == null ? seekMap : new B0.u_2(-9223372036854775807L);
                media.K = seekMap.k();
                boolean unbounded = false;
                // L is true only when Q is false and k() returns the same sentinel used above; M
                // is then 7, otherwise 1.
                if (!media.Q && seekMap.k() == -9223372036854775807L) {
                    unbounded = true;
                }
                media.L = unbounded;
                media.M = unbounded ? 7 : 1;
                // If F is already set, the duration, seekability and L go straight to p; otherwise
                // v() runs.
                if (media.F) {
                    long duration = media.K;
                    boolean seekable = seekMap.g();
                    boolean live = media.L;
                    media.p.u(duration, seekable, live);
                } else {
                    media.v();
                }
                break;
            case 15:
                ((V0.g_2) this.owner).e((Typeface) this.payload);
                break;
            case 16:
                j0.n_2 audioDispatcher = (j0.n_2) this.owner;
                audioDispatcher.getClass();
                D_2 player2 = audioDispatcher.b.a;
                player2.getClass();
                z_2 event = new z_2((a0.c0_2) this.payload);
                // Wraps the payload in z_2 and passes it to player2.l under code 25.
                player2.l.e(25, event);
                break;
            default:
                j0.n_2 lastDispatcher = (j0.n_2) this.owner;
                h0.g_2 lastCounters = (h0.g_2) this.payload;
                lastDispatcher.getClass();
                synchronized (lastCounters) {
                }
                A_2 lastListener = lastDispatcher.b;
                i0.d_2 lastCollector = lastListener.a.q;
                i0.a_2 eventTime = lastCollector.F((t0.D_2) lastCollector.m.e);
                // Same path as case 7, but the event time is computed first so the callback gets
                // both it and the counters, under code 1020.
                lastCollector.J(eventTime, 1020, new A2.e_2(eventTime, lastCounters, 23));
                break;
        }
    }
}
