/*
 * Three static int arrays of five, four and one ids; the arrays stay mutable despite final.
 */
package app.scanner;

// Groups of attribute resource ids
public abstract class ResourceIds {
    public static final int shapeIds[] = {2130903066, 2130903068, 2130903071, 2130903072, 2130903073};


    public static final int colorIds[] = {2130903064, 2130903065, 2130903067, 2130903070};

    public static final int sizeIds[] = {2130903069};
}
