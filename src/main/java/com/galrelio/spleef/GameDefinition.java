package com.galrelio.spleef;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/** A game as games.yml keeps it: its id, its lobby and its ordered pool of map ids. */
public final class GameDefinition {
    private final String id;
    private final List<String> mapPool = new ArrayList<>();
    private Location lobby;

    public GameDefinition(String id) { this.id = id; }

    public String id() { return id; }
    /** Null while no lobby is set. */
    public Location lobby() { return lobby; }
    public void setLobby(Location value) { lobby = value; }
    /** The definition's own list, changed in place by its callers. */
    public List<String> mapPool() { return mapPool; }
}
