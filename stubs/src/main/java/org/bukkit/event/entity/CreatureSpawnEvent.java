// Stand-in for Paper's API: a mob is about to spawn; cancelled, it doesn't.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.Event;

public final class CreatureSpawnEvent extends Event {
    private final Location location;

    public CreatureSpawnEvent(Location location) { this.location = location; }

    public Location getLocation() { return location.clone(); }
}
