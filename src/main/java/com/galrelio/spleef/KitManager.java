/*
 * Keeps a choice of kit for each player, by UUID, and hands kits out from the kits section of the
 * plugin config, which is read again on every call. select stores a choice and prompt sends the
 * clickable list; selectedName and giveKit find the player's kit through kitOf, which falls back
 * to the first kit in the config. giveKit writes item i of the kit's list into inventory slot i,
 * then makes slot 0 the held slot.
 */
package com.galrelio.spleef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The kits of config.yml, each a name and items ("MATERIAL" or "MATERIAL:amount"), and who chose which. */
public final class KitManager {
    private final MSSpleef plugin;
    /**
     * Nothing here removes entries, so a choice stays for as long as this manager lives.
     */
    private final Map<UUID, String> chosen = new HashMap<>();

    public KitManager(MSSpleef plugin) { this.plugin = plugin; }

    /** The kit ids in config order. */
    public List<String> kitIds() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("kits");
        return section == null ? List.of() : List.copyOf(section.getKeys(false));
    }

    /**
     * The id matches whatever its case but is stored as the config spells it, so "Fisher" records
     * fisher and later "kits.fisher" lookups find the section. An unknown id changes nothing and
     * returns false.
     */
    public boolean select(Player player, String rawId) {
        for (String id : kitIds()) {
            if (id.equalsIgnoreCase(rawId)) {
                chosen.put(player.getUniqueId(), id);
                return true;
            }
        }
        return false;
    }

    public String selectedName(Player player) { return name(kitOf(player)); }

    public void prompt(Player player) {
        Component line = Component.text("Kits: ", NamedTextColor.GRAY);
        for (String id : kitIds()) {
            line = line.append(Component.text("[" + name(id) + "] ", NamedTextColor.AQUA)
                    .clickEvent(ClickEvent.runCommand("/spleef kit " + id))
                    .hoverEvent(HoverEvent.showText(Component.text("Select kit " + name(id)))));
        }
        player.sendMessage(line);
    }

    /** The kit's first item goes to the held slot; the shipped kits list their shovel first. */
    public void giveKit(Player player) {
        PlayerInventory inventory = player.getInventory();
        List<String> items = plugin.getConfig().getStringList("kits." + kitOf(player) + ".items");
        for (int slot = 0; slot < items.size(); slot++) {
            // "ENDER_PEARL:4" gives ENDER_PEARL with amount 4, and "IRON_SHOVEL" gives amount 1. A
            // name that matchMaterial does not know leaves that slot as it was, and an amount that
            // is not a number throws NumberFormatException.
            String[] part = items.get(slot).split(":");
            Material material = Material.matchMaterial(part[0]);
            if (material != null) inventory.setItem(slot, new ItemStack(material, part.length > 1 ? Integer.parseInt(part[1]) : 1));
        }
        inventory.setHeldItemSlot(0);
    }

    /** A player who chose no kit has the first kit. */
    private String kitOf(Player player) {
        String id = chosen.get(player.getUniqueId());
        // With no kits in the config, kitIds is empty and getFirst throws NoSuchElementException.
        return id != null ? id : kitIds().getFirst();
    }

    private String name(String id) { return plugin.getConfig().getString("kits." + id + ".name", id); }
}
