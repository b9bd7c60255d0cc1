// Stand-in for Paper's API: the static door to the one running stand-in server.
package org.bukkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

public final class Bukkit {
    static Server server;
    private static final Pattern DATA = Pattern.compile("(?:minecraft:)?(\\w+)(?:\\[level=(\\d+)])?");

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static World getWorld(String name) { return server.getWorld(name); }

    /** Reads what BlockData.getAsString() wrote, such as minecraft:light[level=7]. */
    public static BlockData createBlockData(String data) {
        // Only a bare material with an optional level parses here, and a level on a material
        // without one is ignored; Paper also reads every other block state.
        Matcher m = DATA.matcher(data);
        Material material = m.matches() ? Material.matchMaterial(m.group(1)) : null;
        if (material == null) throw new IllegalArgumentException("Could not parse block data: " + data);
        BlockData result = material.createBlockData();
        if (m.group(2) != null && result instanceof Levelled levelled) levelled.setLevel(Integer.parseInt(m.group(2)));
        return result;
    }
}
