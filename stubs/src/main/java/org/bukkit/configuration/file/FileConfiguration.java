// Stand-in for the Spigot server API (see README): only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The top-level keys of a YAML file; a missing file reads as empty. */
public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(File file) {
        Map<String, Object> read = null;
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                read = new Yaml().load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        values = read == null ? Map.of() : read;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (values.get(path) instanceof List<?> items) {
            for (Object item : items) {
                // Every item is kept, a null as "null". Bukkit keeps only strings and primitive
                // values.
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }
}
