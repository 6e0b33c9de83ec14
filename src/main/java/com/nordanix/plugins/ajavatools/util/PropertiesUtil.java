package com.nordanix.plugins.ajavatools.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the app's configuration. Its sources are encrypted; this build ships none and has no
 * decoder for them, so an absent source is skipped and a present one is refused.
 */
public class PropertiesUtil
{
   /**
    * The configuration's values as strings.
    */
   public static Map<String, String> getProperties(final Map<String, Object> config)
   {
      Map<String, String> props = new HashMap<String, String>();
      for (Map.Entry<String, Object> entry : config.entrySet())
         props.put(entry.getKey(), (entry.getValue() != null) ? String.valueOf(entry.getValue()) : null);
      return props;
   }

   /**
    * Sources are read in order ("res:///raw/NAME" or a file URI); an absent one is skipped.
    */
   public static Map<String, Object> loadEncryptedConfig(final Context context, final List<Uri> sources)
   {
      Map<String, Object> config = new HashMap<String, Object>();
      for (Uri source : sources)
      {
         if (exists(context, source))
            throw new UnsupportedOperationException("Reading an encrypted configuration is not supported: " + source);
      }
      return config;
   }

   private static boolean exists(final Context context, final Uri source)
   {
      if ("res".equals(source.getScheme()))
      {
         List<String> path = source.getPathSegments();
         return context.getResources().getIdentifier(path.get(1), path.get(0), context.getPackageName()) != 0;
      }
      return new File(source.getPath()).exists();
   }
}
