// Stand-in for Paper's API: the materials that the plug-in, its kits and its tests name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.LevelledData;
import org.bukkit.block.data.SimpleData;

public enum Material {
    AIR(true), STONE(true), SNOW_BLOCK(true), LIGHT(true), REDSTONE_BLOCK(true),
    IRON_SHOVEL(false), DIAMOND_SHOVEL(false), FISHING_ROD(false), ENDER_PEARL(false);

    private final boolean block;

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }

    /** A LIGHT block has a level from 0 to 15, 15 when new. */
    public BlockData createBlockData() { return this == LIGHT ? new LevelledData(this, 15) : new SimpleData(this); }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
