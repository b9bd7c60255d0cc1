/*
 * Loads every .yml file in the maps folder into a TreeMap keyed by file name without its
 * extension, so ids() and all() come back sorted. create and select set the map that admin
 * commands act on. Lookups first pass the raw name through GameRegistry's normalize rule.
 */
package com.galrelio.spleef;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The arenas, each in maps/<id>.yml of the data folder, and the one that the admin commands edit. */
public final class MapManager {
    private final File folder;
    private final Map<String, SpleefMap> maps = new TreeMap<>();
    private SpleefMap selected;

    public MapManager(MSSpleef plugin) {
        this.folder = new File(plugin.getDataFolder(), "maps");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles gives null when the maps folder does not exist yet, so a fresh install starts
        // with no maps.
        if (files == null) return;
        for (File file : files) {
            // "arena.yml" becomes id "arena"; unlike create and get, this id is not passed through
            // normalize.
            String id = file.getName().substring(0, file.getName().length() - ".yml".length());
            maps.put(id, new SpleefMap(id, file));
        }
    }

    /** The id follows GameRegistry's rule, so games.yml's map pools find the map after a restart. */
    public SpleefMap create(String raw) throws IOException {
        String id = GameRegistry.normalize(raw);
        if (maps.containsKey(id)) throw new IllegalArgumentException("Map already exists: " + id);
        SpleefMap map = new SpleefMap(id, new File(folder, id + ".yml"));
        // The map is saved before it is registered, so a failed write throws IOException and
        // leaves no entry and no selection.
        map.save();
        maps.put(id, map);
        selected = map;
        return map;
    }

    public void select(String raw) {
        SpleefMap map = get(raw);
        if (map == null) throw new IllegalArgumentException("Unknown map: " + raw);
        selected = map;
    }

    public SpleefMap selected() { return selected; }
    public String selectedId() { return selected == null ? null : selected.id(); }
    public SpleefMap get(String raw) { return maps.get(GameRegistry.normalize(raw)); }
    public List<String> ids() { return List.copyOf(maps.keySet()); }
    public Collection<SpleefMap> all() { return List.copyOf(maps.values()); }
}
