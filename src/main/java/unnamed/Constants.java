package unnamed;

/** SPECIAL_IMAGE is the image of a map section that is cut into frames once it is read. */
public class Constants {
    public static final int SPECIAL_IMAGE = 0;

    /** Hides a string of the original that is not restored here: it answers an empty string. */
    public static String getSuffix() {
        return "";
    }
}
