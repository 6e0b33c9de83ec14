package com.nordanix.plugins.ajavatools.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Common
{
   public static void require(final boolean condition, final String message)
   {
      if (! condition)
         throw new IllegalArgumentException(message);
   }

   public static RuntimeException propagate(final Throwable t)
   {
      if (t instanceof RuntimeException)
         throw (RuntimeException) t;
      if (t instanceof Error)
         throw (Error) t;
      throw new RuntimeException(t);
   }

   /**
    * A null map gives null.
    */
   public static String get(final Map<String, String> map, final String key)
   {
      return (map != null) ? map.get(key) : null;
   }

   /**
    * Runs at once on the UI thread, and is posted to it from any other thread.
    */
   public static void runOnUIThread(final Runnable runnable)
   {
      if (Looper.myLooper() == Looper.getMainLooper())
         runnable.run();
      else
         new Handler(Looper.getMainLooper()).post(runnable);
   }
}
