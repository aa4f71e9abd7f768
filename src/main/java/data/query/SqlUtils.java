package data.query;

import java.util.List;

public final class SqlUtils {

    /**
     * Replaces each '?' placeholder in the format, in order, with the matching
     * argument, writing "NULL" for null arguments.
     */
    public static String formatWithArgs(String format, Object[] args) {
        StringBuilder result = new StringBuilder();

        int ndx = 0;
        int saveNdx = 0;
        // args must not be null. Extra args are ignored, and unmatched placeholders stay as '?'.
        // For example, "a=? AND b=?" with [1] gives "a=1 AND b=?". Values are written as their
        // toString() text with no quoting.
        for (Object arg : args) {
            ndx = format.indexOf("?", saveNdx);

            if (ndx == -1) {
                break;
            }

            result.append(format.substring(saveNdx, ndx));

            if (arg == null) {
                result.append("NULL");
            } else {
                result.append(arg.toString());
            }
            saveNdx = ndx + 1;
        }

        if (saveNdx != format.length()) {
            result.append(format.substring(saveNdx));
        }

        return result.toString();
    }

    /**
     * Converts objects to strings.
     *
     * @param value the list of objects.
     *
     * @return an array of the objects
     */
    public static String[] toStringArray(List<Object> value) {
        // Return null if the list of objects is null or empty.
        if (value == null || value.isEmpty()) {
            return null;
        }

        String[] returnValues = new String[value.size()];
        for (int counter = 0; counter < value.size(); counter++) {
            if (value.get(counter) != null) {
                returnValues[counter] = value.get(counter).toString();
            }
        }

        // If the first element is null, the whole result is null even when later elements are not.
        // Null elements in other positions stay null in the array.
        if (returnValues[0] == null) {
            return null;
        }

        return returnValues;
    }

}
