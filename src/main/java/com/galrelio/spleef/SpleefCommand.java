/*
 * Handles the /spleef command and its tab completion. onCommand lowercases the first argument and
 * sends it to a handler. Admin subcommands check the msspleef.admin permission first, and
 * player-only ones check that the sender is a Player. Every handler reports failure by throwing an
 * exception whose message is meant for the user; onCommand catches it and sends it in red. Map
 * editing acts on whatever maps.selected() returns, which is read without any reference to the
 * sender. Tab completion follows the same subcommand tree and filters suggestions by a
 * case-insensitive prefix.
 */
package com.galrelio.spleef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

public final class SpleefCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only to read the default light level from the plugin config.
     */
    private final MSSpleef plugin;
    private final MapManager maps;
    private final MapSnapshotService snapshots;
    private final GameRegistry registry;
    private final GameManager games;
    private final KitManager kits;

    /**
     * The collaborators are stored as given and used later without null checks.
     */
    public SpleefCommand(MSSpleef plugin, MapManager maps, MapSnapshotService snapshots, GameRegistry registry, GameManager games, KitManager kits) {
        this.plugin = plugin;
        this.maps = maps;
        this.snapshots = snapshots;
        this.registry = registry;
        this.games = games;
        this.kits = kits;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true here and at the end means Bukkit never prints the plugin.yml usage text;
        // help and errors are sent as messages instead.
        if (args.length == 0) {
            help(sender);
            return true;
        }
        // Locale.ROOT keeps matching independent of the server's default locale, so case folding
        // of letters such as "i" does not change.
        String sub = args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "map" -> {
                    // The permission check throws before the handler runs, so a missing permission
                    // reaches the catch below and comes out as a red message.
                    requireAdmin(sender);
                    mapCommand(sender, args);
                }
                case "game" -> {
                    requireAdmin(sender);
                    gameCommand(sender, args);
                }
                case "pos1", "pos2" -> {
                    requireAdmin(sender);
                    setCorner(sender, sub, args);
                }
                case "spawn" -> {
                    requireAdmin(sender);
                    setMapSpawn(sender);
                }
                case "snowlevel" -> {
                    requireAdmin(sender);
                    setSnowLevel(sender, args);
                }
                case "save" -> {
                    requireAdmin(sender);
                    saveSelectedMap(sender);
                }
                case "light" -> {
                    requireAdmin(sender);
                    light(sender, args);
                }
                case "join" -> {
                    requirePlayer(sender);
                    // args[1] is passed through unchanged; any case handling of game ids is left
                    // to GameManager.join.
                    if (args.length < 2) throw new IllegalArgumentException("Usage: /spleef join <game>");
                    games.join((Player) sender, args[1]);
                }
                case "leave" -> {
                    requirePlayer(sender);
                    games.leave((Player) sender);
                    sender.sendMessage(Component.text("Left the spleef game.", NamedTextColor.YELLOW));
                }
                case "vote" -> {
                    requirePlayer(sender);
                    if (args.length < 2) throw new IllegalArgumentException("Usage: /spleef vote <map>");
                    GameSession session = games.sessionFor((Player) sender);
                    // Not being in any game (session is null) and a refused vote both give the
                    // same message.
                    if (session == null || !session.vote((Player) sender, args[1])) {
                        throw new IllegalStateException("You cannot vote for that map right now.");
                    }
                }
                // kit() does its own player check, since it also serves as a shortcut to the kit
                // prompt.
                case "kit" -> kit(sender, args);
                case "kits" -> {
                    requirePlayer(sender);
                    kits.prompt((Player) sender);
                }
                // Neither listing needs a permission or a player, so the console can use them too.
                case "games" -> sender.sendMessage(Component.text("Games: " + String.join(", ", registry.ids()), NamedTextColor.AQUA));
                case "maps" -> sender.sendMessage(Component.text("Maps: " + String.join(", ", maps.ids()), NamedTextColor.AQUA));
                default -> help(sender);
            }
        } catch (Exception ex) {
            // Any Exception ends here, including NumberFormatException from the parse calls and
            // IOException from saves. When the message is null, the simple class name is sent
            // instead, for example "NullPointerException".
            sender.sendMessage(Component.text(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage(), NamedTextColor.RED));
        }
        return true;
    }

    private void mapCommand(CommandSender sender, String[] args) throws IOException {
        if (args.length < 2) throw new IllegalArgumentException("Usage: /spleef map <create|select|list|info> ...");
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (args.length < 3) throw new IllegalArgumentException("Usage: /spleef map create <name>");
                SpleefMap map = maps.create(args[2]);
                sender.sendMessage(Component.text("Created and selected map " + map.id() + ".", NamedTextColor.GREEN));
            }
            case "select" -> {
                if (args.length < 3) throw new IllegalArgumentException("Usage: /spleef map select <name>");
                maps.select(args[2]);
                // The reply reads selectedId() back after selecting, so it shows the id as
                // MapManager reports it, not as typed.
                sender.sendMessage(Component.text("Selected map " + maps.selectedId() + ".", NamedTextColor.GREEN));
            }
            case "list" -> sender.sendMessage(Component.text("Maps: " + String.join(", ", maps.ids()), NamedTextColor.AQUA));
            case "info" -> {
                // info ignores any further arguments and reports on the currently selected map
                // only.
                SpleefMap map = requireSelectedMap();
                sender.sendMessage(Component.text("Map=" + map.id() + ", configured=" + map.isConfigured()
                        + ", snowY=" + map.snowY() + ", snapshot=" + snapshots.exists(map), NamedTextColor.AQUA));
            }
            default -> throw new IllegalArgumentException("Usage: /spleef map <create|select|list|info>");
        }
    }

    private void gameCommand(CommandSender sender, String[] args) throws IOException {
        if (args.length < 2) throw new IllegalArgumentException("Usage: /spleef game <create|lobby|addmap|removemap|start|stop|status|list>");
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "create" -> {
                if (args.length < 3) throw new IllegalArgumentException("Usage: /spleef game create <name>");
                GameDefinition def = registry.create(args[2]);
                // The new definition must reach both the registry and GameManager; the registry
                // alone would list a game that GameManager was never given.
                games.addDefinition(def);
                sender.sendMessage(Component.text("Created game " + def.id() + ".", NamedTextColor.GREEN));
            }
            case "lobby" -> {
                requirePlayer(sender);
                if (args.length < 3) throw new IllegalArgumentException("Usage: /spleef game lobby <game>");
                GameDefinition def = requireGame(args[2]);
                // The player's full location is stored, facing included. The definition changes in
                // memory before registry.save(), so a failed save leaves that change unsaved.
                def.setLobby(((Player) sender).getLocation());
                registry.save();
                sender.sendMessage(Component.text("Lobby set for game " + def.id() + ".", NamedTextColor.GREEN));
            }
            case "addmap" -> {
                if (args.length < 4) throw new IllegalArgumentException("Usage: /spleef game addmap <game> <map>");
                GameDefinition def = requireGame(args[2]);
                SpleefMap map = maps.get(args[3]);
                if (map == null) throw new IllegalArgumentException("Unknown map: " + args[3]);
                // Duplicates are checked against map.id() from MapManager rather than the raw
                // argument, so the pool holds each id at most once.
                if (!def.mapPool().contains(map.id())) def.mapPool().add(map.id());
                registry.save();
                sender.sendMessage(Component.text("Added " + map.id() + " to game " + def.id() + ".", NamedTextColor.GREEN));
            }
            case "removemap" -> {
                if (args.length < 4) throw new IllegalArgumentException("Usage: /spleef game removemap <game> <map>");
                GameDefinition def = requireGame(args[2]);
                // The argument is lowercased and removed without checking that the map exists. The
                // result of remove is ignored, so the reply is the same whether or not anything
                // was removed.
                def.mapPool().remove(args[3].toLowerCase(Locale.ROOT));
                registry.save();
                sender.sendMessage(Component.text("Removed map from game pool.", NamedTextColor.YELLOW));
            }
            case "start" -> {
                if (args.length < 3) throw new IllegalArgumentException("Usage: /spleef game start <game> [map]");
                GameSession session = requireSession(args[2]);
                // With a fourth argument, the round starts on that map, which is only checked to
                // exist, not to be in the game's pool; otherwise GameSession picks the map.
                if (args.length >= 4) {
                    SpleefMap map = maps.get(args[3]);
                    if (map == null) throw new IllegalArgumentException("Unknown map: " + args[3]);
                    session.startRound(map);
                } else {
                    session.startRandomRound();
                }
            }
            case "stop" -> {
                if (args.length < 3) throw new IllegalArgumentException("Usage: /spleef game stop <game>");
                requireSession(args[2]).stop(true);
            }
            case "status" -> {
                if (args.length < 3) throw new IllegalArgumentException("Usage: /spleef game status <game>");
                GameSession session = requireSession(args[2]);
                // currentMap() may be null between rounds, shown as "none".
                sender.sendMessage(Component.text("Game=" + session.id() + ", state=" + session.state()
                        + ", map=" + (session.currentMap() == null ? "none" : session.currentMap().id())
                        + ", members=" + session.members().size()
                        + ", remaining=" + session.remainingCount(), NamedTextColor.AQUA));
            }
            case "list" -> sender.sendMessage(Component.text("Games: " + String.join(", ", registry.ids()), NamedTextColor.AQUA));
            default -> throw new IllegalArgumentException("Unknown game action.");
        }
    }

    private void kit(CommandSender sender, String[] args) {
        requirePlayer(sender);
        Player player = (Player) sender;
        // With no kit name this does the same as /spleef kits.
        if (args.length < 2) {
            kits.prompt(player);
            return;
        }
        if (!kits.select(player, args[1])) {
            // select returns false for an unknown kit, and the error lists the valid ids.
            throw new IllegalArgumentException("Unknown kit. Available: " + String.join(", ", kits.kitIds()));
        }
        player.sendMessage(Component.text("Selected kit: " + kits.selectedName(player), NamedTextColor.GREEN));
    }

    private void setCorner(CommandSender sender, String which, String[] args) throws IOException {
        SpleefMap map = requireSelectedMap();
        Location loc;
        // Three numbers after pos1/pos2 give explicit coordinates; with fewer, even one or two,
        // the player's own position is used. For example, "/spleef pos1 10.5 64 -3.2" stores those
        // exact doubles, while the player form snaps to the block's integer corner.
        if (args.length >= 4) {
            // A player's own world is used even if it differs from the map's; from the console,
            // the map's world must already be known.
            World world = sender instanceof Player p ? p.getWorld() : map.world();
            if (world == null) throw new IllegalStateException("Run from a player or configure the map world first.");
            loc = new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        } else {
            requirePlayer(sender);
            loc = ((Player) sender).getLocation().getBlock().getLocation();
        }
        if (which.equals("pos1")) map.setCorner1(loc);
        else map.setCorner2(loc);
        // Moving a corner clears the snow level so it cannot point outside the new region. The
        // next /spleef save then detects it again unless /spleef snowlevel sets it first.
        map.setSnowY(null);
        map.save();
        sender.sendMessage(Component.text(which + " set for map " + map.id() + ".", NamedTextColor.GREEN));
    }

    private void setMapSpawn(CommandSender sender) throws IOException {
        requirePlayer(sender);
        SpleefMap map = requireSelectedMap();
        // The player's full location, facing included, becomes the spectator and fallback spawn.
        map.setSpectatorSpawn(((Player) sender).getLocation());
        map.save();
        sender.sendMessage(Component.text("Map spectator/fallback spawn set.", NamedTextColor.GREEN));
    }

    private void setSnowLevel(CommandSender sender, String[] args) throws IOException {
        SpleefMap map = requireSelectedMap();
        int y;
        // An explicit Y is taken as typed with no range check; otherwise the player's block Y is
        // used.
        if (args.length >= 2) {
            y = Integer.parseInt(args[1]);
        } else {
            requirePlayer(sender);
            y = ((Player) sender).getLocation().getBlockY();
        }
        map.setSnowY(y);
        map.save();
        sender.sendMessage(Component.text("Snow Y set to " + y + " for " + map.id() + ".", NamedTextColor.GREEN));
    }

    private void saveSelectedMap(CommandSender sender) throws IOException {
        SpleefMap map = requireSelectedMap();
        if (!map.hasRegionAndSpawn()) throw new IllegalStateException("Set pos1, pos2 and spawn first.");
        // The snow level is detected only when unset. It is saved to the map before the snapshot
        // is taken, so the map's stored Y and the snapshot agree; if detection fails, no snapshot
        // is written.
        if (map.snowY() == null) {
            Integer detected = map.detectSnowLevel();
            if (detected == null) throw new IllegalStateException("Could not detect a SNOW_BLOCK floor.");
            map.setSnowY(detected);
            map.save();
        }
        snapshots.save(map);
        sender.sendMessage(Component.text("Saved snapshot for map " + map.id() + ".", NamedTextColor.GREEN));
    }

    private void light(CommandSender sender, String[] args) {
        SpleefMap map = requireSelectedMap();
        if (args.length < 2) throw new IllegalArgumentException("Usage: /spleef light <add|remove> [x y z] [level]");
        // add and remove match case-insensitively; anything else is rejected before a block is
        // looked up.
        boolean add = args[1].equalsIgnoreCase("add");
        boolean remove = args[1].equalsIgnoreCase("remove");
        if (!add && !remove) throw new IllegalArgumentException("Use add or remove.");
        // The config key falls back to 15 when absent, and an explicit level argument overrides it
        // for add only.
        int level = plugin.getConfig().getInt("default-light-level", 15);
        Block target;
        // Coordinates sit at args[2..4], with an optional level at args[5]. In the player form the
        // level is args[2], so "/spleef light add 7" aims at the looked-at spot with level 7.
        // "/spleef light add 1 2" also takes the player form, with level 1.
        if (args.length >= 5) {
            target = map.world().getBlockAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
            if (add && args.length >= 6) level = Integer.parseInt(args[5]);
        } else {
            requirePlayer(sender);
            Player p = (Player) sender;
            // The block in front of the face that the eyes hit is used, where a light stands or
            // goes. rayTraceBlocks returns null when no block is hit within 30 blocks. In that
            // case the block 3 blocks ahead of the eyes is used.
            RayTraceResult hit = p.rayTraceBlocks(30);
            target = hit == null || hit.getHitBlock() == null ? null : hit.getHitBlock().getRelative(hit.getHitBlockFace());
            if (target == null) target = p.getEyeLocation().add(p.getEyeLocation().getDirection().multiply(3)).getBlock();
            if (add && args.length >= 3) level = Integer.parseInt(args[2]);
        }
        // Both add and remove must target a block inside the selected map's region.
        if (!map.contains(target.getLocation())) throw new IllegalArgumentException("Light must be inside selected map.");
        if (remove) {
            // Only a LIGHT block is cleared; any other block is left as it is without a message.
            // Passing false skips physics updates for the change.
            if (target.getType() == Material.LIGHT) target.setType(Material.AIR, false);
            return;
        }
        // An existing light is accepted as well as air, so running add on it again just sets its
        // level.
        if (!target.getType().isAir() && target.getType() != Material.LIGHT) throw new IllegalArgumentException("Target must be air/light.");
        target.setType(Material.LIGHT, false);
        if (target.getBlockData() instanceof Levelled data) {
            // The level is clamped to the block data's own range; for example, 20 becomes
            // getMaximumLevel() and -3 becomes getMinimumLevel().
            data.setLevel(Math.max(data.getMinimumLevel(), Math.min(data.getMaximumLevel(), level)));
            // Changes to the BlockData object take effect only once written back with
            // setBlockData.
            target.setBlockData(data, false);
        }
        // The light is placed in the world at once, but it becomes part of the map's snapshot only
        // after another save.
        sender.sendMessage(Component.text("Light added. Run /spleef save to include it in this map snapshot.", NamedTextColor.GREEN));
    }

    private SpleefMap requireSelectedMap() {
        SpleefMap map = maps.selected();
        // Every map-editing subcommand goes through here, so none of them can run without a
        // selection.
        if (map == null) throw new IllegalStateException("No map selected. Use /spleef map select <name>.");
        return map;
    }

    private GameDefinition requireGame(String id) {
        GameDefinition def = registry.get(id);
        if (def == null) throw new IllegalArgumentException("Unknown game: " + id);
        return def;
    }

    /**
     * Looks the id up in GameManager's sessions rather than the registry, so start, stop and
     * status only need a session to exist.
     */
    private GameSession requireSession(String id) {
        GameSession session = games.session(id);
        if (session == null) throw new IllegalArgumentException("Unknown game: " + id);
        return session;
    }

    private void requireAdmin(CommandSender sender) {
        // Thrown as an exception so onCommand's catch turns it into the same red message as other
        // errors.
        if (!sender.hasPermission("msspleef.admin")) throw new IllegalStateException("You do not have permission.");
    }

    private void requirePlayer(CommandSender sender) {
        if (!(sender instanceof Player)) throw new IllegalArgumentException("This command must be run by a player.");
    }

    private void help(CommandSender sender) {
        // The player commands are shown to every sender; the admin lines below need the same
        // permission that requireAdmin checks.
        sender.sendMessage(Component.text("/spleef join <game> | leave | kit <name> | kits | vote <map> | games | maps", NamedTextColor.AQUA));
        if (sender.hasPermission("msspleef.admin")) {
            sender.sendMessage(Component.text("Admin: /spleef map <create|select|list|info>, pos1, pos2, spawn, snowlevel, save, light", NamedTextColor.GRAY));
            sender.sendMessage(Component.text("Admin: /spleef game <create|lobby|addmap|removemap|start|stop|status|list>", NamedTextColor.GRAY));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> values = new ArrayList<>(List.of("join", "leave", "vote", "kit", "kits", "games", "maps"));
            // Admin subcommands are suggested only to senders who hold the permission, matching
            // help.
            if (sender.hasPermission("msspleef.admin")) values.addAll(List.of("map", "game", "pos1", "pos2", "spawn", "snowlevel", "save", "light"));
            return filter(values, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("join")) return filter(registry.ids(), args[1]);
        // Vote suggestions come from the map pool of the game the player is in; outside a game,
        // nothing is suggested.
        if (args.length == 2 && args[0].equalsIgnoreCase("vote") && sender instanceof Player p && games.sessionFor(p) != null) {
            GameDefinition def = registry.get(games.sessionFor(p).id());
            return filter(def.mapPool(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("kit")) return filter(kits.kitIds(), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("map")) return filter(List.of("create", "select", "list", "info"), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("select")) return filter(maps.ids(), args[2]);
        if (args.length == 2 && args[0].equalsIgnoreCase("game")) return filter(List.of("create", "lobby", "addmap", "removemap", "start", "stop", "status", "list"), args[1]);
        // create is left out because it takes a new name rather than an existing game id.
        if (args.length == 3 && args[0].equalsIgnoreCase("game") && List.of("lobby", "addmap", "removemap", "start", "stop", "status").contains(args[1].toLowerCase(Locale.ROOT))) {
            return filter(registry.ids(), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("game") && List.of("addmap", "removemap", "start").contains(args[1].toLowerCase(Locale.ROOT))) {
            // All known map ids are offered here, not only those in the game's pool.
            return filter(maps.ids(), args[3]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("light")) return filter(List.of("add", "remove"), args[1]);
        // An empty list, unlike null, stops Bukkit from falling back to suggesting online player
        // names.
        return List.of();
    }

    private List<String> filter(List<String> values, String prefix) {
        // Both sides are lowercased, so matching ignores case; an empty prefix keeps every value.
        // The returned list cannot be modified.
        String p = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }
}
