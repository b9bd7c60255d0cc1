// Stand-in for a Paper server that has no Minecraft in it: it loads plug-in jars as Paper does,
// then reads console lines, each a command of the console or an act of a player (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.StandInLoader;

/**
 * Unlike Paper, whose server ticks twenty times a second on its own, time passes here only when a
 * tick line runs the scheduler, so scheduled tasks run only then.
 */
public final class StandInServer {
    private final Server server;
    private final World world;
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "console"; }
        @Override public void sendMessage(Component message) { server.print("console: " + server.plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public StandInServer(File folder, PrintStream out) {
        server = new Server(folder, out);
        world = server.getWorld("world");
    }

    /** Starts in the working folder with the plug-in jars named, and reads the console to its end. */
    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(new File("."), System.out);
        for (String jar : args) host.load(new File(jar));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.line(line)) {
            System.out.flush();
        }
        host.stop();
    }

    public void load(File jar) throws Exception {
        StandInLoader.load(server, jar).onEnable();
    }

    public void stop() {
        for (JavaPlugin plugin : server.getPlugins()) plugin.onDisable();
    }

    /** Runs one console line; false once it is stop. */
    public boolean line(String line) {
        line = line.stripLeading();
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "", "#" -> { }
                case "stop" -> { return false; }
                case "tick" -> { for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.getScheduler().tick(); }
                case "join" -> {
                    Player player = new Player(w[1], offlineId(w[1]), new Location(world, 0.5, 100, 0.5));
                    server.getPlayers().put(player.getUniqueId(), player);
                    server.getPluginManager().callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    Player player = player(w[1]);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    server.getPlayers().remove(player.getUniqueId());
                }
                case "op" -> server.getOperators().add(offlineId(w[1]));
                case "tab" -> {
                    String[] words = line.substring(line.indexOf('/') + 1).split(" ", -1);
                    PluginCommand command = command(player(w[1]), words[0]);
                    if (command != null) server.print(w[1] + " tab: " + command.getTabCompleter()
                            .onTabComplete(player(w[1]), command, words[0], Arrays.copyOfRange(words, 1, words.length)));
                }
                case "move" -> {
                    Player player = player(w[1]);
                    Location from = player.getLocation();
                    Location to = w.length > 6 ? new Location(world, d(w[2]), d(w[3]), d(w[4]), (float) d(w[5]), (float) d(w[6]))
                            : new Location(world, d(w[2]), d(w[3]), d(w[4]), from.getYaw(), from.getPitch());
                    if (call(new PlayerMoveEvent(player, from, to))) player.moveTo(to);
                }
                case "slot" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                case "click" -> call(new PlayerInteractEvent(player(w[1]), Action.LEFT_CLICK_BLOCK, block(w, 2)));
                case "break" -> {
                    Block block = block(w, 2);
                    if (call(new BlockBreakEvent(block, player(w[1])))) block.setType(Material.AIR, true);
                }
                case "place" -> {
                    Block block = block(w, 2);
                    if (call(new BlockPlaceEvent(block, player(w[1])))) block.setType(material(w[5]), true);
                }
                case "pearl" -> {
                    Player player = player(w[1]);
                    Location to = new Location(world, d(w[2]), d(w[3]), d(w[4]));
                    if (call(new PlayerTeleportEvent(player, player.getLocation(), to, PlayerTeleportEvent.TeleportCause.ENDER_PEARL))) {
                        player.teleport(to);
                    }
                }
                case "fish" -> call(new PlayerFishEvent(player(w[1]), player(w[2]), PlayerFishEvent.State.CAUGHT_ENTITY));
                case "damage" -> {
                    Player player = player(w[1]);
                    EntityDamageEvent event = new EntityDamageEvent(player, d(w[2]));
                    if (call(event)) player.setHealth(Math.max(0, player.getHealth() - event.getDamage()));
                    server.print(w[1] + " damage: " + event.getDamage());
                }
                case "mob" -> call(new CreatureSpawnEvent(block(w, 1).getLocation()));
                case "fill" -> {
                    Material material = material(w[7]);
                    for (int x = Math.min(i(w[1]), i(w[4])); x <= Math.max(i(w[1]), i(w[4])); x++)
                        for (int y = Math.min(i(w[2]), i(w[5])); y <= Math.max(i(w[2]), i(w[5])); y++)
                            for (int z = Math.min(i(w[3]), i(w[6])); z <= Math.max(i(w[3]), i(w[6])); z++)
                                world.getBlockAt(x, y, z).setType(material, false);
                }
                case "block" -> server.print("block " + w[1] + " " + w[2] + " " + w[3] + ": " + block(w, 1).getBlockData().getAsString());
                case "player" -> server.print(player(w[1]).toString());
                default -> {
                    if (w.length > 1 && w[1].startsWith("/")) dispatch(player(w[0]), line.substring(line.indexOf('/') + 1));
                    else if (server.getPluginCommand(w[0]) != null) dispatch(console, line.trim());
                    else server.print("unknown line: " + line);
                }
            }
        } catch (RuntimeException ex) {
            server.print("error: " + ex);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.trim().split("\\s+");
        PluginCommand command = command(sender, words[0]);
        // Unlike Paper, which tests the command's permission first and sends its usage when the
        // executor returns false, the executor is called directly here and its result is dropped.
        if (command != null) command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(CommandSender sender, String label) {
        PluginCommand command = server.getPluginCommand(label.toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        return command;
    }

    /** Hands the event to the listeners and prints the outcome; true unless it was cancelled. */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        server.print(event.getEventName() + (event.isCancelled() ? " cancelled" : " went through"));
        return !event.isCancelled();
    }

    private Player player(String name) {
        List<Player> found = server.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).toList();
        if (found.isEmpty()) throw new IllegalArgumentException("No player online: " + name);
        return found.getFirst();
    }

    /** A player's id by name, as a server without sign-in gives it, the same at every connect. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Block block(String[] w, int from) { return world.getBlockAt(i(w[from]), i(w[from + 1]), i(w[from + 2])); }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("No such block: " + name);
        return material;
    }

    private static double d(String value) { return Double.parseDouble(value); }
    private static int i(String value) { return (int) Math.floor(d(value)); }
}
