// Stand-in for Paper's API: the block data of a LIGHT block, its level from 0 to 15.
package org.bukkit.block.data;

import org.bukkit.Material;

public final class LevelledData extends SimpleData implements Levelled {
    private int level;

    public LevelledData(Material material, int level) {
        super(material);
        this.level = level;
    }

    @Override public int getMinimumLevel() { return 0; }
    @Override public int getMaximumLevel() { return 15; }

    @Override public void setLevel(int level) { this.level = level; }

    @Override public String getAsString() { return super.getAsString() + "[level=" + level + "]"; }
    @Override public LevelledData clone() { return (LevelledData) super.clone(); }
}
