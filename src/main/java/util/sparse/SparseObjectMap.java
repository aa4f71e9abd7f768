package util.sparse;

/**
 * SparseObjectMap maps integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices.
 * 
 * <p>
 * Note that this container keeps its mappings in an array data structure, using
 * a binary search to find keys. Adds and removes require inserting and
 * deleting entries in the array.
 * 
 * <p>
 * It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}. Iterating over the keys using
 * <code>keyAt(int)</code> with ascending values of the index will return the
 * keys in ascending order, or the values corresponding to the keys in ascending
 * order in the case of <code>valueAt(int)<code>.
 */
public class SparseObjectMap<E> implements Cloneable {
    // Marks a removed entry until the next gc() compacts the arrays.
    private static final Object TOMBSTONE = new Object();
    /**
     * True while at least one TOMBSTONE may still sit in the arrays. Every method that exposes
     * indices (indexOfKey, keyAt, valueAt, size) calls gc() first, so callers never see a removed
     * slot.
     */
    private boolean needsGc = false;
    private int[] keys;
    private Object[] values;
    /**
     * Entries [0, count) have keys in strictly ascending order. Until gc() runs, count also
     * includes tombstoned slots.
     */
    private int count;

    /**
     * Creates a new SparseObjectMap containing no mapping.
     */
    public SparseObjectMap() {
        // The int constructor rounds this default capacity through idealIntArraySize.
        this(10);
    }

    /**
     * Slides live entries to the front in their original order. For example, keys [1,3,5] with
     * values [a,TOMBSTONE,c] and count 3 become keys [1,5], values [a,c] and count 2.
     */
    private void gc() {
        int n = count;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    // Nulls the vacated value slot so no reference is held beyond count. Keys past
                    // count are left stale and are never read.
                    values[i] = null;
                }

                o++;
            }
        }

        needsGc = false;
        count = o;
    }

    /**
     * Adds a mapping from the specified key to the specified value, replacing
     * the previous mapping from the specified key if there was one.
     */
    public void put(int key, E value) {
        // Appends directly when the key is larger than every stored key.
        int i = this.count;

        // Fast path for a key above every stored key. A key equal to the last one goes through
        // insert(), which replaces its value.
        if (i == 0 || key > this.keys[i - 1]) {
            // Compacts only when the array is full, since dropping tombstones may make room
            // without growing. The appended key stays above every live key because gc() keeps the
            // order.
            if (needsGc && i >= this.keys.length) {
                gc();
            }

            // gc() may have lowered count, so the append index is read again.
            i = this.count;
            if (i >= keys.length) {
                int n = ArrayUtils.idealIntArraySize(i + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            keys[i] = key;
            values[i] = value;
            this.count++;
        } else {
            insert(key, value);
        }
    }

    /**
     * Removes all key-value mappings from this SparseObjectMap.
     */
    public void clear() {
        // Keeps the current arrays and capacity and only drops value references. Stale keys past
        // count are never read.
        int n = count;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        count = 0;
        needsGc = false;
    }

    /**
     * Creates and returns a copy of this SparseObjectMap.
     */
    @Override
    public SparseObjectMap<E> clone() {
        // Copies the key and value arrays themselves, so later puts and removes do not affect the
        // other map. The stored value objects are shared by both maps, and count and needsGc carry
        // over as they are.
        SparseObjectMap<E> clone = null;

        try {
            clone = (SparseObjectMap<E>)super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }

        return clone;
    }

    /**
     * Alias for {@link #remove(int)}. Note that the <code>key</code> is an
     * <code>int</code>, not an <code>Object</code>.
     */
    @Deprecated
    public void delete(int key) {
        remove(key);
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code> if no
     * such mapping has been made.
     */
    public E get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object if
     * no such mapping has been made.
     */
    public E get(int key, E valueIfKeyNotFound) {
        // Searches without compacting, so tombstoned keys are still found here. Such keys are then
        // reported as absent.
        int i = ArrayUtils.binarySearch(keys, count, key);
        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E)values[i];
        }
    }

    /**
     * Returns the index for which {@link #keyAt} would return the specified
     * key, or a negative number if the specified key is not mapped.
     */
    public int indexOfKey(int key) {
        // Compacts first so the returned index matches what keyAt and valueAt see.
        if (needsGc) {
            gc();
        }

        return ArrayUtils.binarySearch(keys, count, key);
    }

    /**
     * Returns the key from the <code>index</code>th key-value mapping that this
     * SparseObjectMap stores.
     * 
     * @see #valueAt(int)
     */
    public int keyAt(int index) {
        if (needsGc) {
            gc();
        }

        // The index is not checked against size(). Callers must keep it within 0..size()-1.
        return keys[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value, replacing
     * the previous mapping from the specified key if there was one.
     */
    public void insert(int key, E value) {
        // Behaves like put() but always takes the binary-search path.
        int i = ArrayUtils.binarySearch(keys, count, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;

            // Reuses a tombstoned slot at the insertion point without shifting anything. The order
            // still holds because the search placed the key between its neighbours. For example,
            // with keys [2,4,6] and 4 removed, inserting 3 gives [2,3,6].
            if (i < count && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compacts only when full. This changes positions, so the index is searched again.
            if (needsGc && count >= keys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~ArrayUtils.binarySearch(keys, count, key);
            }

            if (count >= keys.length) {
                int n = ArrayUtils.idealIntArraySize(count + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one to open slot i. Nothing moves when i == count.
            if (count - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, count - i);
                System.arraycopy(values, i, values, i + 1, count - i);
            }

            keys[i] = key;
            values[i] = value;
            count++;
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(int key) {
        // Marks the slot instead of shifting the arrays. A missing key or a repeated remove
        // changes nothing.
        int i = ArrayUtils.binarySearch(keys, count, key);

        if (i >= 0) {
            if (values[i] != TOMBSTONE) {
                values[i] = TOMBSTONE;
                needsGc = true;
            }
        }
    }

    /**
     * Returns the number of key-value mappings that this SparseObjectMap
     * currently stores.
     */
    public int size() {
        // Compacts first so the count excludes removed entries.
        if (needsGc) {
            gc();
        }

        return count;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns the Object
     * from the <code>index</code>th key-value mapping that this SparseObjectMap
     * stores.
     * 
     * <p>
     * The values corresponding to indices in ascending order are guaranteed to
     * be associated with keys in ascending order, e.g., <code>valueAt(0)</code>
     * will return the value associated with the smallest key and
     * <code>valueAt(size()-1)</code> will return the value associated with the
     * largest key.
     * </p>
     * 
     * @see #keyAt(int)
     */
    public E valueAt(int index) {
        if (needsGc) {
            gc();
        }

        return (E)values[index];
    }

    /**
     * Returns a string representation of this SparseObjectMap.
     */
    @Override
    public String toString() {
        // size() compacts here, so the loop over count sees only live entries.
        if (this.size() <= 0) {
            return "{}";
        }
        // 28 characters per entry is only an initial capacity; the builder grows as needed.
        StringBuilder buffer = new StringBuilder(this.count * 28);
        buffer.append('{');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = this.keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = this.valueAt(i);

            // Guards against infinite recursion when the map contains itself.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');

        return buffer.toString();
    }

    /**
     * Creates a new SparseObjectMap containing no mappings that will not
     * require any additional memory allocation to store the specified number of
     * mappings. If you supply an initial capacity of 0, the sparse array will
     * be initialized with a light-weight representation not requiring any
     * additional array allocations.
     */
    public SparseObjectMap(int initialCapacity) {
        // A capacity of 0 uses the shared empty arrays. The first put() grows them, because 0 >=
        // keys.length.
        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_INTS;
            values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayUtils.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }
}
