/*
 * Checks the routing decisions through their assertions: Route's locator order, failover and
 * return, Race's first-success contest, Addr's trust and address parsing, and Fallback's offer of
 * other PCs. Times are passed in as plain millisecond numbers, so no test waits on a clock except
 * the Race one, which runs on a real thread pool. Each Route test drives one object through a
 * sequence of calls, so every assertion depends on the state left by the calls above it.
 */
package dev.harbor.app;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

/** The rules a request to a PC rests on: which address, which trust, which PC when one is off. */
public class RoutingRulesTest {

    @Test
    public void routeLeavesAfterTwoFailuresAndPutsTheLeavingLocatorLast() {
        // The route starts on "a". With the flag false, all known locators come back: "a" leads,
        // then "", then "b", even though the list gives "b" first. With the flag true and the
        // route not leaving, only "a" is offered.
        Route r = new Route("a", 0);
        List<String> known = Arrays.asList("b", "", "a");
        assertEquals(Arrays.asList("a", "", "b"), r.order(known, false, 0));
        assertEquals(Collections.singletonList("a"), r.order(known, true, 0));
        // One failure is not enough to leave. The second one sets leaving, and from then on the
        // flagged order offers every locator, with "a" moved to the end.
        r.failed("a", false, 0);
        assertFalse(r.leaving());
        r.failed("a", false, 0);
        assertTrue(r.leaving());
        assertEquals(Arrays.asList("", "b", "a"), r.order(known, true, 0));
        // reached makes the answering locator current. A later answer from "b" returns false while
        // "" stays healthy.
        assertTrue(r.reached("", 10));
        assertEquals("", r.current());
        assertFalse("a healthy live locator is kept", r.reached("b", 20));
        // a locator marked down goes behind the live ones until DOWN_FOR passes
        Route home = new Route("", 0);
        // The true third argument marks "x" down at time 0. At time 1 it sorts after "y", and at
        // exactly DOWN_FOR ms it is back in list order. The route's own "" leads both times,
        // though it is not in the list.
        home.failed("x", true, 0);
        assertEquals(Arrays.asList("", "y", "x"), home.order(Arrays.asList("x", "y"), false, 1));
        assertEquals(Arrays.asList("", "x", "y"), home.order(Arrays.asList("x", "y"), false, Route.DOWN_FOR));
    }

    @Test
    public void routeProbesHomeAndReturnsAfterTwoSuccessesWithFlapBackoff() {
        Route r = new Route("", 0);
        // With "" failed as down at time 0, reaching "x" at 1000 moves the route there, and the
        // probe clock counts from 1000.
        r.failed("", true, 0);
        assertTrue(r.reached("x", 1000));
        // probeDue turns true exactly PROBE_EVERY ms after the move and answers true only once for
        // that tick.
        assertFalse(r.probeDue(1000 + Route.PROBE_EVERY - 1));
        assertTrue(r.probeDue(1000 + Route.PROBE_EVERY));
        assertFalse("the tick is claimed once", r.probeDue(1000 + Route.PROBE_EVERY));
        // The route returns only after two successes in a row. The sequence success, failure,
        // success, success yields true only on the last call, and current is "" again.
        assertFalse(r.probed(true, 40_000));
        assertFalse("a failed probe restarts the streak", r.probed(false, 41_000));
        assertFalse(r.probed(true, 42_000));
        assertTrue(r.probed(true, 43_000));
        assertEquals("", r.current());
        // leaving home again soon after returning doubles the probe interval
        r.failed("", true, 50_000);
        assertTrue(r.reached("x", 50_000));
        assertEquals(2 * Route.PROBE_EVERY, r.probeEvery());
        // The asserted retry delays are 500 ms for attempt 0, 8,000 ms for 5 and 10,000 ms for 6.
        assertEquals(500, Route.retryDelay(0));
        assertEquals(8000, Route.retryDelay(5));
        assertEquals(10_000, Route.retryDelay(6));
        // With its flag set, showsOffline is true at a count of 0. With the flag clear it is false
        // at 2 and true at 3.
        assertTrue(Route.showsOffline(true, 0));
        assertFalse(Route.showsOffline(false, 2));
        assertTrue(Route.showsOffline(false, 3));
    }

    @Test
    public void raceKeepsTheFirstSuccessAndDropsLaterOnes() throws Exception {
        // A cached pool gives each family's attempt its own thread, so slower attempts keep
        // running past the winner. shutdownNow in finally stops them.
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            List<String> dropped = Collections.synchronizedList(new ArrayList<>());
            // Family 0 fails at once, family 1 answers after 150 ms and family 2 after 400 ms.
            // first returns "second", and the later "late" goes to the drop callback instead of
            // the caller.
            String won = Race.first(3, 50, pool, family -> {
                if (family == 0) throw new IOException("refused");
                if (family == 1) { nap(150); return "second"; }
                nap(400);
                return "late";
            }, dropped::add);
            assertEquals("second", won);
            // The drop arrives after first has returned, so the test polls up to 40 × 25 ms = 1 s
            // for it.
            for (int i = 0; i < 40 && dropped.isEmpty(); i++) Thread.sleep(25);
            assertEquals(Collections.singletonList("late"), dropped);

            // When every family fails, Lost carries one error per family, checked and unchecked
            // exceptions alike. With zero families, its message is "no address".
            Race.Lost lost = assertThrows(Race.Lost.class, () -> Race.first(2, 10_000, pool, family -> {
                if (family == 0) throw new IOException("one");
                throw new IllegalStateException("two");
            }, v -> {}));
            assertEquals(2, lost.errors.size());
            assertEquals("no address", assertThrows(Race.Lost.class,
                    () -> Race.first(0, 10, pool, f -> "x", v -> {})).getMessage());
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void addressesAndTrust() throws Exception {
        // When the first flag is set, the result is TLS_PINNED whatever the others are. The last
        // two cases differ only in the fourth flag, which turns REFUSE into TLS_FIRST_USE.
        assertEquals(Addr.How.TLS_PINNED, Addr.how(true, true, false, false));
        assertEquals(Addr.How.PLAIN_LOOPBACK, Addr.how(false, true, true, true));
        assertEquals(Addr.How.TLS_FIRST_USE, Addr.how(false, false, true, true));
        assertEquals(Addr.How.REFUSE, Addr.how(false, false, true, false));
        // hostPort splits host from port and strips IPv6 brackets. It falls back to the default
        // port, 1 here, when the port after "]:" is empty or an unbracketed IPv6 address gives no
        // port to split.
        assertArrayEquals(new Object[]{"pc.lan", 8443}, Addr.hostPort("pc.lan:8443", 1));
        assertArrayEquals(new Object[]{"fe80::1", 9}, Addr.hostPort("[fe80::1]:9", 1));
        assertArrayEquals(new Object[]{"fe80::1", 1}, Addr.hostPort("[fe80::1]:", 1));
        assertArrayEquals(new Object[]{"fe80::1", 1}, Addr.hostPort("fe80::1", 1));
        // fp turns colon-separated upper-case hex into 64 lower-case hex digits. 31 bytes, which
        // is 62 digits, give null.
        String hex = "ab".repeat(32);
        assertEquals(hex, Addr.fp("AB:".repeat(31) + "AB"));
        assertNull(Addr.fp("ab".repeat(31)));
        assertTrue(Addr.tailnet(InetAddress.getByName("100.64.0.1")));
        assertFalse(Addr.tailnet(InetAddress.getByName("100.128.0.1")));
        assertTrue(Addr.tailnet(InetAddress.getByName("fd7a:115c:a1e0::1")));
        assertEquals(InetAddress.getByName("100.100.1.1"), Addr.pick(new InetAddress[]{
                InetAddress.getByName("10.0.0.1"), InetAddress.getByName("100.100.1.1")}));
        // literal tells an IP literal from a plain host name.
        assertTrue(Addr.literal("10.1.2.3"));
        assertFalse(Addr.literal("desk"));
    }

    @Test
    public void fallbackOffersAnsweringPcsPreferredFirstOncePerName() {
        // Of the five PCs, off has not answered, closed has start false, and a and c share the
        // name desk.
        Fallback.Pc a = pc("h1", "Home", "p1", "desk", 2), b = pc("h2", "Team", "p2", "lab", 1),
                c = pc("h3", "Other", "p3", "desk", 0), off = pc("h4", "X", "p4", "old", 0);
        off.answered = false;
        Fallback.Pc closed = pc("h5", "Y", "p5", "ro", 0);
        closed.start = false;
        // With "h2/p2" as the preferred PC, b leads, off and closed are left out, and of the two
        // named desk only c is offered.
        List<Fallback.Pc> got = Fallback.offered(Arrays.asList(a, b, c, off, closed), "h2/p2");
        assertEquals(Arrays.asList(b, c), got);
        // The button reads the PC name, a middle dot, then the workspace.
        assertEquals("lab \u00b7 Team", Fallback.button(b));
        assertEquals("Use one of these PCs of your other workspaces meanwhile:", Fallback.pickLine(got, false));
        // A null permission to start counts as allowed, and only an explicit false forbids it.
        assertTrue(Fallback.mayStart(null));
        assertFalse(Fallback.mayStart(false));
        // With 0 as the second argument, auto is true at once. With 1000 it stays false through
        // 1000 + STAY_MS and turns true one ms later.
        assertTrue(Fallback.auto(1, 0, 5));
        assertFalse(Fallback.auto(1, 1000, 1000 + Fallback.STAY_MS));
        assertTrue(Fallback.auto(1, 1000, 1001 + Fallback.STAY_MS));
        // Only the tail after the fixed first sentence is compared, which is the part the
        // read-only access adds.
        assertEquals(" Its owner lets your chats only read there.",
                Fallback.usingLine("lab", "desk", "read", false).substring("Chats you start now run on lab.".length()));
    }

    private static void nap(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    /**
     * Every PC built here is already marked as answered, so only the fields a test clears
     * afterwards cause exclusions.
     */
    private static Fallback.Pc pc(String hub, String ws, String pid, String name, int order) {
        Fallback.Pc p = new Fallback.Pc(hub, ws, pid, name, order);
        p.answered = true;
        return p;
    }
}
