/* Stand-in for the platform: the form metadata, read from the plain-text files forms/*.forms on the classpath. */
package kd.bos.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * One file per application. Lines: {@code form <number> <appId> <caption>}, {@code <field> <type> <caption>},
 * {@code <entry>.<field> <type> <caption>}, {@code <key> control <caption>}, {@code op <operation> <plug-in class>}.
 */
public final class Meta {

    public static final Set<String> BASE_TYPES = Set.of("text", "decimal", "integer", "long", "date", "datetime", "boolean");

    public static final class Field {
        public final String key;
        public final String type;
        public final String caption;
        /** The entry the field belongs to, null for a header field or a control. */
        public final String entry;

        Field(String key, String type, String caption, String entry) {
            this.key = key;
            this.type = type;
            this.caption = caption;
            this.entry = entry;
        }

        /** A reference: the type names another form. */
        public boolean isRef() {
            return !BASE_TYPES.contains(type) && !"control".equals(type);
        }
    }

    public static final class Form {
        public final String number;
        public final String appId;
        public final String caption;
        public final Map<String, Field> fields = new LinkedHashMap<>();
        public final Map<String, Map<String, Field>> entries = new LinkedHashMap<>();
        /** Fields, entry fields and controls in the order of the file: the form's controls. */
        public final List<Field> items = new ArrayList<>();
        public final Map<String, List<String>> ops = new LinkedHashMap<>();

        Form(String number, String appId, String caption) {
            this.number = number;
            this.appId = appId;
            this.caption = caption;
        }

        /** The fields of the header (entry == null) or of one entry. */
        public Map<String, Field> fieldsOf(String entry) {
            Map<String, Field> map = entry == null ? fields : entries.get(entry);
            if (map == null) {
                throw new IllegalArgumentException("form " + number + " has no entry " + entry);
            }
            return map;
        }
    }

    private static Map<String, Form> forms;

    private Meta() {
    }

    public static synchronized Collection<Form> all() {
        if (forms == null) {
            forms = load();
        }
        return Collections.unmodifiableCollection(forms.values());
    }

    public static Form form(String number) {
        all();
        Form form = forms.get(number);
        if (form == null) {
            throw new IllegalArgumentException("no form metadata for " + number);
        }
        return form;
    }

    public static boolean exists(String number) {
        all();
        return forms.containsKey(number);
    }

    /** The files of a classpath folder (a directory on each classpath root that has it), in name order. */
    static List<Path> classpathFiles(String folder, String suffix) {
        List<Path> files = new ArrayList<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                try (Stream<Path> list = Files.list(Paths.get(urls.nextElement().toURI()))) {
                    list.filter(p -> p.getFileName().toString().endsWith(suffix)).sorted().forEach(files::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static Map<String, Form> load() {
        Map<String, Form> map = new LinkedHashMap<>();
        for (Path file : classpathFiles("forms", ".forms")) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Form form = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+", 3);
                String caption = parts.length > 2 ? parts[2] : "";
                if ("form".equals(parts[0])) {
                    form = new Form(parts[1], parts[2].split("\\s+", 2)[0], caption.contains(" ") ? caption.split("\\s+", 2)[1] : "");
                    map.put(form.number, form);
                    continue;
                }
                if (form == null || parts.length < 2) {
                    throw new IllegalStateException(file + ": unexpected line: " + raw);
                }
                if ("op".equals(parts[0])) {
                    form.ops.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(parts[2].trim());
                    continue;
                }
                int dot = parts[0].indexOf('.');
                String entry = dot < 0 || "control".equals(parts[1]) ? null : parts[0].substring(0, dot);
                String key = entry == null ? parts[0] : parts[0].substring(dot + 1);
                Field field = new Field(key, parts[1], caption, entry);
                form.items.add(field);
                if (entry != null) {
                    form.entries.computeIfAbsent(entry, k -> new LinkedHashMap<>()).put(key, field);
                } else if (!"control".equals(field.type)) {
                    form.fields.put(key, field);
                }
            }
        }
        return map;
    }
}
