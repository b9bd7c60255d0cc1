// Stand-in for Paper's API: a connected player. What the server sends to the player (messages,
// titles, teleports, block changes) is printed on the stand-in server's output.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Fields take any value with no checks or side effects; setHealth, for one, accepts values outside
 * zero to the maximum, which Paper rejects.
 */
public final class Player extends Entity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<PotionEffect> effects = new ArrayList<>();
    private double health = 20.0;
    private int foodLevel = 20;
    private float saturation = 5F;
    private float exp;
    private int level;
    private int fireTicks;
    private float fallDistance;

    public Player(String name, UUID uniqueId, Location location) {
        super(uniqueId, location);
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(Component message) { Bukkit.getServer().print(name + ": " + Bukkit.getServer().plain(message)); }
    @Override public boolean hasPermission(String permission) { return Bukkit.getServer().hasPermission(this, permission); }
    @Override public boolean isValid() { return isOnline(); }

    public boolean isOnline() { return Bukkit.getServer().getPlayer(getUniqueId()) == this; }
    public boolean isOp() { return Bukkit.getServer().getOperators().contains(getUniqueId()); }
    public PlayerInventory getInventory() { return inventory; }
    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public void setExp(float exp) { this.exp = exp; }
    public void setLevel(int level) { this.level = level; }
    public void setFireTicks(int fireTicks) { this.fireTicks = fireTicks; }
    public void setFallDistance(float fallDistance) { this.fallDistance = fallDistance; }
    public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects); }
    public void removePotionEffect(PotionEffectType type) { effects.removeIf(e -> e.getType() == type); }
    /**
     * Every attribute reads 20.0 here; Paper gives the player's own value.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return new AttributeInstance(20.0); }
    public Location getEyeLocation() { return getLocation().add(new Vector(0, 1.62, 0)); }

    public void showTitle(Title title) {
        Bukkit.getServer().print(name + " title: " + Bukkit.getServer().plain(title.title()));
    }

    @Override
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent is called, unlike Paper, where listeners may cancel a plug-in's
        // teleport.
        Bukkit.getServer().print(name + " teleport: " + Bukkit.getServer().format(to.toVector()));
        return super.teleport(to);
    }

    public void sendBlockChange(Location at, BlockData data) {
        Bukkit.getServer().print(name + " block change: " + Bukkit.getServer().format(at.toVector()) + " " + data.getAsString());
    }

    /** The first block that is not passable along the eyes' direction and the face the ray entered, or null within the range. */
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        Block previous = eye.getBlock();
        // Sampling every 0.05 blocks can miss a corner that Paper's exact trace hits, and only air
        // and light pass.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = eye.add(step).getBlock();
            if (!block.isPassable()) {
                int dx = previous.getX() - block.getX(), dy = previous.getY() - block.getY(), dz = previous.getZ() - block.getZ();
                return new RayTraceResult(block, dx > 0 ? BlockFace.EAST : dx < 0 ? BlockFace.WEST : dy > 0 ? BlockFace.UP
                        : dy < 0 ? BlockFace.DOWN : dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH);
            }
            previous = block;
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s at %s velocity %s health %.1f food %d",
                name, Bukkit.getServer().format(getLocation().toVector()), Bukkit.getServer().format(getVelocity()), health, foodLevel)
                + " " + inventory;
    }
}
