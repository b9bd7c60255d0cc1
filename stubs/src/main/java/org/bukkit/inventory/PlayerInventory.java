// Stand-in for Paper's API: a player's 36 slots and 4 armour slots; the main hand is the held
// hotbar slot.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

/**
 * No off-hand slot is kept, and clear leaves armour in place, which Paper's clear empties.
 */
public final class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];
    private ItemStack[] armor = new ItemStack[4];
    private int heldSlot;

    public void clear() { Arrays.fill(contents, null); }
    public void setArmorContents(ItemStack[] items) { armor = items.clone(); }
    public void setItem(int slot, ItemStack item) { contents[slot] = item; }
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    public ItemStack getItemInMainHand() {
        ItemStack item = contents[heldSlot];
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("held " + heldSlot + " items");
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) text.append(' ').append(i).append('=').append(contents[i]);
        return text.toString();
    }
}
