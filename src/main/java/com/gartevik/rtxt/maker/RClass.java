/*
 * Collects, for one package, the R class type names found in the input, in discovery order, and
 * turns each into a binary class name for loading.
 */
package com.gartevik.rtxt.maker;

import java.util.ArrayList;
import java.util.List;

public class RClass {

    private final String packageName;
    /**
     * Duplicates are not removed here. Main adds each entry name once, so the same type comes
     * twice only if the input lists that name twice.
     */
    private final List<String> types = new ArrayList<>(10);

    public RClass(String packageName) {
        this.packageName = packageName;
    }

    public void addType(String type) {
        types.add(type);
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTypeCount() {
        return types.size();
    }

    public String getType(int index) {
        return types.get(index);
    }

    public String getTypeClass(int index) {
        String type = getType(index);
        // Builds the binary name that loadClass expects, e.g. "com.example.R$string", or "R$string"
        // for the default package.
        return packageName.isEmpty() ? "R$" + type : String.format("%s.R$%s", packageName, type);
    }
}
