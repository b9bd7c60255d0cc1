/*
 * Tracks how many hits each snow block on a spleef map's floor layer can take during a round, and
 * turns blocks to air once they run out. initializeRound scans the floor and gives each snow block
 * a random hit count. playerStepped, tickStanding and a repeating decay task then wear blocks
 * down, all through damage, which at zero drops the block from activeSnow and schedules a delayed
 * removal. While a removal is pending, a flash task sends players fake block changes as a warning.
 * clear cancels both tasks and restores what clients see before wiping every map, so it must run
 * between rounds.
 */
package com.galrelio.spleef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class SnowHealthManager {
    private final MSSpleef plugin;
    private final SpleefMap map;
    /**
     * Remaining hits per floor block; zero means removal is pending or done, and damage ignores it
     * from then on.
     */
    private final Map<BlockKey, Integer> health = new HashMap<>();
    /**
     * Blocks still counted as standing; initialSnowCount minus its size is the destroyed count
     * that the decay cap is measured against.
     */
    private final Set<BlockKey> activeSnow = new HashSet<>();
    /**
     * Floor block each player was last seen on; playerStepped stores null when the player is off
     * the floor, so stepping back onto the same block counts as a new step.
     */
    private final Map<UUID, BlockKey> lastSupportBlock = new HashMap<>();
    private final Map<UUID, Integer> standingTicks = new HashMap<>();
    /**
     * Keys with a pending removal task, which is also the set of blocks the flash task paints.
     */
    private final Set<BlockKey> breakScheduled = new HashSet<>();

    private int initialSnowCount;
    private BukkitTask decayTask;
    private BukkitTask flashTask;
    private boolean flashState = false;
    /**
     * Wall-clock time at which decay's first tick is due; acceleration stages are counted from
     * here.
     */
    private long decayStartMillis;

    public SnowHealthManager(MSSpleef plugin, SpleefMap map) {
        this.plugin = plugin;
        this.map = map;
    }

    /**
     * Calls clear first so tasks and maps from an earlier round cannot leak into this one.
     */
    public void initializeRound() {
        clear();
        // Both bounds are clamped so that min is at least 1 and max is at least min; for example,
        // a config of 0 and 0 gives every block exactly 1 hit.
        int min = Math.max(1, plugin.getConfig().getInt("snow-break-steps.min", 1));
        int max = Math.max(min, plugin.getConfig().getInt("snow-break-steps.max", 5));
        int y = map.snowY();
        World world = map.world();

        for (int x = map.minX(); x <= map.maxX(); x++) {
            for (int z = map.minZ(); z <= map.maxZ(); z++) {
                Block block = world.getBlockAt(x, y, z);
                if (block.getType() != Material.SNOW_BLOCK) {
                    continue;
                }
                // The upper bound of nextInt is exclusive, so max + 1 makes the range inclusive;
                // with the defaults each block needs 1 to 5 hits.
                int steps = ThreadLocalRandom.current().nextInt(min, max + 1);
                BlockKey key = BlockKey.of(block);
                health.put(key, steps);
                activeSnow.add(key);
            }
        }
        this.initialSnowCount = activeSnow.size();
        startFlashTask();
    }

    /**
     * Cancels any running flash task first, so repeated calls never leave two tasks toggling the
     * same blocks.
     */
    private void startFlashTask() {
        stopFlashTask();
        if (!plugin.getConfig().getBoolean("snow-warning.enabled", true)) return;
        long interval = Math.max(1L, plugin.getConfig().getLong("snow-warning.flash-interval-ticks", 2L));

        flashTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Returns before toggling when nothing is pending, so flashState keeps its phase
                // while idle.
                if (breakScheduled.isEmpty()) {
                    return;
                }
                flashState = !flashState;
                Material warningMaterial = getFlashMaterial();

                for (BlockKey key : new HashSet<>(breakScheduled)) {
                    Block block = map.world().getBlockAt(key.x(), key.y(), key.z());
                    // Blocks already turned to air are skipped, so a removed block is never
                    // repainted as the warning material.
                    if (block.getType() != Material.SNOW_BLOCK) {
                        continue;
                    }

                    for (Player player : map.world().getPlayers()) {
                        // Only players inside the arena see the flash.
                        if (!map.contains(player.getLocation())) {
                            continue;
                        }
                        // Alternates between the fake material and the real block data, so one
                        // full blink takes two intervals; the default of 2 ticks gives a 4-tick
                        // cycle.
                        if (flashState) {
                            player.sendBlockChange(block.getLocation(), warningMaterial.createBlockData());
                        } else {
                            player.sendBlockChange(block.getLocation(), block.getBlockData());
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, interval, interval);
    }

    private void stopFlashTask() {
        if (flashTask != null) {
            flashTask.cancel();
            flashTask = null;
        }
    }

    /**
     * Falls back to a redstone block when the setting is missing, names no known material, or
     * names a material that is not a block.
     */
    private Material getFlashMaterial() {
        String configured = plugin.getConfig().getString("snow-warning.flash-material", "REDSTONE_BLOCK");
        if (configured == null) return Material.REDSTONE_BLOCK;
        Material material = Material.matchMaterial(configured);
        if (material == null || !material.isBlock()) return Material.REDSTONE_BLOCK;
        return material;
    }

    /**
     * Sends the real block data to every player in the world, not just those in the arena, so
     * nobody keeps a fake warning block after the flash task stops; it reads breakScheduled, so
     * clear calls it before emptying that set.
     */
    private void restoreFlashingBlocks() {
        if (map.world() == null) return;

        for (BlockKey key : new HashSet<>(breakScheduled)) {
            Block block = map.world().getBlockAt(key.x(), key.y(), key.z());
            for (Player player : map.world().getPlayers()) {
                player.sendBlockChange(block.getLocation(), block.getBlockData());
            }
        }
    }

    public void clear() {
        stopDecay();
        stopFlashTask();
        restoreFlashingBlocks();

        health.clear();
        activeSnow.clear();
        lastSupportBlock.clear();
        standingTicks.clear();
        breakScheduled.clear();
        initialSnowCount = 0;
        flashState = false;
    }

    /**
     * Damages the block only when the player moves onto a different floor block; standing still is
     * handled by tickStanding.
     */
    public void playerStepped(Player player) {
        Block support = supportBlock(player);
        BlockKey current = support == null ? null : BlockKey.of(support);
        UUID id = player.getUniqueId();
        BlockKey previous = lastSupportBlock.put(id, current);

        if (current == null || current.equals(previous)) {
            return;
        }

        // Restarts the standing count, so a fresh step never triggers an immediate radius hit.
        standingTicks.put(id, 0);
        damage(current, 1);
    }

    /**
     * Unlike playerStepped, this removes the player's entries when they are off the floor instead
     * of storing null.
     */
    public void tickStanding(Player player, int elapsedTicks) {
        Block support = supportBlock(player);
        BlockKey current = support == null ? null : BlockKey.of(support);
        UUID id = player.getUniqueId();
        BlockKey previous = lastSupportBlock.get(id);

        if (current == null) {
            lastSupportBlock.remove(id);
            standingTicks.remove(id);
            return;
        }

        if (!current.equals(previous)) {
            lastSupportBlock.put(id, current);
            standingTicks.put(id, 0);
            damage(current, 1);
            return;
        }

        int interval = Math.max(1, plugin.getConfig().getInt("standing-damage.interval-ticks", 20));
        // Elapsed time counts as at least 1 tick, so a call with 0 still advances the count.
        int ticks = standingTicks.getOrDefault(id, 0) + Math.max(1, elapsedTicks);

        // Leftover ticks carry over between calls; with an interval of 20, a stored 15 plus 10
        // elapsed gives 25, which is one radius hit with 5 left over, while 45 elapsed from 0
        // gives two hits with 5 left over.
        while (ticks >= interval) {
            ticks -= interval;
            damageStandingRadius(player);
        }

        standingTicks.put(id, ticks);
    }

    /**
     * Damages every snow block at floor height within a circle around the player, clipped to the
     * map bounds, including the block under the player.
     */
    private void damageStandingRadius(Player player) {
        int radius = Math.max(0, plugin.getConfig().getInt("standing-damage.radius", 4));
        int amount = Math.max(1, plugin.getConfig().getInt("standing-damage.damage", 1));

        int centerX = player.getLocation().getBlockX();
        int centerZ = player.getLocation().getBlockZ();
        int y = map.snowY();
        // Radius 4 gives 16, so an offset of (4,0) at distance 16 is hit but (3,3) at distance 18
        // is not; radius 0 hits only the player's own column.
        int radiusSquared = radius * radius;
        World world = map.world();

        for (int x = centerX - radius; x <= centerX + radius; x++) {
            if (x < map.minX() || x > map.maxX()) {
                continue;
            }
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                if (z < map.minZ() || z > map.maxZ()) {
                    continue;
                }

                int dx = x - centerX;
                int dz = z - centerZ;
                if (dx * dx + dz * dz > radiusSquared) {
                    continue;
                }

                Block block = world.getBlockAt(x, y, z);
                if (block.getType() == Material.SNOW_BLOCK) {
                    damage(BlockKey.of(block), amount);
                }
            }
        }
    }

    /**
     * Removes the block at once without the delay or the flash; health is set to 0 so any later
     * damage or pending removal task ignores it.
     */
    public void instantBreak(Block block) {
        if (block == null || block.getType() != Material.SNOW_BLOCK) {
            return;
        }
        if (!map.contains(block.getLocation())) {
            return;
        }

        BlockKey key = BlockKey.of(block);
        health.put(key, 0);
        activeSnow.remove(key);
        breakScheduled.remove(key);
        // The false argument makes the change without a physics update.
        block.setType(Material.AIR, false);
    }

    public void forgetPlayer(Player player) {
        lastSupportBlock.remove(player.getUniqueId());
        standingTicks.remove(player.getUniqueId());
    }

    /**
     * Replaces any running decay task; the start delay is converted at 20 ticks per second, and
     * the same rate turns it into milliseconds, so 8 seconds gives 160 ticks and 8000 ms.
     */
    public void startDecay() {
        stopDecay();
        if (!plugin.getConfig().getBoolean("snow-decay.enabled", true)) {
            return;
        }

        long startDelayTicks = Math.max(0L, plugin.getConfig().getLong("snow-decay.start-delay-seconds", 8L) * 20L);
        long intervalTicks = Math.max(1L, plugin.getConfig().getLong("snow-decay.interval-ticks", 10L));
        decayStartMillis = System.currentTimeMillis() + (startDelayTicks * 50L);

        decayTask = new BukkitRunnable() {
            @Override
            public void run() {
                runDecayTick();
            }
        }.runTaskTimer(plugin, startDelayTicks, intervalTicks);
    }

    public void stopDecay() {
        if (decayTask != null) {
            decayTask.cancel();
            decayTask = null;
        }
    }

    private void runDecayTick() {
        if (activeSnow.isEmpty() || initialSnowCount <= 0) {
            return;
        }

        // Natural decay stops once this share of the initial snow is gone.
        int maxNaturalPercent = plugin.getConfig().getInt("snow-decay.max-natural-destruction-percent", 85);
        maxNaturalPercent = Math.max(0, Math.min(100, maxNaturalPercent));
        // Counts blocks whose health reached zero, including those still waiting for their removal
        // task.
        int destroyedOrZero = initialSnowCount - activeSnow.size();
        // For example, 200 initial blocks at 85 percent gives a cap of 170.
        int maxDestroyed = (int) Math.floor(initialSnowCount * (maxNaturalPercent / 100.0));

        if (destroyedOrZero >= maxDestroyed) {
            return;
        }

        int blocksPerInterval = Math.max(1, plugin.getConfig().getInt("snow-decay.blocks-per-interval", 1));
        int damagePerHit = Math.max(1, plugin.getConfig().getInt("snow-decay.damage-per-hit", 1));
        boolean instant = plugin.getConfig().getBoolean("snow-decay.instant-break", false);

        if (plugin.getConfig().getBoolean("snow-decay.acceleration.enabled", true)) {
            // With the defaults (base 1, every 15 s, plus 1, max 8), 47 seconds after the start
            // gives 3 stages and 4 blocks per interval, and from 105 seconds on the rate stays at
            // 8.
            int everySeconds = Math.max(1, plugin.getConfig().getInt("snow-decay.acceleration.every-seconds", 15));
            int additionalBlocks = Math.max(0, plugin.getConfig().getInt("snow-decay.acceleration.additional-blocks", 1));
            int maxBlocks = Math.max(1, plugin.getConfig().getInt("snow-decay.acceleration.max-blocks-per-interval", 8));
            long elapsedMillis = Math.max(0L, System.currentTimeMillis() - decayStartMillis);
            long elapsedSeconds = elapsedMillis / 1000L;
            int stages = (int) (elapsedSeconds / everySeconds);
            blocksPerInterval = Math.min(maxBlocks, blocksPerInterval + stages * additionalBlocks);
        }

        // Candidates are removed from a copy as they are picked, so no block is chosen twice in
        // one tick.
        List<BlockKey> candidates = new ArrayList<>(activeSnow);
        ThreadLocalRandom random = ThreadLocalRandom.current();

        for (int i = 0; i < blocksPerInterval && !candidates.isEmpty(); i++) {
            // The cap is checked again on each pick, because each block that breaks shrinks
            // activeSnow.
            destroyedOrZero = initialSnowCount - activeSnow.size();
            if (destroyedOrZero >= maxDestroyed) {
                break;
            }

            int index = random.nextInt(candidates.size());
            BlockKey key = candidates.remove(index);
            Block block = map.world().getBlockAt(key.x(), key.y(), key.z());

            // Blocks that are no longer snow stop being tracked, which also counts them toward the
            // destroyed total.
            if (block.getType() != Material.SNOW_BLOCK) {
                activeSnow.remove(key);
                health.remove(key);
                continue;
            }

            if (instant) {
                instantBreak(block);
            } else {
                damage(key, damagePerHit);
            }
        }
    }

    /**
     * Unknown keys and blocks already at zero are ignored, so each block reaches zero and is
     * scheduled only once; for example, health 3 hit for 5 becomes 0.
     */
    private void damage(BlockKey key, int amount) {
        Integer current = health.get(key);
        if (current == null || current <= 0) {
            return;
        }

        int next = Math.max(0, current - Math.max(1, amount));
        health.put(key, next);

        if (next == 0) {
            activeSnow.remove(key);
            scheduleBreak(key);
        }
    }

    private void scheduleBreak(BlockKey key) {
        // add returns false when a removal is already pending for this key.
        if (!breakScheduled.add(key)) {
            return;
        }

        long delay = Math.max(0L, plugin.getConfig().getLong("snow-break-delay-ticks", 10L));
        new BukkitRunnable() {
            @Override
            public void run() {
                // Removing the key first stops the flash task from painting the block.
                breakScheduled.remove(key);
                Integer value = health.get(key);
                // Skips removal when the key has been wiped or given new health since it was
                // scheduled, for example by clear or a new round.
                if (value == null || value > 0 || map.world() == null) {
                    return;
                }
                Block block = map.world().getBlockAt(key.x(), key.y(), key.z());
                if (block.getType() == Material.SNOW_BLOCK) {
                    block.setType(Material.AIR, false);
                }
            }
        }.runTaskLater(plugin, delay);
    }

    private Block supportBlock(Player player) {
        if (!map.contains(player.getLocation())) {
            return null;
        }
        // Slightly below the feet so a player standing exactly on top still hits the floor block.
        Block block = player.getWorld().getBlockAt(
                player.getLocation().getBlockX(),
                (int) Math.floor(player.getLocation().getY() - 0.1),
                player.getLocation().getBlockZ()
        );
        // Returns null outside the map, or when map.isSnowFloor rejects the block, which lets both
        // callers treat the player as off the floor.
        return map.isSnowFloor(block) ? block : null;
    }

    /**
     * Compares by coordinates only and holds no world, so every lookup resolves against
     * map.world().
     */
    private record BlockKey(int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getX(), block.getY(), block.getZ());
        }
    }
}
