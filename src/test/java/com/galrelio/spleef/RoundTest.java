/*
 * Plays whole rounds through Host: an arena is set up (a 21 x 21 snow floor at y 64, game spleef,
 * alice and bob), then console, player and tick lines are fed in and the printed output is
 * searched for messages, teleports, block states and velocities. Each test has its own temporary
 * folder, so no data passes from one test to the next.
 */
package com.galrelio.spleef;

import static com.galrelio.spleef.Host.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10 to 16: round start, snow floor, round end, arena rules, fishing rod, stop and status, reconnect. */
class RoundTest {
    /**
     * JUnit gives each test a new empty folder, which Host uses as the server folder.
     */
    @TempDir
    File dir;

    @Test
    void roundStartsAfterItsChecksWithSpawnsKitsAndCountdown() throws Exception {
        Host host = new Host(dir).arena();
        // bob leaves so that only alice is online in the game, which gives the two-player error.
        // The small map runs from 0 64 0 to 2 66 2, and the expected text says it yields 1 valid
        // spawn for the 2 players.
        assertHas(host.run("spleef game create two", "spleef game start two", "spleef game start spleef nope",
                        "bob /spleef leave", "spleef game start spleef", "bob /spleef join spleef",
                        "spleef map create bare", "spleef game start spleef bare", "spleef game addmap spleef bare",
                        "spleef game start spleef bare", "spleef map create small", "move admin 0 64 0", "admin /spleef pos1",
                        "spleef pos2 2 66 2", "admin /spleef spawn", "admin /spleef save", "spleef game addmap spleef small",
                        "spleef game start spleef small"),
                "No available maps in the pool for game two.", "Unknown map: nope", "Game spleef needs at least 2 online players.",
                "Map bare is not in this game's pool.", "Map bare is not fully configured.",
                "Map small has only 1 valid snow spawns for 2 players.");
        // Deleting the snapshot file makes the start fail; the later "spleef save" on the selected
        // arena writes the file again.
        new File(dir, "plugins/MSSpleef/snapshots/arena.txt").delete();
        assertHas(host.run("spleef game start spleef arena"), "Map arena has no saved snapshot.");
        host.run("spleef map select arena", "spleef save", "spleef game addmap two arena", "join carol", "join dave", "tick",
                "carol /spleef join two", "dave /spleef join two");
        // Game two asks for arena while spleef holds it, so it is refused. tick 61 covers the
        // countdown from 3 down to GO!.
        String out = host.run("spleef game start spleef arena", "spleef game start two arena", "tick 61");
        assertHas(out, "alice teleport: ", " 65.01 ", "bob teleport: ", "Map arena starting with 2 players.",
                "Map arena is already in use by another game.", "alice title: 3\nbob title: 3\n", "alice title: 2",
                "alice title: 1", "alice title: GO!");
    }

    @Test
    void snowWearsDownUnderFeetFlashesAndBreaksLateAndShovelsBreakAtOnce() throws Exception {
        // Setting both the config's min and max to 2 removes the spread between them, so the test
        // can predict when the block under alice changes.
        Host host = new Host(dir, "  min: 1\n  max: 5", "  min: 2\n  max: 2").round();
        String out = host.run("move alice 0.5 65 10.5", "move bob 20.5 65 20.5", "tick 2", "tick 20");
        assertFalse(out.contains("10.00 minecraft:redstone_block"), out);
        // alice sees redstone_block through a block change while the world still holds snow_block,
        // so the flash is sent to the player only.
        assertHas(host.run("tick 4", "block 0 64 10"), "alice block change: 0.00 64.00 10.00 minecraft:redstone_block",
                "block 0 64 10: minecraft:snow_block");
        assertHas(host.run("tick 10", "block 0 64 10", "move alice 0.5 65 12.5", "tick 2", "tick 12", "block 0 64 12"),
                "block 0 64 10: minecraft:air", "block 0 64 12: minecraft:air");
        // bob's classic kit has only a shovel in slot 0, so from slot 5 the click leaves snow, and
        // from slot 0 it breaks the block. alice's break event is cancelled, yet the block still
        // turns to air.
        assertHas(host.run("slot bob 5", "click bob 10 64 0", "block 10 64 0", "slot bob 0", "click bob 10 64 0", "block 10 64 0",
                        "break alice 11 64 0", "block 11 64 0"),
                "block 10 64 0: minecraft:snow_block", "block 10 64 0: minecraft:air", "BlockBreakEvent cancelled\nblock 11 64 0: minecraft:air");
    }

    @Test
    void decayStartsAfterItsDelay() throws Exception {
        // The replacements give a 1-second delay, instant breaking, 999 blocks per interval of
        // 999, and 100 percent destruction. Block 20 64 10 is still snow 10 ticks in and air after
        // 20 ticks, which is one second.
        Host host = new Host(dir, "start-delay-seconds: 8", "start-delay-seconds: 1", "instant-break: false", "instant-break: true",
                "blocks-per-interval: 1", "blocks-per-interval: 999", "interval: 8", "interval: 999", "destruction-percent: 85", "destruction-percent: 100").round();
        assertHas(host.run("move alice 0.5 65 0.5", "move bob 0.5 65 1.5", "tick 10", "block 20 64 10", "tick 10", "block 20 64 10"),
                "block 20 64 10: minecraft:snow_block", "block 20 64 10: minecraft:air");
    }

    @Test
    void fallingLeavingOrLosingEndsTheRoundThenTheMapIsRestoredAndVotedOn() throws Exception {
        Host host = new Host(dir).arena();
        // carol is the third player, so her leaving still leaves two and the round goes on until
        // alice falls.
        host.run("join carol", "tick", "carol /spleef join spleef", "spleef game start spleef", "tick 61");
        // After bob wins, the floor is wiped; 60 ticks later block 3 64 3 is snow again, so the
        // map was restored before the vote opened. A vote for a map outside the pool is refused.
        String out = host.run("carol /spleef leave", "move alice 5.5 50 5.5", "tick 2", "fill 0 64 0 20 64 20 air", "tick 60",
                "block 3 64 3", "bob /spleef vote arena", "alice /spleef vote nope");
        assertHas(out, "bob: [spleef] carol was eliminated. 2 remain.", "alice: [spleef] Eliminated: fell below the arena.",
                "alice teleport: 50.00 100.00 50.00", "bob: [spleef] bob wins!", "block 3 64 3: minecraft:snow_block",
                "bob: Vote: [arena] {/spleef vote arena}", "Voting closes in 10 seconds.", "bob: [spleef] Vote recorded for arena.",
                "alice: You cannot vote for that map right now.");
        // tick 200 is the 10-second vote at 20 ticks a second; the next 60 ticks start the winning
        // map.
        assertHas(host.run("tick 200", "tick 60"), "Vote winner: arena (1 vote).", "bob: [spleef] Map arena starting with 2 players.");
        assertHas(host.run("bob /spleef leave", "tick 64"), "alice: [spleef] bob was eliminated. 1 remain.", "alice: [spleef] alice wins!");
    }

    @Test
    void arenaPushesBackBlocksPearlsDamageBuildingAndMobs() throws Exception {
        Host host = new Host(dir).round();
        // Positions outside the region are pushed just inside it: y 75 to 68.95, x 25.5 to 20.95
        // and z -3 to 0.05. A pearl landing at 30 65 5 is cancelled while one at 10 65 10 goes
        // through. alice takes no damage while admin, who is in no game, takes 5. A mob at 5 66 5
        // is blocked but one at 50 66 50 is allowed.
        String out = host.run("move alice 5.5 75 5.5", "tick 2", "move alice 25.5 65 5.5", "tick 2", "move alice 5.5 65 -3",
                "tick 2", "pearl alice 30 65 5", "pearl alice 10 65 10", "damage alice 5", "damage admin 5",
                "place alice 5 66 5 stone", "slot alice 5", "break alice 1 64 0", "block 1 64 0", "mob 5 66 5", "mob 50 66 50");
        assertHas(out, "alice teleport: 5.50 68.95 5.50", "alice teleport: 20.95 65.00 5.50", "alice teleport: 5.50 65.00 0.05",
                "PlayerTeleportEvent cancelled\nPlayerTeleportEvent went through\nalice teleport: 10.00 65.00 10.00",
                "alice damage: 0.0", "admin damage: 5.0", "BlockPlaceEvent cancelled",
                "BlockBreakEvent cancelled\nblock 1 64 0: minecraft:snow_block", "CreatureSpawnEvent cancelled\nCreatureSpawnEvent went through");
    }

    @Test
    void fishingRodPullsAHookedPlayerHarderTowardTheAngler() throws Exception {
        Host host = new Host(dir).round();
        // bob is 5 blocks east of alice; one tick after she hooks him, his velocity points back
        // west at -0.52 with 0.29 upward.
        assertHas(host.run("move alice 5.5 65 5.5", "move bob 10.5 65 5.5", "fish alice bob", "tick", "player bob"),
                "bob at 10.50 65.00 5.50 velocity -0.52 0.29 0.00");
        // The same reading is expected after admin, who is in no game, hooks bob.
        assertHas(host.run("fish admin bob", "tick", "player bob"), "velocity -0.52 0.29 0.00");
    }

    @Test
    void stopRestoresTheMapAndStatusTellsTheState() throws Exception {
        Host host = new Host(dir).round();
        // Stop sends bob to the lobby, fills the wiped floor back from the snapshot and leaves the
        // game WAITING with its 2 members kept and 0 remaining.
        assertHas(host.run("spleef game status spleef", "fill 0 64 0 20 64 20 air", "spleef game stop spleef", "block 9 64 9",
                        "spleef game status spleef", "spleef game status nope"),
                "Game=spleef, state=ACTIVE, map=arena, members=2, remaining=2", "bob teleport: 50.00 100.00 50.00",
                "block 9 64 9: minecraft:snow_block", "Game=spleef, state=WAITING, map=none, members=2, remaining=0",
                "Unknown game: nope");
        // Stopping after the win but within the 60 ticks that follow it still leaves the game
        // WAITING with no map.
        assertHas(host.run("spleef game start spleef", "tick 61", "move alice 5.5 50 5.5", "tick 2", "spleef game stop spleef",
                "tick 60", "spleef game status spleef"), "bob: [spleef] bob wins!", "state=WAITING, map=none");
    }

    @Test
    void playerWhoLeftMidRoundComesBackEliminatedToTheLobby() throws Exception {
        Host host = new Host(dir).arena();
        host.run("join carol", "tick", "carol /spleef join spleef", "spleef game start spleef", "tick 61");
        // carol counts as eliminated when she quits. On return she is sent to the lobby and shown
        // the kits; she is still one of 3 members, but only 2 remain in the round.
        assertHas(host.run("quit carol", "tick", "join carol", "tick 2", "spleef game status spleef"),
                "bob: [spleef] carol left and is eliminated.", "carol teleport: 50.00 100.00 50.00", "carol: Kits:",
                "state=ACTIVE, map=arena, members=3, remaining=2");
    }
}
