/*
 * Builds the snooze sheet for a chat or a whole project. Both entry points wrap their own hub
 * request in an Until callback and hand it to times, which offers three fixed choices, plus
 * Unsnooze when already snoozed. Each option's id is its epoch ms as a string, or "" for Unsnooze;
 * the pick is parsed and sent through Ui.bg, and the caller's refresh runs after the hub replies.
 */
package dev.harbor.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** The snooze sheets: a chat (Chats.menu) or a whole project (ProjectMenu) leaves the list until
 *  the time picked. */
final class Snooze {
    private Snooze() {}

    /**
     * Receives a Long epoch-ms value, or JSONObject.NULL to clear the snooze.
     */
    interface Until { JSONObject call(Object untilMs) throws Exception; }

    static void sheet(Base a, Hub hub, JSONObject chat, Runnable reload) {
        // A chat counts as snoozed whenever snoozed_until_ms is present and not null.
        boolean on = !chat.isNull("snoozed_until_ms");
        times(a, on ? "Snoozed until " + chat.optString("snoozed_label") : null, on,
                until -> hub.call("PATCH", "/v1/chats/" + chat.optString("id"),
                        new JSONObject().put("snoozed_until_ms", until)), reload);
    }

    static void project(Base a, Hub hub, String project, String snoozed, Runnable refresh) {
        // For a project, an empty snoozed label means it is not snoozed.
        boolean on = !snoozed.isEmpty();
        times(a, on ? "Snoozed " + snoozed : null, on,
                until -> hub.call("POST", "/v1/projects/do", new JSONObject()
                        .put("project", project).put("act", "snooze").put("until_ms", until)),
                refresh);
    }

    /** The choices as epoch ms ("" = unsnooze); the pick goes to the hub, then `after` runs. */
    private static void times(Base a, String note, boolean on, Until call, Runnable after) {
        long now = System.currentTimeMillis();
        Calendar morning = Calendar.getInstance();
        morning.setTimeInMillis(now);
        morning.set(Calendar.HOUR_OF_DAY, 9);
        morning.set(Calendar.MINUTE, 0);
        morning.set(Calendar.SECOND, 0);
        morning.set(Calendar.MILLISECOND, 0);
        // Today's date at 09:00, then one day on: from Tuesday 23:50 this gives Wednesday 09:00.
        morning.add(Calendar.DAY_OF_MONTH, 1);
        Calendar monday = (Calendar) morning.clone();
        // The first Monday on or after tomorrow morning: from a Friday it is Monday 09:00, and if
        // tomorrow is Monday it is tomorrow.
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
            monday.add(Calendar.DAY_OF_MONTH, 1);
        List<Sheet.Option> options = new ArrayList<>();
        options.add(option("For an hour", now + 3600_000L));
        options.add(option("Until tomorrow morning", morning.getTimeInMillis()));
        options.add(option("Until next week", monday.getTimeInMillis()));
        if (on) options.add(new Sheet.Option("", "Unsnooze", null, true));
        // An empty id sends JSONObject.NULL to clear the snooze; any other id is parsed back to
        // its epoch ms.
        Sheet.pick(a, "Snooze", note, options, null, id -> Ui.bg(a,
                () -> call.call(id.isEmpty() ? JSONObject.NULL : (Object) Long.parseLong(id)),
                r -> after.run()));
    }

    private static Sheet.Option option(String label, long at) {
        // The subtitle shows the moment in the device locale, such as "Wed 9:00".
        return new Sheet.Option(String.valueOf(at), label,
                new SimpleDateFormat("EEE H:mm", Locale.getDefault()).format(at), true);
    }
}
