/*
 * Checks and requests Android runtime permissions, and reports each permission's outcome to one
 * Callback. requestPermissions reports permissions that are already granted at once, then picks
 * how to ask for the rest. It shows the long rationale popup if the system says a rationale should
 * be shown for any of them, and the short one if any has never been requested here, which a
 * per-permission flag in shared preferences tracks. Otherwise it reports them all as denied
 * without asking. Asking means registering a starter and a result callback with
 * PermissionsActivity under an id and launching that activity; the starter clears the flags and
 * makes the system request, whose results come back through onRequestPermissionsResult.
 */
package com.nordanix.plugins.ajavatools.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.nordanix.plugins.ajavatools.AJTUI;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.nordanix.plugins.ajavatools.AlertCallback;
import com.nordanix.plugins.ajavatools.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Permissions
{
   /**
    * Preferences file holding one boolean per permission name; absent or true means this class has
    * not yet asked for it.
    */
   private static final String GLU_SHARED_PREFS = "glushared";

   /**
    * Tags the system request so that onRequestPermissionsResult ignores results carrying any other
    * code.
    */
   private static final int REQUEST_CODE = 27562;

   /**
    * Receives the outcome per permission name, whether it came from the system dialog, a prior
    * grant or a skipped request.
    */
   public interface Callback
   {
      void onPermissionRequestCompleted(String permission, boolean granted);
   }

   private final Logger mLog;
   private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
   private final Context mContext;
   private final AJTUI mUI;
   private final Callback mCallback;
   private final SharedPreferences mSharedPreferences;

   public Permissions(AJavaToolsPlatformEnvironment platformEnvironment, Context context, AJTUI ajtui, Callback callback)
   {
      mLog = LoggerFactory.getLogger(getClass());

      mContext = context;
      mPlatformEnvironment = platformEnvironment;
      mUI = ajtui;
      mCallback = callback;

      mSharedPreferences = mContext.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);
   }

   public boolean hasPermission(String permission)
   {
      // Null or empty names are rejected through Common.require before the system is asked.
      Common.require(! TextUtils.isEmpty(permission), "permission can't be null or empty");

      // checkCallingOrSelfPermission also passes when this process itself holds the permission,
      // not only an IPC caller.
      return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
   }

   public void requestPermissions(final String[] permissions, String rationalePopupTitle, String shortRationalePopupText, String longRationalePopupText)
   {
      mLog.trace("requestPermissions({}, {}, {}, {})", (Object[])permissions, rationalePopupTitle, shortRationalePopupText, longRationalePopupText);

      Common.require(permissions != null, "permissions == null");
      Common.require(permissions.length > 0, "At least one permission should be passed.");

      List<String> permissionsNeeded = new ArrayList<String>();
      for (String permission : permissions)
      {
         // Granted permissions are reported true right away and left out of every later step, so
         // they are never requested again.
         if (hasPermission(permission))
            mCallback.onPermissionRequestCompleted(permission, true);
         else
            permissionsNeeded.add(permission);
      }

      if (permissionsNeeded.size() == 0)
         return;

      boolean shouldShowLongExplanation = false;
      // One permission needing a rationale is enough to show the long text for the whole batch.
      for (String permission : permissionsNeeded)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(mPlatformEnvironment.getCurrentActivity(), permission))
         {
            shouldShowLongExplanation = true;
            break;
         }
      }

      if (shouldShowLongExplanation)
      {
         requestPermissionsWithExplanationPopup(permissionsNeeded, rationalePopupTitle, longRationalePopupText);
         return;
      }

      boolean shouldShowShortExplanation = false;
      for(String permission : permissionsNeeded)
      {
         // The default of true covers permissions never written, and the starter writes false
         // before each request. So the short text appears only while some permission in the batch
         // is still being asked for the first time.
         if (mSharedPreferences.getBoolean(permission, true))
         {
            shouldShowShortExplanation = true;
            break;
         }
      }

      if (shouldShowShortExplanation)
      {
         requestPermissionsWithExplanationPopup(permissionsNeeded, rationalePopupTitle, shortRationalePopupText);
         return;
      }

      // User declined "Ask next time" checkbox. So there is no dialog shown. Just trigger permission callback.
      triggerPermissionsDeniedCallback(permissionsNeeded);
   }

   /**
    * Pairs names and results by index. The loop runs over grantResults, so an empty results array
    * reports nothing.
    */
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      if (requestCode == REQUEST_CODE)
      {
         for (int i = 0; i < grantResults.length; ++i)
            mCallback.onPermissionRequestCompleted(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
      }
   }

   private void setupAndStartPermissionActivity(final List<String> permissions)
   {
      final String[] permissionsArray = permissions.toArray(new String[permissions.size()]);

      final PermissionsActivity.ActivityForResultStarter starter = new PermissionsActivity.ActivityForResultStarter()
      {
         @Override
         public void start(Activity activity)
         {
            try
            {
               SharedPreferences.Editor editor = mSharedPreferences.edit();
               for (String permission : permissionsArray)
               {
                  // Flags are written before the system request, so later calls for these
                  // permissions skip the short rationale even if the dialog is dismissed.
                  editor.putBoolean(permission, false);
               }

               editor.apply();

               // The request is made from the activity handed to the starter, and it carries
               // REQUEST_CODE so the result passes the check in onRequestPermissionsResult.
               ActivityCompat.requestPermissions(activity, permissionsArray, REQUEST_CODE);
            }
            catch (Exception e)
            {
               throw Common.propagate(e);
            }
         }
      };

      // The id is the class name followed by this instance's hash code, for example "Permissions"
      // plus 4711 gives "Permissions4711". It is registered here and passed as the "id" extra
      // below, which ties the launched activity to this starter and callback.
      final String senderId = Permissions.class.getSimpleName() + hashCode();
      PermissionsActivity.register(senderId, starter, new PermissionsActivity.Callback()
      {
         @Override
         public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
         {
            Permissions.this.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }

         @Override
         public void onError(Throwable throwable)
         {
            // Any error from the permission activity reports every permission of this batch as
            // denied.
            Permissions.this.triggerPermissionsDeniedCallback(permissions);
         }

      });

      mPlatformEnvironment.getCurrentActivity().startActivity(new Intent(mContext, PermissionsActivity.class).putExtra("id", senderId));
   }

   private void requestPermissionsWithExplanationPopup(final List<String> permissions, final String popupTitle, String popupText)
   {
      // Empty popup text skips the alert and goes straight to the permission request.
      if (TextUtils.isEmpty(popupText))
         setupAndStartPermissionActivity(permissions);
      else
      {
         // The alert gets only an OK label, with the other button labels empty, and any button
         // click goes on to the request. A missing title becomes an empty string.
         mUI.showAlert(new AlertCallback()
         {
            @Override
            public void onAlertButtonClicked(int buttonId)
            {
               setupAndStartPermissionActivity(permissions);
            }
         }, TextUtils.isEmpty(popupTitle)? "" : popupTitle, popupText, mContext.getString(android.R.string.ok), "", "");
      }
   }

   /**
    * Reports false for each permission without showing any system dialog.
    */
   private void triggerPermissionsDeniedCallback(List<String> permissions)
   {
      for (String permission : permissions)
         mCallback.onPermissionRequestCompleted(permission, false);
   }
}
