package util.sparse;

/**
 * Array helpers for SparseObjectMap: shared empty arrays, sizes for growth and a binary search
 * over the used part of a sorted key array.
 */
final class ArrayUtils {

    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayUtils() {
    }

    /**
     * @return a capacity of at least need ints whose byte size is a power of two less 12
     */
    static int idealIntArraySize(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }

    /**
     * Searches the first size entries of the ascending array.
     *
     * @return the index of value, or the bitwise complement of the index where it would go
     */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
