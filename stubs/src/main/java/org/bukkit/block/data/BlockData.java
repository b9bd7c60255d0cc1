// Stand-in for Paper's API: the state of one block.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    /** The form that Bukkit.createBlockData reads back, such as minecraft:light[level=7]. */
    String getAsString();
    BlockData clone();
}
