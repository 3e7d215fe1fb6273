/*
 * Holds one merged R entry for a type and name, with either an Integer or an int[] value. Each
 * later sighting is compared through setInt or setIntArray, which marks disagreements. getLine
 * renders the entry in the listing format.
 */
package com.gartevik.rtxt.maker;

import java.util.Objects;

public class RItem {
    private final String type;
    private final String name;
    private Object value;
    /**
     * Once set, the conflict flag is never cleared, so one mismatch marks the item for good.
     */
    private boolean conflict;

    public RItem(String type, String name, Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public boolean isConflict() {
        return conflict;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Equal values leave the item unchanged. A different int, or a stored int[], sets conflict and
     * replaces the value with 0, so the line reads "0x0".
     */
    public void setInt(int value) {
        if (this.value instanceof Integer) {
            if (!Objects.equals(this.value, value)) {
                this.conflict = true;
                this.value = 0;
            }
        } else {
            this.conflict = true;
            this.value = 0;
        }
    }

    public void setIntArray(int[] value) {
        if (this.value instanceof int[]) {
            int[] old = (int[]) this.value;
            // A different length is a conflict. Each differing slot of the shared prefix is zeroed
            // in place, and the stored array keeps its own length.
            if (value.length != old.length) {
                this.conflict = true;
            }
            int count = Math.min(value.length, old.length);
            for (int i = 0; i < count; i++) {
                if (value[i] != old[i]) {
                    old[i] = 0;
                    this.conflict = true;
                }
            }
        } else {
            this.conflict = true;
            this.value = 0;
        }
    }

    /**
     * For value 0x7f010000 this gives "int attr foo 0x7f010000". An array {0x7f010000, 0x7f010001}
     * gives "int[] styleable Foo { 0x7f010000, 0x7f010001 }".
     */
    public String getLine() {
        if (this.value instanceof Integer) {
            return String.format("int %s %s 0x%x", this.type, this.name, this.value);
        } else if (this.value instanceof int[]) {
            StringBuilder builder = new StringBuilder(64);
            builder.append("int[] ").append(this.type).append(' ').append(this.name).append(" { ");
            boolean addPart = false;
            for (int v : (int[]) this.value) {
                if (addPart) {
                    // Integer.toString with radix 16 keeps a sign, so -1 prints as "0x-1" here,
                    // while %x in the int branch would print ffffffff.
                    builder.append(", 0x").append(Integer.toString(v, 16));
                } else {
                    builder.append("0x").append(Integer.toString(v, 16));
                    addPart = true;
                }
            }
            builder.append(" }");
            return builder.toString();
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        return "RItem{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", value=" + value +
                '}';
    }
}
