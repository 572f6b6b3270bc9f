// Part of the stand-in hub (HubServer): the routes for issues and pull requests.
package dev.harbor.stubs;

final class HubGithub {
    private HubGithub() {}

    static void register(HubServer h) {
    }
}
