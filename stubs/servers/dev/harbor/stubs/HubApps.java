// Part of the stand-in hub (HubServer): the routes for Gmail, WhatsApp, Discord, the hub-driven screens, people, hub update.
package dev.harbor.stubs;

final class HubApps {
    private HubApps() {}

    static void register(HubServer h) {
    }
}
