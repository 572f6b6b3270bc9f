// Part of the stand-ins (not the app): the account and sign-in service, a server this app only
// calls (hub-api.md D). It signs in the identity it is given, issues the tokens the stand-in hubs
// accept, and keeps the workspaces, whose PCs are the stand-in hubs' addresses and fingerprints.
package dev.harbor.stubs;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public final class AccountServer implements Closeable {
    public final Http http;

    public AccountServer(JSONObject data, List<HubServer> pcs) throws IOException {
        http = new Http(false, 0, r -> null);
    }

    /** The base URL the app's account_service setting points at. */
    public String url() { return "http://127.0.0.1:" + http.port(); }

    /** Whether a PC should accept this bearer token. */
    public boolean tokenOk(String token) { return false; }

    @Override
    public void close() { http.close(); }
}
