/* Stand-in for the Firebase Realtime Database client (see FirebaseDatabase). */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A read value: children keep the order the query gave them. */
public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public DataSnapshot child(String path) {
        Object v = node;
        String last = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
            last = part;
        }
        return new DataSnapshot(last, v);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> en : ((Map<?, ?>) node).entrySet()) children.add(new DataSnapshot((String) en.getKey(), en.getValue()));
        }
        return children;
    }

    /**
     * The value as the real client gives it: String, Long, Double, Boolean, a HashMap, or a List
     * (padded with nulls) when every key is an array index and at least half the slots are used.
     */
    public Object getValue() {
        return convert(node);
    }

    private static Object convert(Object v) {
        if (!(v instanceof Map)) return v;
        Map<?, ?> map = (Map<?, ?>) v;
        int max = -1;
        boolean indexed = true;
        for (Object k : map.keySet()) {
            String s = (String) k;
            if (!s.matches("0|[1-9][0-9]{0,8}")) {
                indexed = false;
                break;
            }
            max = Math.max(max, Integer.parseInt(s));
        }
        if (indexed && max >= 0 && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(convert(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> en : map.entrySet()) out.put((String) en.getKey(), convert(en.getValue()));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
