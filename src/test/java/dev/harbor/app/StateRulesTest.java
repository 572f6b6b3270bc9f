/*
 * Pins the app's pure decision rules with exact input and output pairs: when Quiet plans, routes,
 * retries and words an update; when Live brings saved screens back; what WsFilter shows for
 * workspaces, PCs and projects; and how Place reads where a project lives from a JSON document.
 * Each test builds its inputs inline, so a changed threshold or wording fails here before it
 * reaches a screen.
 */
package dev.harbor.app;

import static org.junit.Assert.*;

import android.content.pm.PackageInstaller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** Rules of updates, restored screens, the workspace filter and where a project lives. */
public class StateRulesTest {

    @Test
    public void updateDecisions() {
        // plan gives KEEP when the first two arguments are equal, INSTALL when the first is larger
        // and the flag is false, and OFFER for the same numbers with the flag true.
        assertEquals(Quiet.KEEP, Quiet.plan(5, 5, 0, false, 0));
        assertEquals(Quiet.INSTALL, Quiet.plan(6, 5, 0, false, 0));
        assertEquals(Quiet.OFFER, Quiet.plan(6, 5, 0, true, 0));
        // A larger first argument still gives KEEP when the third and fifth arguments already
        // equal it.
        assertEquals(Quiet.KEEP, Quiet.plan(6, 5, 6, false, 6));
        // With the flag true, changing only the last two arguments walks route through CODE for
        // (11, 3), APK for (9, 4) and NONE for (9, 3).
        assertEquals(Quiet.CODE, Quiet.route(10, 3, true, 20, 4, 11, 3));
        assertEquals(Quiet.APK, Quiet.route(10, 3, true, 20, 4, 9, 4));
        assertEquals(Quiet.NONE, Quiet.route(10, 3, true, 20, 4, 9, 3));
        // With the flag false, the inputs that gave CODE give APK instead.
        assertEquals(Quiet.APK, Quiet.route(10, 3, false, 20, 4, 11, 3));
        // A fourth argument of 10 in place of 20, with zeros after it, leaves nothing to route.
        assertEquals(Quiet.NONE, Quiet.route(10, 3, false, 10, 4, 0, 0));
        // now and restart are checked right at their limits: exactly GRACE_MS, and one millisecond
        // short of STAGED_MAX_MS.
        assertFalse(Quiet.now(true, false, true, Quiet.GRACE_MS));
        assertTrue(Quiet.now(false, true, false, Quiet.GRACE_MS));
        assertFalse(Quiet.restart(true, true, false, Quiet.STAGED_MAX_MS - 1));
        // backoff grows with the attempt count: 0 waits nothing, 3 waits 60 000 ms and 6 waits 300
        // 000 ms.
        assertEquals(0, Quiet.backoff(0));
        assertEquals(60_000, Quiet.backoff(3));
        assertEquals(300_000, Quiet.backoff(6));
        // Parts compare as numbers, so 1.10.0 is newer than 1.9.9 and the leading v is read past;
        // a two-part version is not newer even than 0.0.1, while anything is newer than an
        // unreadable one.
        assertTrue(Quiet.newer("v1.10.0", "1.9.9"));
        assertFalse(Quiet.newer("1.2", "0.0.1"));
        assertTrue(Quiet.newer("0.0.1", "junk"));
        // have picks 1.2.0 over 1.1.9 and the unreadable x, without its v, and falls back to 0.0.0
        // when nothing reads.
        assertEquals("1.2.0", Quiet.have("v1.2.0", "1.1.9", "x", "1.2.0"));
        assertEquals("0.0.0", Quiet.have("bad"));
        // prompt holds for 7 over 6 until the third argument reaches 7.
        assertTrue(Quiet.prompt(7, 6, 0));
        assertFalse(Quiet.prompt(7, 6, 7));
        assertTrue(Quiet.verifier(0, "VERIFICATION failed"));
        // The trimmed message sits between a plain sentence for the storage status and the status
        // number with its name; an unknown status with no message gives only the number.
        assertEquals("The phone is out of space. INSUFFICIENT_STORAGE (status 6, storage)",
                Quiet.reason(PackageInstaller.STATUS_FAILURE_STORAGE, " INSUFFICIENT_STORAGE "));
        assertEquals("status 99", Quiet.reason(99, null));
    }

    @Test
    public void screensSurviveEncodeAndRestoreOnlyWhenNothingIsInTheWay() {
        Live.Saved s = new Live.Saved();
        s.at = 1000; s.from = 1; s.to = 2;
        Live.Screen chat = new Live.Screen("Chat");
        chat.extras.put("hub", "ws:home");
        chat.extras.put("chat", "c=1 \u00e9");
        chat.extras.put("live.x", 5L);
        chat.state.put("draft", "line1\nline2");
        // Palette carries nothing and does not come back: after the round trip only Chat remains.
        Live.Screen gone = new Live.Screen("Palette");
        s.screens.add(chat);
        s.screens.add(gone);
        // The accented value and the newline in the draft both have to survive encode and decode
        // unchanged.
        Live.Saved back = Live.decode(Live.encode(s));
        assertEquals(1, back.screens.size());
        assertEquals("c=1 \u00e9", back.screens.get(0).extras.get("chat"));
        assertFalse("extras a screen doesn't keep are dropped", back.screens.get(0).extras.containsKey("live.x"));
        assertEquals("line1\nline2", back.screens.get(0).get("draft", ""));
        // A header naming 65 screens with none following decodes to null rather than to a partial
        // Saved.
        assertNull(Live.decode("n=65\nfrom=1\nto=1\nat=1"));
        // fresh holds from at until just under FRESH_MS after it, and never once tries reaches
        // MAX_TRIES.
        assertTrue(Live.fresh(back, 1000 + Live.FRESH_MS - 1));
        assertFalse(Live.fresh(back, 999));
        back.tries = Live.MAX_TRIES;
        assertFalse(Live.fresh(back, 1000));

        Live.Moment m = new Live.Moment();
        m.front = true; m.shownMs = 5000; m.idleMs = 1000;
        // why returns the reason a screen must not be replaced now, or null when it may be.
        assertEquals("in use", Live.why(m));
        // Once armedMs reaches CAP_MS the reason no longer counts, even in front and in use.
        m.armedMs = Live.CAP_MS;
        assertNull(Live.why(m));
        // Each later case keeps the earlier flags, so the order shows precedence: not in front
        // beats touching, which beats writing.
        m.composing = true; m.armedMs = 0; m.idleMs = 11_000;
        assertEquals("writing a message", Live.why(m));
        m.fingerDown = true;
        assertEquals("touching", Live.why(m));
        m.front = false;
        assertEquals("not in front", Live.why(m));
    }

    @Test
    public void workspaceFilter() {
        Map<String, String> pcs = new HashMap<>();
        pcs.put("lab", "team");
        // The arguments are the chosen workspaces, two names, and a map from PC to workspace; lab
        // maps to team, so lab is shown while desk and the empty name are not.
        WsFilter f = new WsFilter(Arrays.asList("team"), "desk", "home", pcs);
        assertTrue(f.shows("lab"));
        assertFalse(f.shows("desk"));
        assertFalse(f.shows(""));
        // Given a row's own workspace, or a list of them, that decides instead of the PC's map.
        assertTrue("a row's own workspace decides", f.shows("desk", "team"));
        assertTrue(f.shows("desk", "home", Arrays.asList("team")));
        // saw ties project p1 to PC lab, so p1 shows and the unseen p2 does not.
        f.saw("lab", "p1");
        assertTrue(f.showsProject("p1"));
        assertFalse(f.showsProject("p2"));
        // An empty owner with an empty second argument gives null, but with null it falls back to
        // home.
        assertNull(f.projectOwner("", ""));
        assertEquals("home", f.projectOwner("", null));
        // mark is "here" only when the list holds more than the home workspace.
        assertEquals("here", f.mark("home", Arrays.asList("home", "team")));
        assertEquals("", f.mark("home", Arrays.asList("home")));
        // An empty choice of workspaces shows everything.
        assertTrue(new WsFilter(Arrays.asList(), "desk", "home", pcs).shows("anything"));
        // toggled adds or removes one id and orders the result by the full list, dropping ids not
        // in it, such as x.
        assertEquals("a,c", WsFilter.toggled("c", "a", Arrays.asList("a", "b", "c")));
        assertEquals("c", WsFilter.toggled("a,c,x", "a", Arrays.asList("a", "b", "c")));
        Map<String, String> names = new HashMap<>();
        names.put("a", "Home");
        names.put("b", "Work");
        // Unknown ids are not named, and two of them yield a single "another account" phrase.
        assertEquals("Owned by Home \u00b7 shared with Work, a workspace of another account",
                WsFilter.line(names, "a", Arrays.asList("a", "b", "z", "y")));
        assertEquals("Owned by no workspace \u00b7 not shared", WsFilter.line(names, null, null));
    }

    @Test
    public void whereAProjectLives() throws Exception {
        JSONObject doc = new JSONObject("{projects:["
                + "{id:'1',name:'app',path:'/home/u/src/app'},"
                + "{id:'2',name:'app',path:'/srv/app',here:false,pc:'lab',pc_name:'lab',pc_online:true},"
                + "{id:'3',name:'web',path:'/w',here:false,pc:'old',pc_name:'old',pc_online:false,failover:'Old is off'}],"
                + "devices:[{id:''},{id:'lab'}]}");
        // hint gives the parent folder of a project on this PC, and nothing for one on another PC.
        assertEquals("/home/u/src", Place.hint(doc, "1"));
        assertEquals("", Place.hint(doc, "3"));
        // A project on another PC is prefixed with that PC's name.
        assertEquals("On lab: /srv/app", Place.line(Place.project(doc, "2")));
        assertEquals("/home/u/src/app", Place.line(Place.project(doc, "1")));
        // startOn names the PC only while it is online and the project is not here.
        assertEquals("lab", Place.startOn(doc, "2"));
        assertNull(Place.startOn(doc, "1"));
        assertNull(Place.startOn(doc, "3"));
        // note returns the document's failover text, nothing when a chat is given, and otherwise a
        // sentence naming the PC.
        assertEquals("Old is off", Place.note(doc, "3", ""));
        assertEquals("", Place.note(doc, "2", "chat1"));
        assertTrue(Place.note(doc, "2", "").startsWith("app\u2019s folder is on lab, not on this PC"));
    }
}
