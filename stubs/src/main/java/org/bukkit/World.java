// Stand-in for Paper's API: a world held in memory, block by block; every block not set is air.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * Blocks sit in a map of copies, and unset ones read as air, with none of Paper's chunks or height
 * limit.
 */
public final class World {
    private record Position(int x, int y, int z) {}

    private final String name;
    private final Map<Position, BlockData> blocks = new HashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(new Position(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) blocks.remove(new Position(x, y, z));
        else blocks.put(new Position(x, y, z), data.clone());
    }

    public List<Player> getPlayers() {
        return Bukkit.getServer().getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }
}
