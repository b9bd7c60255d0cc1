// Stand-in for Paper's server: one world, the online players, the operators, the scheduler, the
// listeners and the plug-ins' commands. It prints what players and the console are sent.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;

public final class Server {
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Set<UUID> operators = new HashSet<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final File pluginsFolder;
    private final PrintStream out;

    /** The server of the working folder given; plug-ins keep their data under its plugins/. */
    public Server(File folder, PrintStream out) {
        this.pluginsFolder = new File(folder, "plugins");
        this.out = out;
        Bukkit.server = this;
    }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Player getPlayer(UUID id) { return players.get(id); }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Map<UUID, Player> getPlayers() { return players; }
    public Set<UUID> getOperators() { return operators; }
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
    public List<JavaPlugin> getPlugins() { return plugins; }
    public File getPluginsFolder() { return pluginsFolder; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public void registerCommand(String name) { commands.put(name, new PluginCommand(name)); }

    /** A permission's default from plugin.yml: true, false, op or not op; undeclared ones need op. */
    public boolean hasPermission(Player player, String permission) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    public void print(String line) { out.println(line); }

    public String format(Vector v) { return String.format(Locale.ROOT, "%.2f %.2f %.2f", v.getX(), v.getY(), v.getZ()); }

    /** The text of a component and its children; a click's command stands in braces after it. */
    public String plain(Component component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent t) text.append(t.content());
        for (Component child : component.children()) text.append(plain(child));
        if (component.clickEvent() != null) text.append("{").append(component.clickEvent().value()).append("} ");
        return text.toString();
    }
}
