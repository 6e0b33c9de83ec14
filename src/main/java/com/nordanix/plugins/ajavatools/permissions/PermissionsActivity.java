/*
 * Runs a permission request through a short-lived activity. A caller registers a starter and a
 * callback under an id in a static map that all instances share, then starts this activity with
 * that id as the "id" extra. onCreate looks up the registration and runs the starter with this
 * activity, and onRequestPermissionsResult passes the outcome on. The registration must be in the
 * map before the activity is created, and it is removed once its result or error has been
 * delivered.
 */
package com.nordanix.plugins.ajavatools.permissions;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity with no UI of its own that asks the system for permissions on behalf of a
 * registered caller. Started with the extra "id", it runs that registration's starter with
 * itself, hands the system's result to its callback, forgets it and finishes.
 */
public class PermissionsActivity extends Activity
{
   public interface ActivityForResultStarter
   {
      void start(Activity activity);
   }

   public interface Callback
   {
      void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

      void onError(Throwable throwable);
   }

   private static final class Registration
   {
      final ActivityForResultStarter starter;
      final Callback callback;

      Registration(ActivityForResultStarter starter, Callback callback)
      {
         this.starter = starter;
         this.callback = callback;
      }
   }

   /**
    * Concurrent and static, so register can run on any thread before onCreate reads the map.
    * Registering an id a second time replaces the earlier entry.
    */
   private static final Map<String, Registration> REGISTRATIONS = new ConcurrentHashMap<String, Registration>();

   private final Logger mLog = LoggerFactory.getLogger(getClass());

   /**
    * Kept from onCreate so that the result can find its registration later; it is null when the
    * intent carried no id.
    */
   private String mId;

   public static void register(String id, ActivityForResultStarter starter, Callback callback)
   {
      REGISTRATIONS.put(id, new Registration(starter, callback));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mId = getIntent().getStringExtra("id");
      Registration registration = (mId != null) ? REGISTRATIONS.get(mId) : null;
      if (registration == null)
      {
         mLog.error("No registration for id {}", mId);
         finish();
         return;
      }

      try
      {
         // If the starter throws, the entry is removed before onError runs. A later result for
         // this id then finds nothing, so the callback hears only the error.
         registration.starter.start(this);
      }
      catch (Throwable t)
      {
         REGISTRATIONS.remove(mId);
         registration.callback.onError(t);
         finish();
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // This uses remove rather than get, so the registration is consumed: a second result, or
      // another activity started with the same id, gets nothing. The activity finishes either way.
      Registration registration = (mId != null) ? REGISTRATIONS.remove(mId) : null;
      if (registration != null)
         registration.callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
      finish();
   }
}
