// Stand-in for the Play Games events client (see Games).
package com.google.android.gms.games;

import android.content.SharedPreferences;

import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;

/**
 * Counts live in the account's preferences under "event_" keys. load ignores forceReload and
 * returns an already completed task holding every event ever incremented.
 */
public class EventsClient {
    private static final String PREFIX = "event_";
    private final SharedPreferences storage;

    EventsClient(SharedPreferences storage) {
        this.storage = storage;
    }

    public void increment(String eventId, int incrementAmount) {
        storage.edit().putLong(PREFIX + eventId, storage.getLong(PREFIX + eventId, 0) + incrementAmount).apply();
    }

    public Task<AnnotatedData<EventBuffer>> load(boolean forceReload) {
        ArrayList<Event> events = new ArrayList<>();
        for (Map.Entry<String, ?> entry : storage.getAll().entrySet()) {
            if (entry.getKey().startsWith(PREFIX)) {
                events.add(new Event(entry.getKey().substring(PREFIX.length()), (Long) entry.getValue()));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new EventBuffer(events)));
    }
}
