/*
 * Static helpers that locate app files through a Context: the APK, internal and external files
 * directories, and the main OBB expansion file. The OBB helpers return a path only when the
 * properties hold OBB_ENABLED set to exactly "true" and give a main file name. loadConfig reads
 * the package version code, builds a list of up to three property-file URIs from it, and hands
 * them to PropertiesUtil.loadEncryptedConfig.
 */
package com.nordanix.plugins.ajavatools.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class InternalUtil
{
   public static File getApkPath(final Context context)
   {
      File apkPath;

      ApplicationInfo ai = context.getApplicationInfo();
      // A null sourceDir gives a null result instead of a File.
      if (ai.sourceDir != null)
         apkPath = new File(ai.sourceDir);
      else
         apkPath = null;

      return apkPath;
   }

   public static File getFilesDir(final Context context)
   {
      return context.getFilesDir();
   }

   public static File getExternalFilesDir(final Context context)
   {
      // Passing null asks for the root of the app's external files directory, which Android
      // returns as null when external storage is unavailable.
      return context.getExternalFilesDir(null);
   }

   public static String mainObbFileName(final Map<String, Object> config)
   {
      String obbFileName;

      Map<String, String> props = PropertiesUtil.getProperties(config);
      // The comparison is exact, so a value such as "TRUE" or a missing key yields null.
      if (TextUtils.equals(Common.get(props, "OBB_ENABLED"), "true"))
      {
         String obbName = Common.get(props, "OBB_MAIN_FILENAME");
         if (obbName != null)
            obbFileName = obbName;
         else
            obbFileName = null;
      }
      else
         obbFileName = null;

      return obbFileName;
   }

   public static File getObbPath(final Context context, final Map<String, String> properties, final String obbId)
   {
      File obbPath;

      if (TextUtils.equals(Common.get(properties, "OBB_ENABLED"), "true"))
      {
         final String name = Common.get(properties, "OBB_MAIN_FILENAME");
         // Only the "main" OBB id is handled. For example, obbId "patch" or an empty
         // OBB_MAIN_FILENAME yields null.
         if (TextUtils.equals(obbId, "main") && ! TextUtils.isEmpty(name))
            obbPath = getObbPathImpl(context, name);
         else
            obbPath = null;
      }
      else
         obbPath = null;

      return obbPath;
   }

   public static File getObbPath(final Context context, final String obbFileName)
   {
      File obbPath;

      // A null name yields null; any other name is resolved inside the OBB directory.
      if (obbFileName != null)
         obbPath = getObbPathImpl(context, obbFileName);
      else
         obbPath = null;

      return obbPath;
   }

   public static Map<String, Object> loadConfig(final Context context)
   {
      // The version code picks which versioned property files are looked for.
      final int versionCode = getVersionCode(context);
      List<Uri> configSources = getConfigSources(context, versionCode);
      return PropertiesUtil.loadEncryptedConfig(context, configSources);
   }

   public static int getVersionCode(final Context context)
   {
      int versionCode;

      try
      {
         PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         versionCode = pi.versionCode;
      }
      catch(final PackageManager.NameNotFoundException e)
      {
         // A missing entry for the app's own package is rethrown through Common.propagate rather
         // than returned as a fallback value.
         throw Common.propagate(e);
      }

      return versionCode;
   }

   private static List<Uri> getConfigSources(final Context context, final int versionCode)
   {
      List<Uri> ret;

      // For example, version code 42 gives "properties-42.dat". Locale.ENGLISH keeps the digits
      // ASCII whatever the device locale.
      final String propsFileName = String.format(Locale.ENGLISH, "properties-%d.dat", versionCode);

      File filesDir = getFilesDir(context);
      File externalFilesDir = getExternalFilesDir(context);

      ret = new ArrayList<Uri>();

      // The bundled raw resource always comes first, then the internal and then the external file,
      // and loadEncryptedConfig receives them in that order.
      ret.add(Uri.parse("res:///raw/properties"));

      // A missing directory just drops its entry, so the list holds one to three sources.
      if (filesDir != null)
         ret.add(Uri.fromFile(new File(filesDir, propsFileName)));

      if (externalFilesDir != null)
         ret.add(Uri.fromFile(new File(externalFilesDir, propsFileName)));

      return ret;
   }

   private static File getObbPathImpl(final Context context, final String obbName)
   {
      File file;

      File obbDir;
      // From API 11 on, Context.getObbDir is used; older systems get the path built by hand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
         obbDir = getObbDir11(context);
      else
         obbDir = getObbDir(context);

      file = new File(obbDir, obbName);
      return file;
   }

   /**
    * TargetApi only silences the API-level check; this is reached solely behind the SDK_INT test
    * above.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private static File getObbDir11(final Context context)
   {
      return context.getObbDir();
   }

   private static File getObbDir(final Context context)
   {
      File obbsDir = new File(Environment.getExternalStorageDirectory(), "Android/obb");
      // For example, package com.example.game resolves to Android/obb/com.example.game under the
      // external storage root.
      return new File(obbsDir, context.getPackageName());
   }
}
