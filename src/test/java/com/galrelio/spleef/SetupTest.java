/*
 * Covers setup through Host: enabling and disabling, help and listings for each permission level,
 * tab completion, map and game files kept across restarts, snapshot saving, lights, joining games,
 * and kits. Tests that need a second Host give it a subfolder of the temporary folder, so the two
 * data folders stay apart.
 */
package com.galrelio.spleef;

import static com.galrelio.spleef.Host.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 9: start and stop, listings, tab completion, map, snapshot, light and game setup, joining, kits. */
class SetupTest {
    @TempDir
    File dir;

    @Test
    void enablesFromPluginYmlAndShutsGamesDownOnDisable() throws Exception {
        Host host = new Host(dir).round();
        assertTrue(new File(dir, "plugins/MSSpleef/config.yml").isFile());
        // While the plug-in runs, standing above the arena gets alice pushed back down to 68.95.
        // After stop, the same move brings no teleport, so disabling shut the round down.
        assertHas(host.run("move alice 5.5 80 5.5", "tick 2"), "alice teleport: 5.50 68.95 5.50");
        host.stop();
        assertFalse(host.run("move alice 5.5 80 5.5", "tick 2").contains("alice teleport"));
    }

    @Test
    void helpShowsAdminLinesOnlyToAdminsAndListsGamesAndMaps() throws Exception {
        String out = new Host(dir).arena().run("spleef", "alice /spleef", "alice /spleef games", "alice /spleef maps",
                "spleef map list", "spleef game list", "alice /spleef map list", "alice /spleef nonsense");
        assertHas(out, "console: Admin: /spleef map <create|select|list|info>", "alice: Games: spleef", "alice: Maps: arena",
                "console: Maps: arena", "console: Games: spleef", "alice: You do not have permission.");
        assertFalse(out.contains("alice: Admin"));
        // Splitting with limit -1 keeps a trailing empty piece, so two matches give three pieces
        // and the count of 2 holds even when a match ends the output.
        assertEquals(2, out.split("alice: /spleef join <game>", -1).length - 1);
    }

    @Test
    void tabCompletesSubcommandsGamesMapsKitsAndThePoolForVotes() throws Exception {
        String out = new Host(dir).arena().run("tab alice /spleef ", "tab admin /spleef p", "tab alice /spleef join s",
                "tab admin /spleef map select a", "tab admin /spleef game addmap spleef ", "tab alice /spleef kit ",
                "tab alice /spleef vote ", "tab admin /spleef vote ");
        // alice, who is no admin, gets only player subcommands. Her vote completion lists her
        // game's pool, and admin, who is in no game, gets an empty list.
        assertHas(out, "alice tab: [join, leave, vote, kit, kits, games, maps]", "admin tab: [pos1, pos2]",
                "alice tab: [spleef]", "admin tab: [arena]\nadmin tab: [arena]", "alice tab: [classic, fisher, pearler]",
                "alice tab: [arena]\nadmin tab: []");
    }

    @Test
    void mapSetupIsKeptInItsOwnFileAcrossRestarts() throws Exception {
        Host host = new Host(dir);
        // Arena1 and arena1 normalize to the same id, so the second create fails.
        String out = host.run("op admin", "join admin", "tick", "spleef map create Arena1", "spleef map create arena1",
                "spleef map select nope", "spleef map list", "move admin 2 64 3", "admin /spleef pos1", "spleef pos2 12 70 13",
                "move admin 5 66 5", "admin /spleef spawn", "spleef snowlevel 64", "spleef map info");
        assertHas(out, "Created and selected map arena1.", "Map already exists: arena1", "Unknown map: nope",
                "console: Maps: arena1", "Map=arena1, configured=true, snowY=64, snapshot=false");
        assertTrue(new File(dir, "plugins/MSSpleef/maps/arena1.yml").isFile());
        host.restart();
        // The selected map is not kept across a restart. A map made after the restart has no world
        // yet, so the console can't set pos1 on it by coordinates.
        assertHas(host.run("spleef map info", "spleef map select arena1", "spleef map info", "spleef map create new",
                        "spleef pos1 1 2 3", "spleef spawn"),
                "No map selected.", "Map=arena1, configured=true, snowY=64", "Run from a player or configure the map world first.",
                "This command must be run by a player.");
        File file = new File(dir, "plugins/MSSpleef/maps/arena1.yml");
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("world: world", "world: nether"));
        host.restart();
        host.run("spleef map select arena1", "spleef snowlevel 62");
        // The hand-edited world is expected 3 times after snowlevel rewrites the file, so a
        // rewrite keeps the world that was read rather than the default one.
        assertEquals(3, Files.readString(file.toPath()).split("world: nether", -1).length - 1);
    }

    @Test
    void saveFindsTheSnowFloorAndARoundStartRestoresTheSnapshot() throws Exception {
        Host host = new Host(dir);
        // The first save fails with no region set. The second fails because this fresh host has no
        // snow in 0 64 0 to 4 66 4.
        assertHas(host.run("op admin", "join admin", "tick", "spleef map create a", "spleef save", "move admin 0 64 0",
                        "admin /spleef pos1", "spleef pos2 4 66 4", "admin /spleef spawn", "spleef save"),
                "Set pos1, pos2 and spawn first.", "Could not detect a SNOW_BLOCK floor.");
        // A second host in subfolder b starts from an empty data folder.
        host = new Host(new File(dir, "b")).arena();
        assertHas(host.run("spleef map info"), "Map=arena, configured=true, snowY=64, snapshot=true");
        // Starting the game puts back the whole wiped floor, corner to corner.
        assertHas(host.run("fill 0 64 0 20 64 20 air", "spleef game start spleef", "block 0 64 0", "block 20 64 20"),
                "block 0 64 0: minecraft:snow_block", "block 20 64 20: minecraft:snow_block");
    }

    @Test
    void lightsAreAddedWithALevelRemovedAndKeptInTheSnapshot() throws Exception {
        Host host = new Host(dir).arena();
        // Adding a light at 5 64 5 fails because that block is snow, and adding at 30 66 5 fails
        // because it is outside the region. Pitch -90 makes getDirection (0, 1, 0), so admin aims
        // straight up and the light goes at 5 69 5 with level 9. Pitch 90 aims down, and a light
        // with no level given gets 15. A light may be placed over a light. The game start brings
        // back the level-7 light that the save recorded.
        String out = host.run("spleef light add 5 66 5 7", "block 5 66 5", "spleef save", "spleef light remove 5 66 5",
                "block 5 66 5", "spleef light add 5 64 5", "spleef light add 30 66 5", "move admin 5.5 65 5.5 0 -90",
                "admin /spleef light add 9", "block 5 69 5", "move admin 5.5 65 5.5 0 90", "admin /spleef light add", "block 5 65 5",
                "spleef light add 5 65 5 4", "admin /spleef light remove", "block 5 65 5", "spleef game start spleef", "block 5 66 5");
        assertHas(out, "block 5 66 5: minecraft:light[level=7]\nconsole: Saved", "block 5 66 5: minecraft:air",
                "Target must be air/light.", "Light must be inside selected map.", "block 5 69 5: minecraft:light[level=9]",
                "block 5 65 5: minecraft:light[level=15]", "block 5 65 5: minecraft:air",
                "block 5 66 5: minecraft:light[level=7]");
    }

    @Test
    void gameSetupIsKeptInGamesYmlAcrossRestarts() throws Exception {
        Host host = new Host(dir);
        // Arena and arena normalize to one id, and so do M2 and m2. The console can't set a lobby
        // because the lobby is the sender's position.
        String out = host.run("op admin", "join admin", "tick", "spleef game create Arena", "spleef game create arena",
                "spleef map create m1", "spleef map create m2", "move admin 7 80 7", "admin /spleef game lobby arena",
                "spleef game lobby arena", "spleef game addmap arena m1", "spleef game addmap arena M2",
                "spleef game addmap arena nope", "spleef game removemap arena m1");
        assertHas(out, "Created game arena.", "Game already exists: arena", "Lobby set for game arena.",
                "This command must be run by a player.", "Added m2 to game arena.", "Unknown map: nope", "Removed map from game pool.");
        host.restart();
        // After the restart the lobby at 7 80 7 and a pool of only m2 are read back from
        // games.yml.
        assertHas(host.run("spleef games", "join alice", "tick", "alice /spleef join arena", "tab alice /spleef vote "),
                "console: Games: arena", "alice teleport: 7.00 80.00 7.00", "alice tab: [m2]");
        File games = new File(dir, "plugins/MSSpleef/games.yml");
        Files.writeString(games.toPath(), Files.readString(games.toPath()).replace("world: world", "world: nether"));
        host.restart();
        host.run("spleef game create other");
        // Creating another game rewrites games.yml but keeps the world that was edited into it.
        assertHas(Files.readString(games.toPath()), "world: nether");
    }

    @Test
    void playersJoinAndLeaveGamesAndJoinTheDefaultGameOnConnect() throws Exception {
        Host host = new Host(dir).arena();
        // carol's join teleports her to the lobby at 50 100 50. dave connects after game default
        // exists, so with auto-join on he joins it.
        String out = host.run("join carol", "tick", "carol /spleef join nope", "carol /spleef join spleef", "carol /spleef leave",
                "spleef join spleef", "spleef game status spleef", "spleef game create default", "join dave", "tick");
        assertHas(out, "carol: Kits: [Classic]", "carol: Unknown game: nope", "carol teleport: 50.00 100.00 50.00",
                "carol: [spleef] Joined game spleef.", "carol: Left the spleef game.", "console: This command must be run by a player.",
                "members=2", "dave: Kits: [Classic]", "dave: [default] Joined game default.");
        // This host starts in subfolder off with auto-join switched off, so dave only gets the kit
        // prompt.
        host = new Host(new File(dir, "off"), "auto-join-default-game: true", "auto-join-default-game: false");
        out = host.run("spleef game create default", "join dave", "tick");
        assertHas(out, "dave: Kits: [Classic]");
        assertFalse(out.contains("Joined game"));
    }

    @Test
    void kitsArePromptedChosenAndHandedOutAtRoundStart() throws Exception {
        Host host = new Host(dir).arena();
        // "Fisher" picks the fisher kit whatever its case. bob chose nothing and gets the first
        // kit, classic, whose only item is a diamond shovel; the "\n" in the expected text makes
        // sure no second item follows.
        String out = host.run("alice /spleef kits", "alice /spleef kit Fisher", "alice /spleef kit nope", "spleef kit classic",
                "spleef game start spleef", "player alice", "player bob");
        assertHas(out, "alice: Kits: [Classic] {/spleef kit classic} [Fisher] {/spleef kit fisher} [Pearler] {/spleef kit pearler}",
                "alice: Selected kit: Fisher", "alice: Unknown kit. Available: classic, fisher, pearler",
                "console: This command must be run by a player.", "held 0 items 0=IRON_SHOVEL x1 1=FISHING_ROD x1",
                "held 0 items 0=DIAMOND_SHOVEL x1\n");
    }
}
