// Stand-in for Paper's API: the block data of a material with no state of its own.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public class SimpleData implements BlockData {
    private final Material material;

    public SimpleData(Material material) { this.material = material; }

    @Override public Material getMaterial() { return material; }
    @Override public String getAsString() { return "minecraft:" + material.name().toLowerCase(Locale.ROOT); }

    @Override
    public SimpleData clone() {
        try {
            return (SimpleData) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
