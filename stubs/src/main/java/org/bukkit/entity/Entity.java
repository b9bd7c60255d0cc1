// Stand-in for Paper's API: something in a world with a place and a velocity. The stand-in has no
// physics: a velocity is kept, and moves only come from the console.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uniqueId;
    private Location location;
    private Vector velocity = new Vector();

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean isValid() { return true; }

    public boolean teleport(Location to) {
        moveTo(to);
        return true;
    }

    /** The host's move, as when the entity walks: no teleport. */
    public void moveTo(Location to) { location = to.clone(); }
}
