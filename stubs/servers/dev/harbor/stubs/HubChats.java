// Part of the stand-in hub (HubServer): the routes for state, events, alive, hubs, app, chats and their items and actions, upload, image, files, inbox, transcribe, usage.
package dev.harbor.stubs;

final class HubChats {
    private HubChats() {}

    static void register(HubServer h) {
    }
}
