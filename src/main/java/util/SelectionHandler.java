package util;

/**
 * File name helpers.
 */
public final class SelectionHandler {

    private SelectionHandler() {
    }

    /**
     * @return the text after the last '.' of fileName; "" when there is none, or for null
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
