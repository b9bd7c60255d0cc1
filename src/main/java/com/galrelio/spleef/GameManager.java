/*
 * Keeps one game session per registered game id and records which game id each player belongs to,
 * so commands and connection events reach the right session. Sessions are built from the registry
 * at construction and whenever rebuildSessions runs. Join, leave, disconnect and reconnect first
 * look up the player's id, then pass the work to the session found. Map choice checks every
 * session so that two active games never share an arena.
 */
package com.galrelio.spleef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Runs all independent games and tracks player-to-game assignments. */
public final class GameManager {
    private final MSSpleef plugin;
    private final MapManager maps;
    private final MapSnapshotService snapshots;
    private final KitManager kits;
    private final GameRegistry registry;
    private final Map<String, GameSession> sessions = new HashMap<>();
    /**
     * Stores a game id rather than the session, so an assignment survives rebuildSessions;
     * sessionFor then resolves it to whatever session now has that id, or to null.
     */
    private final Map<UUID, String> playerGame = new HashMap<>();

    public GameManager(MSSpleef plugin, MapManager maps, MapSnapshotService snapshots, KitManager kits, GameRegistry registry) {
        this.plugin = plugin;
        this.maps = maps;
        this.snapshots = snapshots;
        this.kits = kits;
        this.registry = registry;
        rebuildSessions();
    }

    public void rebuildSessions() {
        // Each old session is shut down before it is dropped; after the clear, this manager can no
        // longer reach it.
        for (GameSession s : sessions.values()) s.shutdown();
        sessions.clear();
        for (GameDefinition def : registry.all()) {
            sessions.put(def.id(), new GameSession(plugin, this, def, maps, snapshots, kits));
        }
    }

    public void addDefinition(GameDefinition def) {
        // A duplicate id is ignored, which leaves the existing session and its members untouched.
        if (sessions.containsKey(def.id())) return;
        sessions.put(def.id(), new GameSession(plugin, this, def, maps, snapshots, kits));
    }

    /**
     * A null id normalizes to an empty string and finds nothing; a name with no allowed characters
     * makes normalize throw.
     */
    public GameSession session(String rawId) { return sessions.get(GameRegistry.normalize(rawId)); }
    public Collection<GameSession> sessions() { return List.copyOf(sessions.values()); }

    public GameSession sessionFor(Player player) {
        String id = playerGame.get(player.getUniqueId());
        return id == null ? null : sessions.get(id);
    }

    public void join(Player player, String rawId) {
        String id = GameRegistry.normalize(rawId);
        GameSession target = sessions.get(id);
        if (target == null) throw new IllegalArgumentException("Unknown game: " + id);
        GameSession current = sessionFor(player);
        if (current != null && current != target) current.removeMember(player);
        // The assignment is recorded before addMember, so sessionFor already returns the target
        // during that call; rejoining the same game skips removal.
        playerGame.put(player.getUniqueId(), id);
        target.addMember(player);
    }

    public void leave(Player player) {
        GameSession current = sessionFor(player);
        if (current != null) current.removeMember(player);
        // The mapping is dropped even when no session matched.
        playerGame.remove(player.getUniqueId());
    }

    public void disconnect(Player player) {
        GameSession current = sessionFor(player);
        // The assignment is kept, so reconnect can hand the player back to the same session.
        if (current != null) current.handleDisconnect(player);
    }

    public void reconnect(Player player) {
        GameSession current = sessionFor(player);
        if (current != null) {
            current.handleReconnect(player);
            return;
        }
        // With no current game, the player joins the configured default game (auto-join and the id
        // "default" are the defaults) if it exists; otherwise the kit prompt is shown.
        if (plugin.getConfig().getBoolean("auto-join-default-game", true)) {
            String defaultId = plugin.getConfig().getString("default-game", "default");
            GameSession defaultSession = session(defaultId);
            if (defaultSession != null) join(player, defaultId);
            else kits.prompt(player);
        } else kits.prompt(player);
    }

    /** Two simultaneous games cannot use the same arena/blocks. Waiting or voting does not reserve a map. */
    public boolean isMapInUseByAnother(String mapId, GameSession requester) {
        for (GameSession s : sessions.values()) {
            if (s == requester) continue;
            if (s.currentMap() == null || !s.currentMap().id().equalsIgnoreCase(mapId)) continue;
            // Example: if another session holds map "ice" in any state other than WAITING or
            // VOTING, "ICE" counts as in use, because ids compare case-insensitively.
            if (s.state() == GameSession.State.WAITING || s.state() == GameSession.State.VOTING) continue;
            return true;
        }
        return false;
    }

    public List<SpleefMap> availableMapsFor(GameSession requester) {
        List<SpleefMap> result = new ArrayList<>();
        // The requester's own current map is skipped by isMapInUseByAnother, so it stays available
        // to it.
        for (SpleefMap map : maps.all()) if (!isMapInUseByAnother(map.id(), requester)) result.add(map);
        return result;
    }

    public void shutdown() {
        for (GameSession s : sessions.values()) s.shutdown();
    }
}
