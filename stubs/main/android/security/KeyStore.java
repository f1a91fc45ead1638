// Stand-in for the firmware's legacy keystore (removed in Android 15): aliases are the files of the folder
// named by "persist.smart.keystore_dir", each file named "<uid>_<alias>".
package android.security;

import android.os.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyStore {

    private static final KeyStore sInstance = new KeyStore();

    private KeyStore() {
    }

    public static KeyStore getInstance() {
        return sInstance;
    }

    /**
     * The aliases of uid that start with prefix, prefix removed, sorted. An unset or missing folder
     * gives an empty array.
     */
    public String[] list(String prefix, int uid) {
        String[] names = new File(SystemProperties.get("persist.smart.keystore_dir", "")).list();
        if (names == null) {
            return new String[0];
        }
        String start = uid + "_" + prefix;
        List<String> aliases = new ArrayList<>();
        for (String name : names) {
            if (name.startsWith(start)) {
                aliases.add(name.substring(start.length()));
            }
        }
        Collections.sort(aliases);
        return aliases.toArray(new String[0]);
    }
}
