package com.nordanix.plugins.ajavatools.util;

import java.util.Map;

/** The shared helpers of csdk.gluads.util.Common, under the names this package calls. */
public class Common
{
   public static void require(final boolean condition, final String message)
   {
      csdk.gluads.util.Common.require(condition, message);
   }

   public static RuntimeException propagate(final Throwable t)
   {
      return csdk.gluads.util.Common.propagate(t);
   }

   /**
    * A null map gives null.
    */
   public static String get(final Map<String, String> map, final String key)
   {
      return csdk.gluads.util.Common.get(map, key);
   }

   /**
    * Runs at once on the UI thread, and is posted to it from any other thread.
    */
   public static void runOnUIThread(final Runnable runnable)
   {
      csdk.gluads.util.Common.runOnUIThread(runnable);
   }
}
