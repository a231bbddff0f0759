/*
 * Holds a list of app records, each carrying package, name, version, path, image and size as plain
 * strings.
 */
package com.valrovo.keyhookbyexec;

import java.util.List;

public class appsList {
    public List<item> apps;

    public static class item {
        public String packageName;
        public String name;
        public String versionName;
        public String versionCode;
        public String path;
        public String image;
        public String size;
    }
}
