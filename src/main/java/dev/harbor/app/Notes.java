/*
 * Decides whether each note from a hub's poll result reaches the user, and posts it. take() first
 * stores the PC's cursor, then filters the notes by foreground state, OS permission, the per-kind
 * switch and quiet hours, and passes each remaining note to show(). show() picks what a tap opens,
 * builds the notification on the kind's channel and may add reply or continue actions that
 * broadcast to NoteAction. Switches, quiet hours and cursors all live in the private "notify"
 * preferences. tag() joins hub id and key, so show(), after() and cancel() all address the same
 * notification with id 1.
 */
package dev.harbor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-kind on/off switches, quiet hours and posting of notes.
 *  Every hub shares one channel per kind; the hub rides in the tag and group. */
final class Notes {
    private Notes() {}

    /**
     * KINDS, LABELS and IMPORTANCE are parallel arrays that channels() reads by the same index, so
     * an entry added to one needs its counterpart at the same position in the other two.
     */
    static final String[] KINDS = {
        "input", "done", "agent", "ci", "limit", "pc", "discord", "whatsapp"};
    /** Channel names, one per kind. */
    static final String[] LABELS = {
        "An agent needs you", "A lead chat finished", "A sub-agent finished",
        "CI or PR checks failed", "Usage limit hit or back",
        "Another PC went offline", "Discord", "WhatsApp"};
    private static final int[] IMPORTANCE = {
        NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_DEFAULT,
        NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT,
        NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_LOW,
        NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT};

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("notify", Context.MODE_PRIVATE);
    }

    /**
     * An unset switch is on for every kind except "agent", which starts off; "test" skips the
     * lookup entirely.
     */
    static boolean on(Context c, String kind) {
        if ("test".equals(kind)) return true;  // tests always show
        return prefs(c).getBoolean("k." + kind, !"agent".equals(kind));
    }
    /**
     * apply() writes to disk asynchronously, but later reads through the same preferences see the
     * new value at once.
     */
    static void set(Context c, String kind, boolean on) {
        prefs(c).edit().putBoolean("k." + kind, on).apply();
    }

    // Minutes after midnight; -1 none. Shared by every hub.
    static int quietFrom(Context c) { return prefs(c).getInt("qfrom", -1); }
    static int quietTo(Context c) { return prefs(c).getInt("qto", -1); }
    static boolean quietNow(Context c) {
        int from = quietFrom(c), to = quietTo(c);
        // A missing bound or equal bounds mean there is no quiet window, so from == to never
        // silences the whole day.
        if (from < 0 || to < 0 || from == to) return false;
        Calendar n = Calendar.getInstance();
        int m = n.get(Calendar.HOUR_OF_DAY) * 60 + n.get(Calendar.MINUTE);
        // The window is half-open: from 780 to 840 is quiet at 13:00 but not at 14:00. When from >
        // to the window wraps midnight: from 1320 to 420 is quiet at 23:00 (1380 >= 1320) and at
        // 06:00 (360 < 420), but not at 10:00 (600).
        return from < to ? (m >= from && m < to) : (m >= from || m < to);
    }
    static String hm(int minutes) {
        // Locale.ROOT keeps ASCII digits whatever the device locale; for example, 75 gives
        // "01:15".
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Reads the cursor that take() stores per hub and PC under "s.<hub id>/<pc>", or 0 before the
     * first beat.
     */
    static long since(Context c, Hub hub, String pc) {
        return prefs(c).getLong("s." + hub.id + "/" + pc, 0);
    }

    static boolean allowed(Context c) {
        // Before API 33 posting needs no runtime permission, so only newer devices check
        // POST_NOTIFICATIONS.
        return Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Surface one PC's worth of a beat: shown only when the OS allows it, no
     *  screen of the app is resumed, the kind is on, and the hour isn't quiet.
     *  The cursor is stored regardless. */
    static void take(Context c, Hub hub, String pc, JSONObject r) {
        // Without "last" the result carries no cursor, and nothing is stored or shown.
        if (r == null || !r.has("last")) return;
        // The cursor is written before any filtering, so it advances even when every note is held
        // back or the list is empty.
        prefs(c).edit().putLong("s." + hub.id + "/" + pc, r.optLong("last")).apply();
        JSONArray notes = r.optJSONArray("notes");
        // Base.resumed above zero means an app screen is in front, and then the whole batch is
        // skipped.
        if (notes == null || notes.length() == 0 || Base.resumed > 0 || !allowed(c)) return;
        // Quiet state is read once, so every note in the batch is judged against the same minute.
        boolean quiet = quietNow(c);
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null) continue;
            String k = note.optString("kind");
            // Quiet hours hold back everything but tests.
            if (!on(c, k) || (quiet && !"test".equals(k))) continue;
            // A failure posting one note is swallowed so the remaining notes in the batch still
            // get their turn.
            try { show(c, hub, pc, note); } catch (Exception ignored) {}
        }
    }

    /**
     * Runs before every post; creating a channel that already exists does not reset the settings
     * the user chose for it.
     */
    private static void channels(NotificationManager nm) {
        for (int i = 0; i < KINDS.length; i++)
            nm.createNotificationChannel(new NotificationChannel("n." + KINDS[i], LABELS[i], IMPORTANCE[i]));
        // Tests get a channel of their own.
        nm.createNotificationChannel(new NotificationChannel("n.test", "Tests from your PC",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Notification tag: the hub id text, then the key. */
    static String tag(Hub hub, String chat) { return hub.id + "|" + chat; }

    static void show(Context c, Hub hub, String pc, JSONObject n) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        channels(nm);
        String kind = n.optString("kind"), key = n.optString("key"),
                chat = n.optString("chat"), url = n.optString("url");
        String tag = tag(hub, key);
        // The tag's hash is the request code for the tap intent, and reply and continue use
        // request + 1 and + 2. This keeps one note's three PendingIntents distinct, while
        // FLAG_UPDATE_CURRENT refreshes their extras on a repost.
        int request = tag.hashCode();
        int count = n.optInt("count", 1);
        // A count above 1 goes into the title: "Checks failed" with count 3 becomes "Checks failed
        // (3)".
        String title = n.optString("title") + (count > 1 ? " (" + count + ")" : "");
        String from = n.optString("from");

        // Tapping opens the chat the note is about, else its link, else the
        // matching settings or captcha screen, else the hub list.
        Intent go;
        // For a chat note of kind "discord", the chat screen is also told to show its captcha.
        if (!chat.isEmpty())
            go = new Intent(c, Chat.class).putExtra("hub", hub.id).putExtra("chat", chat)
                    .putExtra("captcha", "discord".equals(kind));
        else if (!url.isEmpty()) go = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        else if ("discord".equals(kind) && "discord-captcha".equals(key))
            go = new Intent(c, DiscordCaptcha.class).putExtra("hub", hub.id)
                    .putExtra("pc", pcOf(hub, pc, from));
        else if ("discord".equals(kind)) go = new Intent(c, Settings.class).putExtra("hub", hub.id)
                .putExtra("discord", true);
        else if ("whatsapp".equals(kind)) go = new Intent(c, Settings.class).putExtra("hub", hub.id)
                .putExtra("whatsapp", true);
        else go = new Intent(c, Hubs.class);
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP brings back an
        // existing instance of the target by closing screens above it.
        go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, request, go,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id is "n." plus the kind, matching the ids that channels() created just
        // above.
        Notification.Builder b = new Notification.Builder(c, "n." + ("test".equals(kind) ? "test" : kind))
                .setSmallIcon(Ui.statIcon(c))
                .setContentTitle(title)
                .setContentText(n.optString("body"))
                .setStyle(new Notification.BigTextStyle().bigText(n.optString("body")))
                .setSubText(from.isEmpty() ? hub.label() : from)
                .setWhen(n.optLong("at") * 1000)
                .setShowWhen(true)
                .setGroup("harbor:" + hub.id)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(count > 1);

        // Reply only when the note allows it.
        if (!chat.isEmpty() && n.optBoolean("reply"))
            b.addAction(replyAction(c, hub, chat, tag, request));
        // Continue only when the note asks for it.
        if ("continue".equals(n.optString("act")) && !chat.isEmpty())
            b.addAction(new Notification.Action.Builder(null, "Continue",
                    act(c, hub, chat, tag, "dev.harbor.app.CONTINUE", request + 2, false)).build());

        // Posting under the tag with id 1 means a later note with the same hub and key replaces
        // this one, and after() and cancel() can reach it.
        nm.notify(tag, 1, b.build());
    }

    /** The endpoint whose label matches the note's sender, else the given PC. */
    static String pcOf(Hub hub, String pc, String from) {
        // A sender "Laptop" returns the endpoint id whose labelOn is "Laptop"; an empty sender or
        // no match falls back to pc.
        if (from != null && !from.isEmpty())
            for (String id : hub.endpoints())
                if (from.equals(hub.labelOn(id))) return id;
        return pc;
    }

    private static Notification.Action replyAction(Context c, Hub hub, String chat,
            String tag, int request) {
        // The typed text comes back under the key "text" in the RemoteInput results.
        RemoteInput ri = new RemoteInput.Builder("text")
                .setLabel("Reply to the chat").build();
        Notification.Action.Builder b = new Notification.Action.Builder(null, "Reply",
                act(c, hub, chat, tag, "dev.harbor.app.REPLY", request + 1, true))
                .addRemoteInput(ri);
        // API 31+: replying from the lock screen needs the device unlocked.
        if (Build.VERSION.SDK_INT >= 31) b.setAuthenticationRequired(true);
        return b.build();
    }

    private static PendingIntent act(Context c, Hub hub, String chat, String tag,
            String action, int request, boolean mutable) {
        // The hub, chat and tag extras tell the receiver which chat to act on and which
        // notification the action came from.
        Intent i = new Intent(c, NoteAction.class).setAction(action)
                .putExtra("hub", hub.id).putExtra("chat", chat).putExtra("tag", tag);
        // The reply target receives the typed text: mutable.
        int f = (mutable && Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE
                : mutable ? 0 : PendingIntent.FLAG_IMMUTABLE)
                | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(c, request, i, f);
    }

    /** Posts a follow-up note that opens the chat. */
    static void after(Context c, String hubId, String chat, String tag,
            String title, String body) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        channels(nm);
        Intent go = new Intent(c, Chat.class).putExtra("hub", hubId)
                .putExtra("chat", chat).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses the tag's hash as request code, and posting under the tag with id 1 replaces any
        // note that show() put up for the same tag.
        PendingIntent pi = PendingIntent.getActivity(c, tag.hashCode(), go,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(tag, 1, new Notification.Builder(c, "n.done")
                .setSmallIcon(Ui.statIcon(c))
                .setContentTitle(title).setContentText(body)
                .setContentIntent(pi).setAutoCancel(true)
                .setOnlyAlertOnce(true).build());
    }

    /** Takes the note with this tag down. */
    static void cancel(Context c, String tag) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Id 1 matches the id that show() and after() post with.
        if (nm != null) nm.cancel(tag, 1);
    }
}
