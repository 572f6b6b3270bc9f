package dev.harbor.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The two buttons on a chat notification: reply from the shade, and
 * continue the chat. Both run async and are answered the same way, the
 * note becoming what happened; on failure its tap still opens the chat.
 */
public class NoteAction extends BroadcastReceiver {
    static final String REPLY = "dev.harbor.app.REPLY", CONTINUE = "dev.harbor.app.CONTINUE";
    static final String TEXT = "text";

    @Override public void onReceive(Context ctx, Intent it) {
        // A broadcast can be the first thing to run in the process, before any screen has set
        // Ui.app.
        if (Ui.app == null) Ui.app = ctx.getApplicationContext();
        String hub = it.getStringExtra("hub"), chat = it.getStringExtra("chat");
        String tag = it.getStringExtra("tag");
        // A notification without its hub, chat and tag can't be answered, so nothing happens.
        if (hub == null || chat == null || tag == null) return;
        boolean isReply = REPLY.equals(it.getAction());
        // A dismissed keyboard or an emptied box is not an intent to send.
        String txt = null;
        if (isReply) {
            Bundle in = RemoteInput.getResultsFromIntent(it);
            CharSequence cs = in == null ? null : in.getCharSequence(TEXT);
            if (cs == null || cs.toString().trim().isEmpty()) return;
            txt = cs.toString().trim();
        } else if (!CONTINUE.equals(it.getAction())) return;
        String text = txt;

        // goAsync keeps the broadcast alive off the main thread. The finally releases it on every
        // path.
        BroadcastReceiver.PendingResult pending = goAsync();
        Ui.pool.execute(() -> {
            try {
                Hub c = Hub.get(ctx, hub);
                // Thrown so an unpaired hub ends in the same failure note.
                if (c == null) throw new IOException("This PC isn't paired any more.");
                if (text != null) {
                    c.call("POST", "/v1/chats/" + chat + "/send",
                        new JSONObject().put("text", text));
                    Notes.after(ctx, hub, chat, tag, "Sent", text);
                } else {
                    c.call("POST", "/v1/chats/" + chat + "/continue", new JSONObject());
                    Notes.after(ctx, hub, chat, tag, "Continuing",
                        "The chat continues on " + c.label() + ".");
                }
            } catch (Exception e) {
                String why = Hub.why(e);
                // The note repeats the reply text, so it isn't lost when sending fails.
                Notes.after(ctx, hub, chat, tag, text != null ? "Not sent" : "Not continued",
                    (text != null ? "“" + text + "”: " : "") + why + " Tap to open the chat.");
            } finally { pending.finish(); }
        });
    }
}
