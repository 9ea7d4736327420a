package com.example.frontend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Dart side of one phone in a test: starts MainActivity as the app starts, listens on its event
 * stream and sends method calls through the registered handler.
 */
final class Phone {
    static final long TIMEOUT_MS = 15_000;

    final MainActivity activity;
    final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    /** What one call answered: a value, an error code and message, or not implemented. */
    static final class Reply {
        Object value;
        String code;
        String message;
        boolean notImplemented;
        boolean answered;

        @Override
        public String toString() {
            if (notImplemented) return "not implemented";
            return code != null ? "error " + code + ": " + message : "value " + value;
        }
    }

    Phone() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.streamHandlers.get(MainActivity.EVENT_CHANNEL)
                .onListen(null, event -> events.add(new HashMap<>((Map<String, Object>) event)));
    }

    /** Grants the Bluetooth permissions and switches the shared adapter on. */
    static void bluetoothReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    Reply call(String method, Map<String, Object> arguments) {
        final Reply reply = new Reply();
        activity.methodCallHandlers.get(MainActivity.METHOD_CHANNEL).onMethodCall(
                new B2.n_2(method, arguments),
                new A2.q_2(null) {
                    @Override
                    public void success(Object result) {
                        reply.value = result;
                        reply.answered = true;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply.code = code;
                        reply.message = message;
                        reply.answered = true;
                    }

                    @Override
                    public void notImplemented() {
                        reply.notImplemented = true;
                        reply.answered = true;
                    }
                });
        idle();
        return reply;
    }

    Reply call(String method) {
        return call(method, null);
    }

    /** Runs what the app posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass on the app's clock too, so worker threads that pace by it go on. */
    static void tick() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Waits for the first event of this type not yet taken, takes it and returns it. */
    Map<String, Object> await(String type) {
        return take(event -> type.equals(event.get("type")), type + " event");
    }

    /** The first error event with this code, waited for and taken. */
    Map<String, Object> awaitError(String code) {
        return take(event -> "error".equals(event.get("type")) && code.equals(event.get("code")), code + " error");
    }

    private Map<String, Object> take(Predicate<Map<String, Object>> match, String what) {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (events) {
                for (int i = 0; i < events.size(); i++) {
                    if (match.test(events.get(i))) return events.remove(i);
                }
            }
            tick();
        }
        fail("no " + what + "; saw " + events);
        return null;
    }

    /** Lets time pass until the condition holds. */
    static void until(BooleanSupplier condition, String what) {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("never " + what);
            tick();
        }
    }

    /** The live threads of this name: the app names its worker threads. */
    static Set<Thread> threads(String name) {
        final Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) threads.add(thread);
        }
        return threads;
    }

    /** The types of all events not yet taken. */
    List<Object> types() {
        idle();
        final List<Object> types = new ArrayList<>();
        synchronized (events) {
            for (Map<String, Object> event : events) types.add(event.get("type"));
        }
        return types;
    }
}
