package com.example.frontend;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the Dart side's part with Robolectric as the host. Sends the calls of the file
 * named by -Dcalls (one a line: a method name, optionally followed by its arguments as a JSON
 * object) and prints every reply and every event.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void sendsTheCallsOfTheFile() throws Exception {
        Phone.bluetoothReady();
        final Phone phone = new Phone();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "src/test/resources/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            final int space = line.indexOf(' ');
            final String method = space < 0 ? line : line.substring(0, space);
            final Map<String, Object> arguments = space < 0 ? null : new HashMap<>();
            if (space >= 0) {
                final JSONObject json = new JSONObject(line.substring(space + 1));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    arguments.put(key, json.isNull(key) ? null : json.get(key));
                }
            }
            final Phone.Reply reply = phone.call(method, arguments);
            System.out.println("call  " + line);
            System.out.println("reply " + reply);
            // Worker threads answer some calls with events a little later.
            for (int i = 0; i < 30; i++) Phone.tick();
            final List<Map<String, Object>> events;
            synchronized (phone.events) {
                events = new ArrayList<>(phone.events);
                phone.events.clear();
            }
            for (Map<String, Object> event : events) System.out.println("event " + event);
            assertTrue(line, reply.answered);
        }
    }
}
