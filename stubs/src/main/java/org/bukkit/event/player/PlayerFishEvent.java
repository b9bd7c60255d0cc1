// Stand-in for Paper's API: a player's fishing rod did something, such as hooking an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class PlayerFishEvent extends PlayerEvent {
    public enum State { CAUGHT_ENTITY }

    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) {
        super(player);
        this.caught = caught;
        this.state = state;
    }

    public Entity getCaught() { return caught; }
    public State getState() { return state; }
}
