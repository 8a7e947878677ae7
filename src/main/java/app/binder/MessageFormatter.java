/*
 * Builds a message by replacing each "%s" in a template, in order, with the string form of the
 * matching argument. Arguments left over are appended in square brackets.
 */
package app.binder;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MessageFormatter {
    public static String format(String template, Object... args) {
        String s;
        int i;
        for(i = 0; i < args.length; ++i) {
            Object arg = args[i];
            if(arg == null) {
                s = "null";
            } else {
                try {
                    // An argument whose toString throws is logged and shown as its class name and
                    // identity hash, so one bad argument does not abort the message.
                    s = arg.toString();
                } catch(Exception e) {
                    String objectToString = arg.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for " + objectToString, e);
                    s = "<" + objectToString + " threw " + e.getClass().getName() + ">";
                }
            }

            // Writes the converted strings back into the caller's array.
            args[i] = s;
        }

        // Reserves about 16 characters per argument on top of the template to limit regrowth.
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        i = 0;

        int placeholderStart;
        int templateStart;
        // Example: "a=%s b=%s" with 1, 2, 3 gives "a=1 b=2 [3]"; with only 1 it gives "a=1 b=%s",
        // since the text after the last filled placeholder is copied as is.
        for(templateStart = 0; i < args.length; templateStart = placeholderStart + 2) {
            placeholderStart = template.indexOf("%s", templateStart);
            if(placeholderStart == -1) {
                break;
            }

            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
        }

        builder.append(template, templateStart, template.length());
        if(i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);

            while(i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }

            builder.append(']');
        }

        return builder.toString();
    }
}
