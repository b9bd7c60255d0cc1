package com.galrelio.spleef;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Keeps every block of a map's region, corner to corner inclusive, in snapshots/<id>.txt of the
 * data folder: one line "x y z data" a block, the data as BlockData.getAsString() gives it.
 */
public final class MapSnapshotService {
    private final File folder;

    public MapSnapshotService(MSSpleef plugin) {
        this.folder = new File(plugin.getDataFolder(), "snapshots");
    }

    public void save(SpleefMap map) throws IOException {
        World world = map.world();
        List<String> lines = new ArrayList<>();
        for (int x = map.minX(); x <= map.maxX(); x++) {
            for (int y = map.minY(); y <= map.maxY(); y++) {
                for (int z = map.minZ(); z <= map.maxZ(); z++) {
                    lines.add(x + " " + y + " " + z + " " + world.getBlockAt(x, y, z).getBlockData().getAsString());
                }
            }
        }
        folder.mkdirs();
        Files.write(file(map).toPath(), lines);
    }

    public boolean exists(SpleefMap map) { return file(map).isFile(); }

    /** Puts every recorded block back without physics; a missing or unreadable snapshot throws. */
    public void restore(SpleefMap map) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file(map).toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException("Snapshot of map " + map.id() + " can't be read: " + ex, ex);
        }
        World world = map.world();
        for (String line : lines) {
            String[] part = line.split(" ", 4);
            world.getBlockAt(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]))
                    .setBlockData(Bukkit.createBlockData(part[3]), false);
        }
    }

    private File file(SpleefMap map) { return new File(folder, map.id() + ".txt"); }
}
