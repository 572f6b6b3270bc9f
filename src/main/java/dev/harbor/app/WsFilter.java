package dev.harbor.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The workspace set the hub is filtered to, and the test of every row against it.
 * An empty set shows everything.
 */
final class WsFilter {
    /**
     * Selected workspace ids; empty turns the filter off.
     */
    private final Set<String> ws;

    /** The hub's own PC id. */
    private final String hub;

    /** The workspace of the hub's own PC. */
    private final String here;

    /** The workspace of each PC, by PC id. */
    private final Map<String, String> pcs;

    /** Projects seen on rows that the filter shows. */
    private final Set<String> projects = new HashSet<>();

    WsFilter(Collection<String> ids, String hub, String here, Map<String, String> pcs) {
        this.ws = new HashSet<>(ids);
        this.hub = hub;
        this.here = here;
        this.pcs = pcs;
    }

    /**
     * Keeps the order of all and drops ids not in it, e.g. "b,x" over [a,b,c] gives [b].
     */
    static List<String> picked(String sel, Collection<String> all) {
        List<String> s = new ArrayList<>(all);
        s.retainAll(Arrays.asList(sel.split(",")));
        return s;
    }

    static String toggled(String sel, String id, Collection<String> all) {
        // Filtered against the known ids again, so ids no longer in the list drop out.
        List<String> s = picked(sel, all);
        // Removes the id if present, else appends it.
        if (!s.remove(id)) s.add(id);
        // Picked again to restore the order of all, e.g. "c" toggling "a" over [a,b,c] gives
        // "a,c".
        return String.join(",", picked(String.join(",", s), all));
    }

    boolean active() { return !ws.isEmpty(); }

    boolean shows(String pc) { return shows(pc, ""); }

    /** A row with a workspace is judged by it; otherwise by the workspace of the PC it runs on. */
    boolean shows(String pc, String workspace) {
        if (!active()) return true;
        if (workspace != null && !workspace.isEmpty()) return ws.contains(workspace);
        // An empty PC id or the hub's own id falls back to here.
        return ws.contains(!pc.isEmpty() && !pc.equals(hub) ? pcs.get(pc) : here);
    }

    /** Remembers the project of a row that shows. */
    void saw(String pc, String project) { saw(pc, "", project); }

    void saw(String pc, String workspace, String project) {
        // The set only grows, so rows must be seen before their projects are asked about.
        if (shows(pc, workspace) && !project.isEmpty()) projects.add(project);
    }

    boolean showsProject(String project) { return showsProject(project, ""); }

    boolean showsProject(String project, String workspace) {
        return showsProjectOf(project, workspace, null);
    }

    /** Whether a project shows: its owner is selected, or a shown row named it. */
    boolean showsProjectOf(String project, String workspace, String pc) {
        if (!active()) return true;
        String owner = projectOwner(workspace, pc);
        // A project also shows when any shown row named it, even if its owner is not selected.
        return (owner != null && ws.contains(owner)) || projects.contains(project);
    }

    /** The workspace a session belongs to: its own, else that of the PC it runs on. */
    String owner(String pc, String workspace) {
        if (workspace != null && !workspace.isEmpty()) return workspace;
        return !pc.isEmpty() && !pc.equals(hub) ? pcs.get(pc) : here;
    }

    String projectOwner(String workspace) { return projectOwner(workspace, null); }

    /**
     * The workspace a project belongs to: its own, else that of the PC named, else this hub's.
     * An empty PC id gives null.
     */
    String projectOwner(String workspace, String pc) {
        if (workspace != null && !workspace.isEmpty()) return workspace;
        // Unlike owner(), an empty PC id gives null, while a null PC falls through to here.
        if (pc != null && !pc.equals(hub)) return pc.isEmpty() ? null : pcs.get(pc);
        return here;
    }

    /** Whether any of the given workspaces is selected. */
    private boolean anyShown(Collection<String> owners) {
        if (owners != null) for (String o : owners) if (ws.contains(o)) return true;
        return false;
    }

    /** Like {@link #shows(String, String)}, but also true when any of the given workspaces is selected. */
    boolean shows(String pc, String workspace, Collection<String> spaces) {
        return shows(pc, workspace) || anyShown(spaces);
    }

    void saw(String pc, String workspace, Collection<String> spaces, String project) {
        if (shows(pc, workspace, spaces) && !project.isEmpty()) projects.add(project);
    }

    boolean showsProject(String project, String workspace, Collection<String> spaces) {
        return showsProject(project, workspace, null, spaces);
    }

    /** Like {@link #showsProjectOf}, but also true when the filter is on and any of the given workspaces is selected. */
    boolean showsProject(String project, String workspace, String pc, Collection<String> spaces) {
        return showsProjectOf(project, workspace, pc) || active() && anyShown(spaces);
    }

    /**
     * How a project shared with other workspaces is marked: "here" when the filter shows it only through
     * one of those others, "shared" otherwise, and "" when it is not shared.
     */
    String mark(String held, Collection<String> all) {
        List<String> others = new ArrayList<>();
        // Other workspaces, without duplicates and without the owner.
        if (all != null) for (String id : all) if (!id.equals(held) && !others.contains(id)) others.add(id);
        if (others.isEmpty()) return "";
        // "here" needs the filter on, the owner unselected or null, and another workspace
        // selected.
        return active() && (held == null || !ws.contains(held)) && anyShown(others) ? "here" : "shared";
    }

    /** The ownership line for a project: its owner and the workspaces it is shared with. */
    static String line(Map<String, String> names, String held, Collection<String> all) {
        List<String> other = new ArrayList<>();
        if (all != null) for (String id : all) {
            // Duplicates are dropped by display name, so several unnamed workspaces appear once.
            if (!id.equals(held) && !other.contains(name(names, id))) other.add(name(names, id));
        }
        String head = "Owned by " + name(names, held);
        // E.g. owner a, all [a,b], names {a:Home, b:Work} gives "Owned by Home · shared with
        // Work".
        return other.isEmpty() ? head + " \u00b7 not shared"
                : head + " \u00b7 shared with " + String.join(", ", other);
    }

    static String name(Map<String, String> names, String id) {
        // A null or empty id is named "no workspace".
        if (id == null || id.isEmpty()) return "no workspace";
        String n = names.get(id);
        return n == null ? "a workspace of another account" : n;
    }
}
