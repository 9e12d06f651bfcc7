// Stand-in for the Flutter engine (no registry serves it): delivers method calls to the Dart
// side, which here keeps them, for each channel name, in the order they arrived.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, List<String>> calls = new HashMap<>();

    public synchronized void send(String channel, String method) {
        calls.computeIfAbsent(channel, name -> new ArrayList<>()).add(method);
    }

    /** The methods called on the channel so far, as the Dart side received them. */
    public synchronized List<String> getCalls(String channel) {
        return new ArrayList<>(calls.getOrDefault(channel, Collections.emptyList()));
    }
}
