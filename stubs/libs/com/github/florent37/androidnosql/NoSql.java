// Stand-in for com.github.florent37:androidnosql, which no registry serves: a tree of string
// values under paths such as "/recents/12/", kept in memory in insertion order and written to
// the file that AndroidNoSql.initWithDefault names.
package com.github.florent37.androidnosql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class NoSql {

    private static final NoSql INSTANCE = new NoSql();

    /**
     * When true every change is written to the file at once; otherwise only save() writes.
     */
    public boolean autoSave;

    // Normalised path ("recents/12") to value.
    private final Map<String, String> values = new LinkedHashMap<>();
    private File file;

    public static NoSql getInstance() {
        return INSTANCE;
    }

    synchronized void load(File file) {
        this.file = file;
        values.clear();
        if (!file.exists())
            return;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String path = readString(in);
                values.put(path, readString(in));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void put(String path, String value) {
        values.put(normalize(path), value);
        changed();
    }

    public synchronized Value get(String path) {
        return new Value(values.get(normalize(path)));
    }

    public Node node(String path) {
        return new Node(normalize(path));
    }

    public synchronized void save() {
        if (file == null)
            return;
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(values.size());
            for (Map.Entry<String, String> entry : values.entrySet()) {
                writeString(out, entry.getKey());
                writeString(out, entry.getValue());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!tmp.renameTo(file))
            tmp.delete();
    }

    private void changed() {
        if (autoSave)
            save();
    }

    // Removes the value at path and everything below it.
    private synchronized void removeTree(String path) {
        Iterator<String> it = values.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (path.isEmpty() || key.equals(path) || key.startsWith(path + "/"))
                it.remove();
        }
        changed();
    }

    private synchronized boolean hasTree(String path) {
        for (String key : values.keySet()) {
            if (key.equals(path) || key.startsWith(path + "/"))
                return true;
        }
        return false;
    }

    private static String normalize(String path) {
        ArrayList<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty())
                parts.add(part);
        }
        return String.join("/", parts);
    }

    private static String child(String path, String key) {
        String k = normalize(key);
        return path.isEmpty() ? k : path + "/" + k;
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0)
            return null;
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static class Value {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        /**
         * Null when nothing is stored at the path.
         */
        public String string() {
            return value;
        }
    }

    public class Node {
        private final String path;

        Node(String path) {
            this.path = path;
        }

        /**
         * The names of the direct children that hold a value themselves or further down, in the
         * order they were first stored.
         */
        public Set<String> keys() {
            Set<String> keys = new LinkedHashSet<>();
            String prefix = path.isEmpty() ? "" : path + "/";
            synchronized (NoSql.this) {
                for (String key : values.keySet()) {
                    if (key.startsWith(prefix) && key.length() > prefix.length()) {
                        String rest = key.substring(prefix.length());
                        int slash = rest.indexOf('/');
                        keys.add(slash < 0 ? rest : rest.substring(0, slash));
                    }
                }
            }
            return keys;
        }

        public Value value(String key) {
            synchronized (NoSql.this) {
                return new Value(values.get(child(path, key)));
            }
        }

        public boolean has(String key) {
            return hasTree(child(path, key));
        }

        public void remove(String key) {
            removeTree(child(path, key));
        }

        /**
         * Removes everything under this node, the value stored at the node's own path included.
         */
        public void removeAll() {
            removeTree(path);
        }
    }
}
