// Part of the stand-in hub (HubServer): the routes for projects, palette, workspace, branches, worktrees, tags, slash outside a chat.
package dev.harbor.stubs;

final class HubProjects {
    private HubProjects() {}

    static void register(HubServer h) {
    }
}
