/*
 * Drives a project move through one endpoint, POST /v1/projects/move, in ordered steps: status,
 * targets, plan, start, then repeated status polls. show first checks for a move already running
 * and follows it; otherwise it offers the target PCs in a picker. Picking reads the plan into a
 * confirm dialog, and confirming starts the move and opens follow. follow polls on the main looper
 * while the move runs, sharing an open flag with the sheet's dismiss listener so that no poll
 * outlives the sheet.
 */
package dev.harbor.app;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import static dev.harbor.app.Ui.FG;
import static dev.harbor.app.Ui.G700;
import static dev.harbor.app.Ui.bg;
import static dev.harbor.app.Ui.dialog;
import static dev.harbor.app.Ui.dp;
import static dev.harbor.app.Ui.fill;
import static dev.harbor.app.Ui.text;
import static dev.harbor.app.Ui.toast;

/**
 * Moving a project to another of your PCs: pick the destination, read the
 * plan of what would travel before anything starts, then follow the
 * background job with a progress sheet until it ends. The PC does the real
 * work; this screen only asks and shows.
 */
final class ProjectMove {
    private ProjectMove() {}

    /**
     * Every step goes through here, so each body gets the project added and an old-PC 404 is
     * reworded; a 404 whose message mentions "project" is rethrown unchanged.
     */
    private static JSONObject call(Hub hub, String project, JSONObject body) throws Exception {
        try {
            return hub.call("POST", "/v1/projects/move", body.put("project", project));
        } catch (Hub.ApiError e) {
            // A 404 that isn't about the project means the PC predates moves.
            if (e.code == 404 && !e.getMessage().contains("project"))
                throw new Hub.ApiError(404,
                        "This PC runs an older Harbor that can't move projects: "
                        + "update it first.");
            throw e;
        }
    }

    static void show(Base base, Hub hub, String project, String name,
                     Runnable refresh) {
        // Status comes first: a running move is returned as is and the targets step is skipped.
        bg(base, () -> {
            JSONObject status = call(hub, project, new JSONObject().put("step", "status"));
            if ("running".equals(status.optString("state"))) return status;
            return call(hub, project, new JSONObject().put("step", "targets"));
        }, r -> {
            // A "state" key marks the running status returned above; any other answer is read as
            // the targets list.
            if (r.has("state")) { // already moving: follow it
                // A null ask means the status is polled by project on this PC.
                follow(base, hub, project, name, null, refresh);
                return;
            }
            JSONArray targets = r.optJSONArray("targets");
            String why = r.isNull("why") ? "" : r.optString("why", "");
            java.util.List<Sheet.Option> options = new java.util.ArrayList<>();
            for (int i = 0; targets != null && i < targets.length(); i++) {
                JSONObject p = targets.optJSONObject(i);
                if (p == null) continue;
                // A target's own "why" becomes its subtitle and makes the last Option argument
                // false; with no why the subtitle is the default text and the argument is true.
                String pw = p.isNull("why") ? "" : p.optString("why", "");
                options.add(new Sheet.Option(p.optString("id"),
                        p.optString("name", p.optString("id")),
                        pw.isEmpty() ? "Goes there with its chats" : pw, pw.isEmpty()));
            }
            // With no targets at all, a toast replaces the picker and uses the top-level why when
            // there is one.
            if (options.isEmpty()) {
                toast(base, why.isEmpty()
                        ? "No other PCs yet: invite their owner to your workspace "
                          + "(Settings \u203a Workspace on a PC)"
                        : "Can't move it: " + why);
                return;
            }
            // A non-empty top-level why still lets the picker open, with the reason shown as its
            // hint.
            String hint = why.isEmpty()
                    ? "Its folder and its chats go to the PC you pick and go on there. "
                      + "Harbor shows what it copies before it starts."
                    : "Can't move now: " + why;
            Sheet.pick(base, "Move " + name + " to PC", hint, options, null,
                    to -> plan(base, hub, project, name, to, refresh));
        });
    }

    private static void plan(Base base, Hub hub, String project, String name,
                             String to, Runnable refresh) {
        toast(base, "Reading " + name + "\u2026");
        // The plan step only reads; nothing starts until the positive button sends "start" with
        // the same target id.
        bg(base, () -> call(hub, project,
                new JSONObject().put("step", "plan").put("to", to)),
                p -> dialog(base).setTitle(p.optString("title", "Move " + name + "?"))
                        .setMessage(p.optString("text"))
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton(p.optString("ok", "Move"), (d, w) ->
                                bg(base, () -> call(hub, project,
                                        new JSONObject().put("step", "start").put("to", to)),
                                r -> {
                                    // The list is refreshed as soon as start answers, before the
                                    // progress sheet opens.
                                    refresh.run();
                                    // The start answer's "ask" may name another PC and project to
                                    // poll instead of this one.
                                    follow(base, hub, project, name,
                                            r.optJSONObject("ask"), refresh);
                                }))
                        .show());
    }

    /**
     * Follow the move until it ends: a progress bar (indeterminate while
     * the PC gives no percent), the stage line above it, and the result at
     * the end.
     *
     * @param ask where to ask for the status (its "pc" and "project"), or
     *            null to ask by project on this PC
     */
    static void follow(Base base, Hub hub, String project, String name,
                       JSONObject ask, Runnable refresh) {
        Sheet sheet = new Sheet(base, "Moving " + name);
        LinearLayout card = sheet.card();
        TextView stage = text(base, "Asking\u2026", 15, FG);
        stage.setPadding(dp(14), dp(14), dp(14), dp(6));
        card.addView(stage, fill());
        ProgressBar bar = new ProgressBar(base, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(true);
        card.addView(bar, fill());
        bar.setPadding(dp(14), 0, dp(14), dp(14));
        TextView note = text(base, "It goes on by itself if you close this: "
                + "the project's menu says how far it is.", 13, G700);
        note.setPadding(dp(6), 0, dp(6), dp(6));
        sheet.body.addView(note);
        sheet.show();

        android.os.Handler loop = new android.os.Handler(android.os.Looper.getMainLooper());
        // One-element arrays let the lambdas share a mutable flag and let tick reschedule itself;
        // dismissing the sheet clears open, which stops further polls.
        boolean[] open = {true};
        sheet.dialog.setOnDismissListener(d -> open[0] = false);
        final Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            // A finishing or destroyed activity also ends the loop without another request.
            if (!open[0] || base.isFinishing() || base.isDestroyed()) return;
            bg(base, () -> {
                // Ask the PC named in the start answer, when there is one.
                JSONObject q = new JSONObject().put("step", "status");
                // When ask names a pc, the query carries it and uses ask's project, falling back
                // to the local project id.
                if (ask != null && !ask.optString("pc").isEmpty()) {
                    q.put("pc", ask.optString("pc"));
                    return call(hub, ask.optString("project", project), q);
                }
                return call(hub, project, q);
            }, r -> {
                // An answer that arrives after the sheet was dismissed is dropped.
                if (!open[0]) return;
                String s = r.optString("state");
                // A missing to_name reads as "the PC"; an explicitly empty one drops the "To …:"
                // prefix.
                String to = r.optString("to_name", "the PC");
                if ("running".equals(s)) {
                    stage.setText(to.isEmpty() ? r.optString("stage")
                            : "To " + to + ": " + r.optString("stage"));
                    // A null percent keeps the bar spinning; a percent of 42, for example, makes
                    // it determinate at 42.
                    if (r.isNull("percent")) bar.setIndeterminate(true);
                    else {
                        bar.setIndeterminate(false);
                        bar.setProgress(r.optInt("percent"));
                    }
                    // Only the running state schedules the next poll, one second later.
                    loop.postDelayed(tick[0], 1000);
                    return;
                }
                // "none" closes the sheet without showing any result.
                if ("none".equals(s)) { // nothing is moving
                    sheet.dismiss();
                    return;
                }
                // Any other state is final: "done" fills the bar to 100, while "partial" after 60%
                // stays at 60 beside the partly-moved line.
                bar.setIndeterminate(false);
                bar.setProgress("done".equals(s) ? 100 : bar.getProgress());
                stage.setText("done".equals(s) ? "Moved " + name + " to " + to
                        : "partial".equals(s) ? name + " partly moved to " + to
                        : "Couldn't move " + name);
                note.setText(r.optString("result"));
                // No further tick is scheduled after a final state, so this refresh is the last
                // step.
                refresh.run();
            });
        };
        // The first poll comes 400 ms after the sheet shows.
        loop.postDelayed(tick[0], 400);
    }
}
