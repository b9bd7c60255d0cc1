/*
 * Enforces spleef rules for players in a game session and shields arena regions, as a set of
 * Bukkit event handlers. Most handlers first ask GameManager for the player's session and act only
 * when the player is alive in it and the event falls inside the session's current map. They then
 * cancel or reshape the event, and pass snow breaking to the session's snow-health handler. Mob
 * spawning is checked against every configured map instead of a session. Quit and join go to
 * GameManager, with reconnect run on the next tick through the scheduler, as is the extra
 * fishing-rod pull.
 */
package com.galrelio.spleef;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class SpleefListener implements Listener {
    private final MSSpleef plugin;
    private final GameManager games;
    private final MapManager maps;

    public SpleefListener(MSSpleef plugin, GameManager games, MapManager maps) {
        this.plugin = plugin;
        this.games = games;
        this.maps = maps;
    }

    /**
     * Only moves that cross into another block reach session.movedBlock, so head turns and
     * movement within one block are dropped; players not alive in a session are ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMove(PlayerMoveEvent event) {
        GameSession session = games.sessionFor(event.getPlayer());
        if (session == null || !session.isAlive(event.getPlayer())) return;
        if (event.hasChangedBlock()) session.movedBlock(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Checks only ender pearl landings of round players during countdown or active play, and
        // the config flag arena-bounds.block-outside-ender-pearls (default true) can turn the
        // check off.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;
        Player player = event.getPlayer();
        GameSession session = games.sessionFor(player);
        if (session == null || session.currentMap() == null) return;
        if (session.state() != GameSession.State.ACTIVE && session.state() != GameSession.State.COUNTDOWN) return;
        if (!session.isRoundPlayer(player)) return;
        if (!plugin.getConfig().getBoolean("arena-bounds.block-outside-ender-pearls", true)) return;

        Location destination = event.getTo();
        if (destination == null) return;

        SpleefMap map = session.currentMap();
        // A landing in any world other than the arena's is cancelled with no bounds check.
        if (destination.getWorld() == null || !destination.getWorld().equals(map.world())) {
            event.setCancelled(true);
            return;
        }

        // The allowed area is the map's block columns, inset 0.05 from each outer face: with minX
        // 10 and maxX 20, x from 10.05 to 20.95 passes. Height is only capped from above: with
        // snowY 64 and the default 5.0, any y over 69 is outside, and there is no lower limit.
        double ceilingY = map.snowY() + plugin.getConfig().getDouble("ceiling-height", 5.0D);
        double minX = map.minX() + 0.05D;
        double maxX = map.maxX() + 0.95D;
        double minZ = map.minZ() + 0.05D;
        double maxZ = map.maxZ() + 0.95D;
        boolean outside = destination.getY() > ceilingY
                || destination.getX() < minX || destination.getX() > maxX
                || destination.getZ() < minZ || destination.getZ() > maxZ;
        if (!outside) return;

        event.setCancelled(true);

        // Drop any upward momentum the player still has.
        Vector velocity = player.getVelocity().clone();
        // Only a positive Y is cleared, so falling and sideways speed are kept.
        if (velocity.getY() > 0.0D) {
            velocity.setY(0.0D);
            player.setVelocity(velocity);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLeftClick(PlayerInteractEvent event) {
        // For a living player clicking a block inside the arena, both block use and item use are
        // denied; a shovel on a snow block then removes it at once through the session's
        // snow-health handler.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        GameSession session = games.sessionFor(event.getPlayer());
        if (session == null || !session.isAlive(event.getPlayer()) || session.currentMap() == null) return;
        if (!session.currentMap().contains(event.getClickedBlock().getLocation())) return;
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        if (isShovel(event.getPlayer().getInventory().getItemInMainHand())
                && event.getClickedBlock().getType() == Material.SNOW_BLOCK
                && session.snowHealth() != null) session.snowHealth().instantBreak(event.getClickedBlock());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        GameSession session = games.sessionFor(event.getPlayer());
        // Every break inside the current map by a player with a session is cancelled, even for
        // players who are out; only a living player holding a shovel on snow gets the block
        // removed, by the same instantBreak route as onLeftClick.
        if (session == null || session.currentMap() == null || !session.currentMap().contains(event.getBlock().getLocation())) return;
        event.setCancelled(true);
        if (session.isAlive(event.getPlayer())
                && isShovel(event.getPlayer().getInventory().getItemInMainHand())
                && event.getBlock().getType() == Material.SNOW_BLOCK
                && session.snowHealth() != null) session.snowHealth().instantBreak(event.getBlock());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        GameSession session = games.sessionFor(event.getPlayer());
        // Placing inside the current map is blocked for anyone with a session, alive or not.
        if (session != null && session.currentMap() != null && session.currentMap().contains(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Damage is set to zero while the event itself stays uncancelled.
        if (!(event.getEntity() instanceof Player player)) return;
        GameSession session = games.sessionFor(player);
        // Living players inside the arena take no damage.
        if (session != null && session.isAlive(player) && session.currentMap() != null
                && session.currentMap().contains(player.getLocation())) event.setDamage(0.0D);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMobSpawn(CreatureSpawnEvent event) {
        // Spawns are blocked inside every configured map from MapManager, whether or not a game is
        // running there.
        for (SpleefMap map : maps.all()) {
            if (map.isConfigured() && map.contains(event.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Runs at MONITOR with ignoreCancelled, so it reacts only to a catch that went through, and
     * only to an entity inside the current map.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFishing(PlayerFishEvent event) {
        GameSession session = games.sessionFor(event.getPlayer());
        if (session == null || !session.isAlive(event.getPlayer()) || session.currentMap() == null) return;
        if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) return;
        Entity caught = event.getCaught();
        if (caught == null || !session.currentMap().contains(caught.getLocation())) return;

        // The multiplier is floored at 1.0 and the speed cap at 0.1; a configured multiplier at or
        // below 1 turns the extra pull off.
        double multiplier = Math.max(1.0D, plugin.getConfig().getDouble("fishing-rod-pull-multiplier", 2.0D));
        double maxSpeed = Math.max(0.1D, plugin.getConfig().getDouble("fishing-rod-max-pull-speed", 3.5D));
        if (multiplier <= 1.0D) return;

        Player player = event.getPlayer();
        // The velocity change runs on the next tick, so both the caught entity and the player are
        // checked again, as either may be gone by then.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!caught.isValid() || !player.isOnline()) return;
            Vector toward = player.getEyeLocation().toVector().subtract(caught.getLocation().toVector());
            // A near-zero vector, with the entity at the player's eyes, cannot be normalized, so
            // nothing is added.
            if (toward.lengthSquared() < 0.0001D) return;
            // With the default multiplier 2.0, extra is the unit vector toward the eyes times 0.55
            // plus 0.12 upward, added to the current velocity and capped at length 3.5.
            Vector extra = toward.normalize().multiply(0.55D * (multiplier - 1.0D));
            extra.setY(extra.getY() + (0.12D * (multiplier - 1.0D)));
            Vector result = caught.getVelocity().clone().add(extra);
            // normalize and multiply change result in place, so the capped vector is the one set.
            if (result.length() > maxSpeed) result.normalize().multiply(maxSpeed);
            caught.setVelocity(result);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { games.disconnect(event.getPlayer()); }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // reconnect is run on the next tick instead of inside the join event.
        plugin.getServer().getScheduler().runTask(plugin, () -> games.reconnect(event.getPlayer()));
    }

    /**
     * Any material whose name ends in _SHOVEL counts, so every shovel tier matches; a null or air
     * hand is false.
     */
    private boolean isShovel(ItemStack item) {
        return item != null && item.getType() != Material.AIR && item.getType().name().endsWith("_SHOVEL");
    }
}
