// Stand-in for the host platform's resource manager: returns the given text, with arguments filled in.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;
import java.util.Locale;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns the text itself. With no arguments the text is returned untouched (callers often
     * format it themselves later); with arguments, {0}, {1}... are replaced, and if the text uses
     * %s-style placeholders instead, it is formatted with String.format.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        boolean replaced = false;
        for (int i = 0; i < args.length; i++) {
            String placeholder = "{" + i + "}";
            if (result.contains(placeholder)) {
                result = result.replace(placeholder, String.valueOf(args[i]));
                replaced = true;
            }
        }
        if (!replaced && result.indexOf('%') >= 0) {
            try {
                result = String.format(Locale.ROOT, result, args);
            } catch (IllegalFormatException e) {
                return text;
            }
        }
        return result;
    }
}
