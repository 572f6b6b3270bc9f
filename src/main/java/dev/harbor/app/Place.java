package dev.harbor.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Where a project's folder is, and on which PC a chat for it can start. */
final class Place {
    private Place() {}

    /** This project's entry in the doc, or null when it isn't listed. */
    static JSONObject project(JSONObject doc, String id) {
        JSONArray all = doc == null ? null : doc.optJSONArray("projects");
        // A null doc or id finds nothing.
        for (int i = 0; all != null && id != null && i < all.length(); i++) {
            JSONObject row = all.optJSONObject(i);
            if (row != null && id.equals(row.optString("id"))) return row;
        }
        return null;
    }

    /** True only for a known project whose folder is not on this PC. */
    static boolean elsewhere(JSONObject p) {
        // A project without "here" counts as on this PC.
        return p != null && !p.optBoolean("here", true);
    }

    /** The parent directory of the project's folder when another project
     *  shares its name; empty when the name is unique. */
    static String hint(JSONObject doc, String id) {
        JSONObject p = project(doc, id);
        if (p == null) return "";
        String name = p.optString("name");
        JSONArray all = doc.optJSONArray("projects");
        int twins = 0;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject row = all.optJSONObject(i);
            // The project counts itself, so twins < 2 means the name is unique.
            if (row != null && name.equals(row.optString("name"))) twins++;
        }
        if (twins < 2) return "";
        String path = p.optString("path");
        int cut = path.lastIndexOf('/');
        // "/home/u/src/app" gives "/home/u/src". A path with no slash, or whose only slash is the
        // first character, comes back whole.
        return cut > 0 ? path.substring(0, cut) : path;
    }

    /** The folder path, prefixed with the PC that has it when it is not here. */
    static String line(JSONObject p) {
        if (p == null) return "";
        String path = p.optString("path");
        if (!elsewhere(p)) return path;
        String pc = p.optString("pc_name");
        return pc.isEmpty() ? "Not on this PC: " + path : "On " + pc + ": " + path;
    }

    /** The PC to start on when the project lives on another PC that is online
     *  and listed among the devices; null otherwise. */
    static String startOn(JSONObject doc, String id) {
        JSONObject p = project(doc, id);
        // elsewhere() is false for null, so p is non-null past this check.
        if (!elsewhere(p) || p.optString("pc").isEmpty() || !p.optBoolean("pc_online"))
            return null;
        String pc = p.optString("pc");
        JSONArray devices = doc.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject row = devices.optJSONObject(i);
            if (row != null && pc.equals(row.optString("id"))
                    && row.optBoolean("online", true))
                return pc;
        }
        return null;
    }

    /** A line explaining where the project's folder is, when it is not on
     *  this PC and no chat is given; empty otherwise. */
    static String note(JSONObject doc, String id, String chat) {
        JSONObject p = project(doc, id);
        if (!elsewhere(p)) return "";
        String name = p.optString("name");
        String pc = p.optString("pc_name");
        // chat must not be null. Any given chat suppresses the note.
        if (!chat.isEmpty()) return "";
        if (pc.isEmpty())
            return name + "’s folder isn’t on this PC: pick the PC that has it under Device";
        // An offline PC with a failover message shows that message.
        if (!p.optBoolean("pc_online") && !p.optString("failover").isEmpty())
            return p.optString("failover");
        if (!p.optBoolean("pc_online"))
            return name + "’s folder is on " + pc + ", which is off: the chat can start there once it’s back";
        return name + "’s folder is on " + pc + ", not on this PC: pick " + pc
                + " under Device to start there";
    }
}
