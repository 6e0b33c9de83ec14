package com.nordanix.plugins.anotificationmanager.util;

import java.util.Map;

/** The shared helpers of csdk.gluads.util.Common, under the names this package calls, and stringJoin. */
public class Common
{
   /**
    * A null map gives null.
    */
   public static String get(Map<String, String> map, String key)
   {
      return csdk.gluads.util.Common.get(map, key);
   }

   /**
    * The default is returned when the map is null or has no value for the key.
    */
   public static String get(Map<String, String> map, String key, String defaultValue)
   {
      return csdk.gluads.util.Common.get(map, key, defaultValue);
   }

   public static String stringJoin(char separator, String[] parts)
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < parts.length; i++)
      {
         if (i > 0)
            sb.append(separator);
         sb.append(parts[i]);
      }
      return sb.toString();
   }
}
