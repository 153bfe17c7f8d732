package app.collections;

import java.util.Collections;
import java.util.List;

/** The pins text of a typed address (PanelAction 2) holds the one pin its certificate gave. */
public final class Pins {
    public static List<String> parse(String text) {
        return Collections.singletonList(text);
    }
}
