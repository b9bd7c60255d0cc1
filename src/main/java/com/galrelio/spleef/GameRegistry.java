/*
 * Holds the game definitions read from games.yml in the plugin data folder. Each definition has an
 * optional lobby location and a pool of map ids, all under normalized lowercase ids. Load fills
 * memory from the file's games section, create adds a definition and writes at once, and save
 * rebuilds the whole file from memory. The raw lobby entry is kept aside, so a lobby in an
 * unloaded world survives a save.
 */
package com.galrelio.spleef;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class GameRegistry {
    private final File file;
    /**
     * Insertion order is kept, so all(), ids() and the saved file follow the order in which games
     * were read or created.
     */
    private final Map<String, GameDefinition> definitions = new LinkedHashMap<>();
    /** Each game's lobby as games.yml held it, written back while its world is not loaded. */
    private final Map<String, Object> storedLobbies = new HashMap<>();

    public GameRegistry(MSSpleef plugin) {
        this.file = new File(plugin.getDataFolder(), "games.yml");
        load();
    }

    public void load() {
        definitions.clear();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yml.getConfigurationSection("games");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            // Keys that normalize to the same id collapse into one definition, and the later key
            // wins; a key with no allowed characters throws and stops loading.
            String id = normalize(key);
            GameDefinition def = new GameDefinition(id);
            // readLocation gives null when the lobby world is not loaded; the raw entry stored
            // next covers that case on save.
            def.setLobby(readLocation(yml, "games." + key + ".lobby"));
            storedLobbies.put(id, yml.get("games." + key + ".lobby"));
            def.mapPool().addAll(yml.getStringList("games." + key + ".maps").stream().map(GameRegistry::normalize).toList());
            definitions.put(id, def);
        }
    }

    public void save() throws IOException {
        // The file is rebuilt from the in-memory definitions, so entries not held there are
        // dropped. A lobby whose world was not loaded is written back as it was read.
        YamlConfiguration yml = new YamlConfiguration();
        for (GameDefinition def : definitions.values()) {
            String path = "games." + def.id();
            writeLocation(yml, path + ".lobby", def.lobby());
            // A game created since load has no stored entry, so its lobby path is set to null and
            // stays absent.
            if (def.lobby() == null) yml.set(path + ".lobby", storedLobbies.get(def.id()));
            yml.set(path + ".maps", def.mapPool());
        }
        file.getParentFile().mkdirs();
        yml.save(file);
    }

    public GameDefinition create(String raw) throws IOException {
        String id = normalize(raw);
        if (definitions.containsKey(id)) throw new IllegalArgumentException("Game already exists: " + id);
        GameDefinition def = new GameDefinition(id);
        // The definition is added before save, so it stays in memory even if writing throws an
        // IOException.
        definitions.put(id, def);
        save();
        return def;
    }

    public GameDefinition get(String raw) { return definitions.get(normalize(raw)); }
    public Collection<GameDefinition> all() { return List.copyOf(definitions.values()); }
    public List<String> ids() { return List.copyOf(definitions.keySet()); }

    static String normalize(String value) {
        if (value == null) return "";
        // Example: "Red Arena-2!" becomes "redarena-2", and "!!!" strips to empty and throws,
        // while null returns an empty string without throwing.
        String id = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (id.isBlank()) throw new IllegalArgumentException("Game name must contain letters/numbers, _ or -.");
        return id;
    }

    private static void writeLocation(YamlConfiguration yml, String path, Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        yml.set(path + ".world", loc.getWorld().getName());
        yml.set(path + ".x", loc.getX());
        yml.set(path + ".y", loc.getY());
        yml.set(path + ".z", loc.getZ());
        yml.set(path + ".yaw", loc.getYaw());
        yml.set(path + ".pitch", loc.getPitch());
    }

    private static Location readLocation(YamlConfiguration yml, String path) {
        String worldName = yml.getString(path + ".world");
        if (worldName == null) return null;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        // Missing coordinate keys read as 0, and yaw and pitch are narrowed to float to fit
        // Location.
        return new Location(world, yml.getDouble(path + ".x"), yml.getDouble(path + ".y"),
                yml.getDouble(path + ".z"), (float) yml.getDouble(path + ".yaw"), (float) yml.getDouble(path + ".pitch"));
    }
}
