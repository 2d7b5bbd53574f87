/*
 * Text helpers for MiniMessage parsing, plain-text extraction and compact number display. mm
 * treats null as empty. The placeholder overload does plain string substitution before parsing, so
 * inserted values are themselves parsed as MiniMessage tags. number and integer shorten values by
 * dividing by 1000 per suffix step: k, m, b and so on up to dc.
 */
package ro.nornenix.util;

import java.text.DecimalFormat;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {
   private static final MiniMessage MINI = MiniMessage.miniMessage();
   /**
    * Up to two decimals with grouping, used only below 1000 in magnitude: 12.5 shows "12.5" and 3
    * shows "3".
    */
   private static final DecimalFormat MONEY = new DecimalFormat("#,##0.##");

   private Text() {
   }

   public static Component mm(String input) {
      return MINI.deserialize(input == null ? "" : input);
   }

   public static Component mm(String input, Map<String, String> placeholders) {
      String value = input == null ? "" : input;

      for (Map.Entry<String, String> entry : placeholders.entrySet()) {
         // Each "<key>" is replaced literally, so the replacement happens before MiniMessage sees
         // the text.
         value = value.replace("<" + entry.getKey() + ">", entry.getValue());
      }

      return mm(value);
   }

   public static String plain(String input) {
      return PlainTextComponentSerializer.plainText().serialize(mm(input));
   }

   public static String plain(Component component) {
      return PlainTextComponentSerializer.plainText().serialize(component == null ? Component.empty() : component);
   }

   public static String number(double value) {
      double abs = Math.abs(value);
      if (abs >= 1000.0) {
         String[] suffix = {"", "k", "m", "b", "t", "q", "qt", "sx", "sp", "oc", "no", "dc"};
         int index = 0;

         double reduced = value;
         // The loop stops at "dc", so larger values keep growing digits instead of gaining a
         // suffix.
         while (Math.abs(reduced) >= 1000.0 && index < suffix.length - 1) {
            reduced /= 1000.0;
            index++;
         }
         // Rounding can reach the next unit: 999,999 -> 1m, not 1,000k.
         if (Math.round(Math.abs(reduced)) >= 1000L && index < suffix.length - 1) {
            reduced /= 1000.0;
            index++;
         }

         // Precision drops as magnitude grows: 1,234,567 gives 1.234567m, shown as "1.23m"; 45,678
         // shows as "45.7k"; 456,789 shows as "457k".
         DecimalFormat format = Math.abs(reduced) >= 100.0
            ? new DecimalFormat("#,##0")
            : (Math.abs(reduced) >= 10.0 ? new DecimalFormat("#,##0.#") : new DecimalFormat("#,##0.##"));
         return format.format(reduced) + suffix[index];
      } else {
         return MONEY.format(value);
      }
   }

   public static String integer(double value) {
      // The magnitude is floored to a whole number and the sign is added back at the end.
      // Whole-unit rounding then gives 1,500 as "2k", since 1.5 rounds to 2.
      double absolute = Math.floor(Math.abs(value));
      String[] suffix = {"", "k", "m", "b", "t", "q", "qt", "sx", "sp", "oc", "no", "dc"};
      int index = 0;

      while (absolute >= 1000.0 && index < suffix.length - 1) {
         absolute /= 1000.0;
         index++;
      }

      // Rounding can push the value up to the next unit (e.g. 999.9k -> 1m)
      long rounded = Math.round(absolute);
      if (rounded >= 1000L && index < suffix.length - 1) {
         // 1000 of the lower unit is exactly 1 of the next, so 999,999 shows as "1m".
         rounded = 1L;
         index++;
      }

      return (value < 0.0 ? "-" : "") + rounded + suffix[index];
   }

   public static String bool(boolean value) {
      // Returns MiniMessage color tags, meant to be passed through mm.
      return value ? "<green>enabled" : "<red>disabled";
   }
}
