// Part of the stand-ins (not the app): starts them all on loopback from the starting data file
// (stubs/servers/data/hub.json): one stand-in hub per PC of each workspace, and the account and
// sign-in service that lists them, and the release server. Tests and the start command share one set per JVM.
package dev.harbor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Stands implements Closeable {
    public static final Path DATA = Paths.get("stubs", "servers", "data", "hub.json");

    private static Stands running;

    public final JSONObject data;
    public final List<HubServer> pcs = new ArrayList<>();
    public final AccountServer account;
    public final ReleaseServer release;

    /** The one running set, started on first use. */
    public static synchronized Stands get() throws Exception {
        if (running == null) running = new Stands();
        return running;
    }

    private Stands() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8));
        AccountServer[] acct = new AccountServer[1];
        JSONArray wss = data.getJSONArray("workspaces");
        for (int i = 0; i < wss.length(); i++) {
            JSONArray pcList = wss.getJSONObject(i).getJSONArray("pcs");
            for (int j = 0; j < pcList.length(); j++) {
                JSONObject pc = pcList.getJSONObject(j);
                HubServer h = new HubServer(pc.getString("id"), pc.getString("name"), pc,
                        t -> acct[0] == null ? null : acct[0].accountOf(t));
                h.workspace = wss.getJSONObject(i).getString("id");
                h.workspaces = wss;
                pcs.add(h);
            }
        }
        for (HubServer a : pcs) for (HubServer b : pcs) if (a != b) a.siblings.add(b);
        account = acct[0] = new AccountServer(data, pcs);
        // A release newer than the app (0.109.3), signed with the release stand-in's own key
        release = new ReleaseServer(account::publish);
        release.publish("0.110.0");
    }

    /** The stand-in hub of the PC with this id. */
    public HubServer pc(String id) {
        for (HubServer h : pcs) if (h.id.equals(id)) return h;
        throw new IllegalArgumentException("no PC " + id);
    }

    @Override
    public void close() {
        for (HubServer h : pcs) h.close();
        account.close();
        release.close();
    }
}
