// Stand-in for Paper's API: a player clicks; a listener may deny the click's usual use.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;

/**
 * Denying the block's use leaves isCancelled false here; in Paper it makes the event cancelled.
 */
public final class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final Block clicked;
    private Event.Result useBlock = Event.Result.DEFAULT;
    private Event.Result useItem = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, Block clicked) {
        super(player);
        this.action = action;
        this.clicked = clicked;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    public void setUseInteractedBlock(Event.Result result) { useBlock = result; }
    public void setUseItemInHand(Event.Result result) { useItem = result; }
}
