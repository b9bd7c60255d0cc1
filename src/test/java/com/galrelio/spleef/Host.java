package com.galrelio.spleef;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/** The plug-in on the stand-in server in a folder of its own: console lines in, printed lines out. */
final class Host {
    /** A 21 x 21 snow floor at y 64 as map arena, saved; game spleef with its lobby at 50 100 50; alice and bob in it. */
    private static final String[] ARENA = {
        "fill 0 64 0 20 64 20 snow_block", "op admin", "join admin", "join alice", "join bob", "tick",
        "spleef game create spleef", "spleef map create arena", "move admin 0 64 0", "admin /spleef pos1",
        "spleef pos2 20 70 20", "move admin 50 100 50", "admin /spleef spawn", "admin /spleef game lobby spleef",
        "admin /spleef save", "spleef game addmap spleef arena", "alice /spleef join spleef", "bob /spleef join spleef"};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final File folder;
    private StandInServer server;

    /** Pairs of texts: each first one in the shipped config.yml is replaced by the second. */
    Host(File folder, String... replacements) throws Exception {
        this.folder = folder;
        if (replacements.length > 0) {
            String config = Files.readString(Path.of("target/classes/config.yml"));
            for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
            File file = new File(folder, "plugins/MSSpleef/config.yml");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), config);
        }
        start();
    }

    private void start() throws Exception {
        server = new StandInServer(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    void stop() { server.stop(); }

    void restart() throws Exception {
        stop();
        start();
    }

    String run(String... lines) {
        out.reset();
        for (String line : lines) server.line(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    Host arena() {
        run(ARENA);
        return this;
    }

    /** The arena, and a round on it past its countdown. */
    Host round() {
        arena().run("spleef game start spleef", "tick 61");
        return this;
    }

    static void assertHas(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), () -> "missing <" + part + "> in:\n" + output);
    }
}
