/*
 * Stores an option as a flat map from string keys to values. Helpers write typed values and read
 * them back with defaults. setExtendedOption flattens nested options into the same map under
 * "base.key" names, and serialize copies the map out in that flat form. Static helpers decode
 * ContentValues input: integers, booleans stored as either a type or text, JSON-array strings and
 * long bit masks.
 */
package com.norletor.settingsprovider;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsExtendedOption {
    private final String id;
    /**
     * Values are read back through type checks or toString, so entries may be Strings, Numbers or
     * other objects.
     */
    private Map<String, Object> fields = new HashMap<>();

    protected SettingsExtendedOption() {
        // Options built this way all share the placeholder id and get no "id" entry in the map.
        this.id = "non-unique";
    }

    public SettingsExtendedOption(String id, Map<String, Object> fields) {
        this.id = id;
        // The caller's map is stored, not copied, so the "id" entry is added to it and later
        // writes also show up in it.
        this.fields = fields;
        this.fields.put("id", id);
    }

    public SettingsExtendedOption(String id) {
        this(id, new HashMap<>());
    }

    public String getID() {
        return this.id;
    }

    protected int getInteger(String optionTag, int defaultValue) {
        Object v = this.fields.get(optionTag);
        if (v == null) {
            return defaultValue;
        } else if (v instanceof Number) {
            return ((Number) v).intValue();
        } else if (v instanceof String) {
            try {
                return Integer.parseInt((String) v);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    protected void setInteger(String option, Integer value) {
        this.fields.put(option, value);
    }

    protected void setLong(String option, Long value) {
        this.fields.put(option, value);
    }

    protected void setBoolean(String option, boolean b) {
        // Booleans are stored as the strings "true" or "false", not as Boolean objects.
        this.fields.put(option, Boolean.toString(b));
    }

    protected void setString(String option, String value) {
        this.fields.put(option, value);
    }

    protected void setStringArray(String key, String[] systemPropertyList) {
        // A null or empty array removes the key, so a later read finds nothing instead of "[]".
        if (systemPropertyList != null && systemPropertyList.length != 0) {
            JSONArray array = new JSONArray(Arrays.asList(systemPropertyList));
            this.setString(key, array.toString());
        } else {
            this.fields.remove(key);
        }

    }

    protected void setStringIfNotBlank(String option, String value) {
        if (value != null && value.length() != 0) {
            this.setString(option, value);
        } else {
            this.fields.remove(option);
        }

    }

    protected String getString(String optionTag) {
        Object v = this.fields.get(optionTag);
        return v == null ? null : v.toString();
    }

    protected void setFlag(int flag, boolean set) {
        this.setFlag("flags", flag, set);
    }

    protected void setFlag(String option, int flag, boolean set) {
        int flags = this.getInteger(option, 0);
        if (set) {
            // For example, stored flags 5 (binary 101) with 2 set give 7, and clearing 4 from 7
            // gives 3. A missing or unparseable entry counts as 0.
            flags |= flag;
        } else {
            flags &= ~flag;
        }

        this.setInteger(option, flags);
    }

    public Set<String> getKeySet() {
        return this.fields.keySet();
    }

    protected Map<String, Object> getFields() {
        return this.fields;
    }

    protected void setExtendedOption(String baseKey, SettingsExtendedOption option) {
        Map<String, Object> configFields = option.getFields();
        Iterator<Map.Entry<String, Object>> entryIterator = configFields.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = entryIterator.next();
            // The nested option's own "id" entry is copied too, so base "icon" yields "icon.id".
            this.fields.put(baseKey + "." + entry.getKey(), entry.getValue());
        }

    }

    public Map<String, Object> serialize() {
        // The returned map is new, so adding or removing keys does not touch this option, though
        // the value objects are shared.
        Map<String, Object> serialized = new HashMap<>();
        this.serializeWithPrefix(this, null, serialized);
        return serialized;
    }

    protected void serializeWithPrefix(SettingsExtendedOption option, String prefix, Map<String, Object> map) {
        if (option != null) {
            Iterator<Map.Entry<String, Object>> entryIterator = option.fields.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, Object> entry = entryIterator.next();
                if (prefix != null) {
                    map.put(prefix + "." + entry.getKey(), entry.getValue());
                } else {
                    map.put(entry.getKey(), entry.getValue());
                }
            }

        }
    }

    public static BitSet getBitSet(ContentValues parms, String field) {
        Long possiblyNull = parms.getAsLong(field);
        BitSet bits = new BitSet();
        if (possiblyNull == null) {
            return bits;
        } else {
            long value = possiblyNull;

            // The unsigned shift ends the loop after at most 64 steps even for negative values.
            // For example, 5 (binary 101) sets bits 0 and 2. A missing field gives an empty set.
            for (int i = 0; value != 0L; value >>>= 1) {
                if (value % 2L != 0L) {
                    bits.set(i);
                }

                ++i;
            }

            return bits;
        }
    }

    public void setBits(String field, BitSet bitset) {
        long value = 0L;
        int i = bitset.nextSetBit(0);

        while (i >= 0) {
            value |= 1L << i;
            // This check stops i + 1 from overflowing. For example, bits {0, 2} give 1 | 4 = 5,
            // which is stored as a Long.
            if (i == Integer.MAX_VALUE) {
                break;
            }

            i = bitset.nextSetBit(i + 1);
        }

        this.setLong(field, value);
    }

    public static int getInteger(ContentValues parms, String name, int defaultValue) {
        Integer value = parms.getAsInteger(name);
        return value == null ? defaultValue : value;
    }

    public static boolean getBoolean(ContentValues parms, String name, boolean defaultValue) {
        Boolean asBool = parms.getAsBoolean(name);
        if (asBool != null) {
            return asBool;
        } else {
            String value = parms.getAsString(name);
            // When getAsBoolean yields null, the raw string is parsed with Boolean.valueOf, so
            // only "true" in any letter case gives true. An absent key gives the default.
            return value == null ? defaultValue : Boolean.valueOf(value);
        }
    }

    public static String[] getStringArray(ContentValues parms, String name) {
        return parseStringArray(parms.getAsString(name));
    }

    private static String[] parseStringArray(String possiblyAJSONArrayString) {
        if (possiblyAJSONArrayString == null) {
            return null;
        } else {
            try {
                // Text that is not a JSON array gives null, the same as a missing key; for
                // example, '["a","b"]' gives {"a", "b"}.
                JSONArray jsonArray = new JSONArray(possiblyAJSONArrayString);
                String[] array = new String[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); ++i) {
                    array[i] = jsonArray.getString(i);
                }

                return array;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
