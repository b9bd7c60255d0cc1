// Stand-in for Paper's API: block data with a level, as a LIGHT block has.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    void setLevel(int level);
    int getMinimumLevel();
    int getMaximumLevel();
}
