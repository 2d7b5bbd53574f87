/*
 * Converts maps and sets to compact single-line strings and back. Maps are written as key=value
 * pairs joined by ';', and sets as values joined by ','. Writers pass string keys through
 * cleanKey, which lowercases them and strips ';', '=' and ','. Parsers treat null or blank input
 * as empty, skip pairs without '=', and read unparsable numbers as 0. For example, {"Gold"=5,
 * "a;b"=2} is written as "gold=5;ab=2", in the map's iteration order.
 */
package ro.nornenix.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.bukkit.Material;

public final class StringCodec {
   private StringCodec() {
   }

   public static String materialLongMap(Map<Material, Long> map) {
      StringJoiner joiner = new StringJoiner(";");
      // Enum names contain no separators, so material keys need no cleaning.
      map.forEach((material, value) -> joiner.add(material.name() + "=" + value));
      return joiner.toString();
   }

   public static Map<Material, Long> parseMaterialLongMap(String raw) {
      Map<Material, Long> out = new HashMap<>();

      for (String pair : splitPairs(raw)) {
         // A limit of 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value "b=c",
         // which parseLong turns into 0.
         String[] parts = pair.split("=", 2);
         if (parts.length == 2) {
            // matchMaterial resolves the stored enum name; a pair whose name resolves to no
            // material is dropped.
            Material material = Material.matchMaterial(parts[0]);
            if (material != null) {
               out.put(material, parseLong(parts[1], 0L));
            }
         }
      }

      return out;
   }

   public static String stringLongMap(Map<String, Long> map) {
      StringJoiner joiner = new StringJoiner(";");
      map.forEach((key, value) -> joiner.add(cleanKey(key) + "=" + value));
      return joiner.toString();
   }

   public static Map<String, Long> parseStringLongMap(String raw) {
      Map<String, Long> out = new HashMap<>();

      for (String pair : splitPairs(raw)) {
         String[] parts = pair.split("=", 2);
         if (parts.length == 2) {
            // Keys are taken as written and not trimmed; a duplicate key keeps its last value.
            out.put(parts[0], parseLong(parts[1], 0L));
         }
      }

      return out;
   }

   public static String stringIntMap(Map<String, Integer> map) {
      StringJoiner joiner = new StringJoiner(";");
      map.forEach((key, value) -> joiner.add(cleanKey(key) + "=" + value));
      return joiner.toString();
   }

   public static Map<String, Integer> parseStringIntMap(String raw) {
      Map<String, Integer> out = new HashMap<>();

      for (String pair : splitPairs(raw)) {
         String[] parts = pair.split("=", 2);
         if (parts.length == 2) {
            // The cast keeps only the low 32 bits, so "4294967297" reads as 1.
            out.put(parts[0], (int)parseLong(parts[1], 0L));
         }
      }

      return out;
   }

   public static String stringBoolMap(Map<String, Boolean> map) {
      StringJoiner joiner = new StringJoiner(";");
      map.forEach((key, value) -> joiner.add(cleanKey(key) + "=" + value));
      return joiner.toString();
   }

   public static Map<String, Boolean> parseStringBoolMap(String raw) {
      Map<String, Boolean> out = new HashMap<>();

      for (String pair : splitPairs(raw)) {
         String[] parts = pair.split("=", 2);
         if (parts.length == 2) {
            // Only "true" in any letter case gives true, and the value is not trimmed, so " true"
            // reads as false.
            out.put(parts[0], Boolean.parseBoolean(parts[1]));
         }
      }

      return out;
   }

   public static String stringSet(Set<String> values) {
      StringJoiner joiner = new StringJoiner(",");
      values.forEach(value -> joiner.add(cleanKey(value)));
      return joiner.toString();
   }

   public static Set<String> parseStringSet(String raw) {
      Set<String> out = new HashSet<>();
      if (raw != null && !raw.isBlank()) {
         // Each value is trimmed and blanks are skipped; duplicates collapse because the result is
         // a set.
         for (String value : raw.split(",")) {
            if (!value.isBlank()) {
               out.add(value.trim());
            }
         }
      }

      return out;
   }

   private static String[] splitPairs(String raw) {
      // An empty array makes every map parser return an empty map for null or blank input.
      return raw != null && !raw.isBlank() ? raw.split(";") : new String[0];
   }

   private static long parseLong(String raw, long fallback) {
      try {
         // Trimming lets "a= 5" read as 5.
         return Long.parseLong(raw.trim());
      } catch (NumberFormatException ignored) {
         return fallback;
      }
   }

   private static String cleanKey(String key) {
      // A null key becomes empty. Lowercasing uses the root locale so output does not depend on
      // the server's default locale. For example, "Mine=A;1" becomes "mine=a1".
      return key == null ? "" : key.toLowerCase(Locale.ROOT).replace(";", "").replace("=", "").replace(",", "");
   }
}
