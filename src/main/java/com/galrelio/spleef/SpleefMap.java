/*
 * Holds one spleef arena stored in its own YAML file: two corners bounding a block region, a
 * spectator spawn and the Y level of the snow floor. The constructor loads from the file, setters
 * change fields in memory only, and save writes them back. A map counts as configured only when
 * both corners and the spawn share one loaded world and snowY is set; contains and
 * safeSnowSpawnLocations give nothing until then. The min and max accessors read the corners
 * directly, so both must be set before calling them.
 */
package com.galrelio.spleef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.util.BoundingBox;

public final class SpleefMap {
    private final String id;
    private final File file;
    private Location corner1;
    private Location corner2;
    private Location spectatorSpawn;
    /**
     * Null means no snow level is chosen, which keeps the map unconfigured.
     */
    private Integer snowY;
    /** The file as last read, so locations in a world that is not loaded are written back. */
    private YamlConfiguration stored = new YamlConfiguration();

    public SpleefMap(String id, File file) {
        this.id = id;
        this.file = file;
        load();
    }

    public String id() { return id; }
    public File file() { return file; }

    public void load() {
        // A missing file leaves every field null and stored empty, as for a new map.
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        stored = yml;
        corner1 = readLocation(yml, "corner1");
        corner2 = readLocation(yml, "corner2");
        spectatorSpawn = readLocation(yml, "spectator-spawn");
        // An absent key is kept as null instead of getInt's 0.
        snowY = yml.contains("snow-y") ? yml.getInt("snow-y") : null;
    }

    public void save() throws IOException {
        // Each save starts from an empty config, so null fields leave their keys out. A later load
        // then reads them back as null. A location dropped at load because its world was not
        // loaded is written back as it was read.
        YamlConfiguration yml = new YamlConfiguration();
        writeLocation(yml, "corner1", corner1);
        writeLocation(yml, "corner2", corner2);
        writeLocation(yml, "spectator-spawn", spectatorSpawn);
        // Each location key still absent, because its field is null or has no world, gets the
        // value read at the last load; if that is null too, the key stays out.
        for (String path : List.of("corner1", "corner2", "spectator-spawn")) if (!yml.contains(path)) yml.set(path, stored.get(path));
        // A null snowY leaves snow-y out of the file.
        yml.set("snow-y", snowY);
        file.getParentFile().mkdirs();
        yml.save(file);
    }

    /**
     * corner1's world being non-null plus the two equals checks means all three locations share
     * one world.
     */
    public boolean hasRegionAndSpawn() {
        return corner1 != null && corner2 != null && spectatorSpawn != null
                && corner1.getWorld() != null
                && corner1.getWorld().equals(corner2.getWorld())
                && corner1.getWorld().equals(spectatorSpawn.getWorld());
    }

    public boolean isConfigured() { return hasRegionAndSpawn() && snowY != null; }
    public World world() { return corner1 == null ? null : corner1.getWorld(); }
    public int minX() { return Math.min(corner1.getBlockX(), corner2.getBlockX()); }
    public int maxX() { return Math.max(corner1.getBlockX(), corner2.getBlockX()); }
    public int minY() { return Math.min(corner1.getBlockY(), corner2.getBlockY()); }
    public int maxY() { return Math.max(corner1.getBlockY(), corner2.getBlockY()); }
    public int minZ() { return Math.min(corner1.getBlockZ(), corner2.getBlockZ()); }
    public int maxZ() { return Math.max(corner1.getBlockZ(), corner2.getBlockZ()); }
    /**
     * The max edges get +1 so the box covers the whole high blocks: corners at x 10 and 20 give
     * 10.0 to 21.0.
     */
    public BoundingBox box() { return new BoundingBox(minX(), minY(), minZ(), maxX() + 1D, maxY() + 1D, maxZ() + 1D); }

    public boolean contains(Location location) {
        return isConfigured() && location.getWorld() != null
                && location.getWorld().equals(world())
                && box().contains(location.toVector());
    }

    public boolean isSnowFloor(Block block) {
        return snowY != null && block.getY() == snowY && block.getType() == Material.SNOW_BLOCK;
    }

    /**
     * Counts snow blocks layer by layer across the whole region and picks the layer with the most;
     * only a strictly higher count replaces the best, so ties keep the lowest Y. Returns null if
     * there is no snow at all.
     */
    public Integer detectSnowLevel() {
        if (corner1 == null || corner2 == null || world() == null) return null;
        int bestY = 0;
        int bestCount = 0;
        for (int y = minY(); y <= maxY(); y++) {
            int count = 0;
            for (int x = minX(); x <= maxX(); x++) {
                for (int z = minZ(); z <= maxZ(); z++) {
                    if (world().getBlockAt(x, y, z).getType() == Material.SNOW_BLOCK) count++;
                }
            }
            if (count > bestCount) { bestCount = count; bestY = y; }
        }
        return bestCount == 0 ? null : bestY;
    }

    /**
     * Scans interior columns only, so every neighbour checked is inside the region; a spot needs
     * snow under it and on all four sides plus two passable blocks above. Each spawn is at the
     * block centre, 0.01 above the floor's top face, and the list is shuffled on every call.
     */
    public List<Location> safeSnowSpawnLocations() {
        if (!isConfigured()) return List.of();
        List<Location> result = new ArrayList<>();
        int y = snowY;
        World w = world();
        for (int x = minX() + 1; x < maxX(); x++) {
            for (int z = minZ() + 1; z < maxZ(); z++) {
                boolean safe = snow(w.getBlockAt(x, y, z))
                        && snow(w.getBlockAt(x + 1, y, z))
                        && snow(w.getBlockAt(x - 1, y, z))
                        && snow(w.getBlockAt(x, y, z + 1))
                        && snow(w.getBlockAt(x, y, z - 1))
                        && w.getBlockAt(x, y + 1, z).isPassable()
                        && w.getBlockAt(x, y + 2, z).isPassable();
                if (safe) result.add(new Location(w, x + 0.5D, y + 1.01D, z + 0.5D));
            }
        }
        Collections.shuffle(result);
        return result;
    }

    private boolean snow(Block block) { return block.getType() == Material.SNOW_BLOCK; }

    public Location corner1() { return corner1; }
    public Location corner2() { return corner2; }
    /**
     * Only the spawn is returned as a clone; the corners are returned as stored.
     */
    public Location spectatorSpawn() { return spectatorSpawn == null ? null : spectatorSpawn.clone(); }
    public Integer snowY() { return snowY; }

    public void setCorner1(Location value) { corner1 = value; }
    public void setCorner2(Location value) { corner2 = value; }
    public void setSpectatorSpawn(Location value) { spectatorSpawn = value; }
    public void setSnowY(Integer value) { snowY = value; }

    private static void writeLocation(YamlConfiguration yml, String path, Location loc) {
        // Null or worldless locations write nothing, so their keys stay absent.
        if (loc == null || loc.getWorld() == null) return;
        yml.set(path + ".world", loc.getWorld().getName());
        yml.set(path + ".x", loc.getX());
        yml.set(path + ".y", loc.getY());
        yml.set(path + ".z", loc.getZ());
        yml.set(path + ".yaw", loc.getYaw());
        yml.set(path + ".pitch", loc.getPitch());
    }

    private static Location readLocation(YamlConfiguration yml, String path) {
        String worldName = yml.getString(path + ".world");
        // No world name means no location; missing coordinates read as 0 through getDouble.
        if (worldName == null) return null;
        World world = Bukkit.getWorld(worldName);
        // If the world is not loaded, the location is dropped, so the map stays unconfigured until
        // load runs again with that world present. save() keeps it in the file until then.
        if (world == null) return null;
        return new Location(world, yml.getDouble(path + ".x"), yml.getDouble(path + ".y"), yml.getDouble(path + ".z"), (float) yml.getDouble(path + ".yaw"), (float) yml.getDouble(path + ".pitch"));
    }
}
