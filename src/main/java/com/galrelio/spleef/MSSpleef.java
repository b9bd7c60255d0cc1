/*
 * Entry point of the plug-in. onEnable writes the default config if none exists, builds the map,
 * snapshot, kit and game-registry services, and passes them to one GameManager. That manager is
 * shared by the event listener and the /spleef command, which serves as both executor and tab
 * completer.
 */
package com.galrelio.spleef;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in's start: builds the parts in the order their constructors need them. */
public final class MSSpleef extends JavaPlugin {
    private GameManager games;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        MapManager maps = new MapManager(this);
        MapSnapshotService snapshots = new MapSnapshotService(this);
        KitManager kits = new KitManager(this);
        GameRegistry registry = new GameRegistry(this);
        games = new GameManager(this, maps, snapshots, kits, registry);
        getServer().getPluginManager().registerEvents(new SpleefListener(this, games, maps), this);
        SpleefCommand command = new SpleefCommand(this, maps, snapshots, registry, games, kits);
        PluginCommand spleef = getCommand("spleef");
        spleef.setExecutor(command);
        spleef.setTabCompleter(command);
    }

    @Override
    public void onDisable() {
        // games stays null if onEnable threw before building it, so shutdown runs only for a
        // manager that exists.
        if (games != null) games.shutdown();
    }
}
