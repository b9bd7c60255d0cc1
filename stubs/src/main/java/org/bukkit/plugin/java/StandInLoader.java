// Stand-in for Paper's plug-in loading: reads plugin.yml from a jar (or a folder of classes),
// loads its main class in a class loader of its own, and registers its commands and permissions.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class StandInLoader {
    private StandInLoader() {}

    public static JavaPlugin load(Server server, File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInLoader.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IOException(jar + " holds no plugin.yml");
        YamlConfiguration yml = new YamlConfiguration();
        try (InputStream in = descriptor.openStream()) {
            yml.load(in);
        }
        JavaPlugin plugin = Class.forName(yml.getString("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.name = yml.getString("name");
        plugin.dataFolder = new File(server.getPluginsFolder(), plugin.name);
        ConfigurationSection commands = yml.getConfigurationSection("commands");
        // Only each command's name is registered here; its aliases and other keys go unread,
        // whereas Paper also registers the aliases listed for a command.
        if (commands != null) for (String command : commands.getKeys(false)) server.registerCommand(command);
        ConfigurationSection permissions = yml.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String permission : permissions.getKeys(false)) {
                server.getPermissionDefaults().put(permission, permissions.getString(permission + ".default", "op"));
            }
        }
        server.getPlugins().add(plugin);
        return plugin;
    }
}
