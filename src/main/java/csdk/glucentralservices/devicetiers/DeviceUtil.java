/*
 * Gathers device traits: CPU count from the kernel's present-CPU list, screen size from display
 * metrics, and the highest OpenGL ES version with GPU vendor and renderer strings. getGlesData
 * initializes the default EGL display, ranks its configs by renderable type, then passes the
 * chosen config to addGpuData. addGpuData reads the GL strings on a worker thread into the shared
 * GlesData and is joined before the display is terminated. Once built, the GlesData is cached in a
 * static field; paths that return null leave it unset.
 */
package csdk.glucentralservices.devicetiers;

import android.content.Context;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES10;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class DeviceUtil {
  public static class GlesData {
    public int highestEsVersion;
    public String gpuVendor;
    public String gpuRenderer;
  }
  /**
   * Stays null until getGlesData builds a result, then is returned on every later call.
   */
  private static GlesData glesData = null;
  
  public static int getCpuCount() {
    Scanner scan = null;
    try {
      scan = new Scanner(new File("/sys/devices/system/cpu/present"));
      while (scan.hasNextLine()) {
        String line = scan.nextLine();
        // A range such as "0-7" has length 3; a lone "0" fails this test and ends at the default
        // of 1.
        if (line.length() > 2) {
          // the trailing number is the highest cpu index
          int start = line.length();
          // For "0-7", start steps back past '7' only, so 7 is parsed and 8 is returned.
          while (start > 0 && Character.isDigit(line.charAt(start - 1))) {
            start--;
          }
          // Any read or parse exception is swallowed and also yields 1.
          return Integer.parseInt(line.substring(start)) + 1;
        }
      }
    } catch (Exception e) {
    } finally {
      if (scan != null) scan.close();
    }
    // default is 1
    return 1;
  }
  
  public static Point getScreenSize(Context context) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
  }
  
  public static GlesData getGlesData() {
    if (glesData != null) {
      return glesData;
    }
    final EGL10 egl = (EGL10)EGLContext.getEGL();
    final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    int[] numConfigs = new int[1];
    // If initialization fails, null is returned and nothing is cached.
    if (egl.eglInitialize(display, null)) {
      try {
        // Without this extension the ES3 bit is ignored, so such configs fall through to the ES2
        // check.
        boolean hasEs3 = hasExtension(egl.eglQueryString(display, EGL10.EGL_EXTENSIONS),
            "EGL_KHR_create_context");
        
        // Passing no array only reports the number of configs in numConfigs[0].
        if (!egl.eglGetConfigs(display, null, 0, numConfigs)) {
          return null;
        }
        EGLConfig[] configs = new EGLConfig[numConfigs[0]];
        if (!egl.eglGetConfigs(display, configs, numConfigs[0], numConfigs)) {
          return null;
        }
        int highestEsVersion = 0;
        EGLConfig config = null;
        int[] value = new int[1];
        // Versions rank 3 over 2 over 1, and only the first config to reach a level is kept. If
        // none match, the version stays 0 and config stays null.
        for (int i = 0; i < numConfigs[0]; i++) {
          if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RENDERABLE_TYPE, value)) {
            if (hasEs3 && (value[0] & EGLExt.EGL_OPENGL_ES3_BIT_KHR) ==
                EGLExt.EGL_OPENGL_ES3_BIT_KHR) {
              if (highestEsVersion < 3) {
                highestEsVersion = 3;
                config = configs[i];
              }
            } else if ((value[0] & EGL14.EGL_OPENGL_ES2_BIT) == EGL14.EGL_OPENGL_ES2_BIT) {
              if (highestEsVersion < 2) {
                highestEsVersion = 2;
                config = configs[i];
              }
            } else if ((value[0] & EGL14.EGL_OPENGL_ES_BIT) == EGL14.EGL_OPENGL_ES_BIT) {
              if (highestEsVersion < 1) {
                highestEsVersion = 1;
                config = configs[i];
              }
            }
          }
        }
        // The cache is set before the GPU strings are read, so it keeps them null if reading
        // fails.
        glesData = new GlesData();
        glesData.highestEsVersion = highestEsVersion;
        addGpuData(egl, display, config, glesData);
        return glesData;
      } finally {
        // This runs only after addGpuData has joined its thread, so the display is not torn down
        // while still in use.
        egl.eglTerminate(display);
      }
    }
    return null;
  }
  
  private static void addGpuData(final EGL10 egl, final EGLDisplay display,
      final EGLConfig config, final GlesData data) {
    // EGL makes a context current per thread, so a fresh thread leaves the caller's current
    // context untouched.
    Thread t = new Thread() {
      @Override
      public void run() {
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
        if (context != null) {
          EGLSurface pbuffer = null;
          try {
            // A 16x16 pbuffer only gives the context a surface to be made current on.
            int[] surfaceAttribs = new int[] {
              EGL10.EGL_WIDTH, 16,
              EGL10.EGL_HEIGHT, 16,
              EGL10.EGL_NONE
            };
            pbuffer = egl.eglCreatePbufferSurface(display, config, surfaceAttribs);
            if (egl.eglMakeCurrent(display, pbuffer, pbuffer, context)) {
              data.gpuVendor = GLES10.glGetString(GLES10.GL_VENDOR);
              data.gpuRenderer = GLES10.glGetString(GLES10.GL_RENDERER);
            }
          } finally {
            // The context is released before it and the surface are destroyed.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
            if (pbuffer != null) egl.eglDestroySurface(display, pbuffer);
            egl.eglDestroyContext(display, context);
          }
        }
      }
    };
    t.start();
    try {
      t.join();
    } catch (InterruptedException ie) {
      // An interrupt while waiting becomes an unchecked exception.
      throw new RuntimeException(ie);
    }
  }
  
  // true if needle occurs in the space-separated list as a whole entry
  private static boolean hasExtension(String haystack, String needle) {
    int offset = -1;
    boolean found = false;
    
    offset = haystack.indexOf(needle);
    while (offset >= 0) {
        offset += needle.length();
        // In "EGL_KHR_create_context_x EGL_KHR_create_context", the first match is followed by '_'
        // and rejected; the second ends the string and counts.
        if (offset == haystack.length() || (haystack.charAt(offset) == ' ')) {
          found = true;
          break;
        }
        offset = haystack.indexOf(needle, offset);
    }
    return found;
  }
}
