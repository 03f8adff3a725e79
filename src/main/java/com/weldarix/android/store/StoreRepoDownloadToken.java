/*
 * Identifies something to download by exactly one of three keys: a numeric id, a ref string or a
 * name. The value-based equals and hashCode let tokens act as map keys or set members, and
 * toString reports the key in use.
 */
package com.weldarix.android.store;

public class StoreRepoDownloadToken implements Cloneable {
    public long id;
    public String ref;
    public String name;

    public StoreRepoDownloadToken() {
    }

    public StoreRepoDownloadToken(long id) {
        this.id = id;
    }

    /**
     * Only one of ref and name is set, and id stays 0 in both cases.
     */
    public StoreRepoDownloadToken(String refOrName, boolean isRef) {
        if (isRef) {
            ref = refOrName;
        } else {
            name = refOrName;
        }
    }

    @Override
    public String toString() {
        // Precedence is ref, then name, then id, so a token made with id 5 prints "id:5".
        return ref != null ? "ref:" + ref : (name != null ? "name:" + name : "id:" + id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreRepoDownloadToken that = (StoreRepoDownloadToken) o;

        if (id != that.id) return false;
        // Null-safe comparison: two null refs count as equal, while null against a value does not.
        if (ref != null ? !ref.equals(that.ref) : that.ref != null) return false;
        return !(name != null ? !name.equals(that.name) : that.name != null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, then mixes ref and
        // name in with the usual multiplier 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (ref != null ? ref.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * Object.clone gives a shallow field-by-field copy, which is enough here because the fields
     * are a primitive and immutable Strings.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
