/*
 * Builds an AndroidActivityListener whose callbacks forward, through reflection, to public methods
 * of a class loaded by name, invoked with no receiver as static methods. For each callback, the
 * parameter types come from the AndroidActivityListener method of the same name. A handler with
 * exactly those types is preferred, then one without the first parameter, and otherwise the
 * callback does nothing. Every call goes through callFunctionOrLog, so a failing handler is logged
 * and yields null, which the key callbacks turn into false.
 */
package com.nordanix.plugins.aunityinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory functions for the {@link AndroidActivityListener} class.
 */
public class AndroidActivityListeners 
{
	/**
	 * Common call target for each callback; implementations may throw, and callers rely on
	 * callFunctionOrLog to absorb that.
	 */
	private interface FunctionProxy
	{
		Object call(Object ... args) throws Exception;
	}
	
	private static class AndroidActivityListenerImpl extends AndroidActivityListener
	{
		private final Logger _log = LoggerFactory.getLogger("com.nordanix.plugins.aunityinstaller.AndroidActivityListeners$AndroidActivityListenerImpl");
		
		/**
		 * One proxy per callback, resolved once in the constructor; a handler absent from the
		 * target class becomes an EmptyFunction rather than null, so the callbacks never need a
		 * null check.
		 */
		private final FunctionProxy onKeyDown;
		private final FunctionProxy onKeyUp;
		private final FunctionProxy onRestart;
		private final FunctionProxy onStart;
		private final FunctionProxy onStop;
		private final FunctionProxy onPause;
		private final FunctionProxy onResume;
		private final FunctionProxy onSaveInstanceState;
		private final FunctionProxy onActivityResult;
		
		/**
		 * Resolves every handler eagerly; getMethodParameterTypes throws IllegalArgumentException
		 * for a name that is not a public method of AndroidActivityListener, so such a name fails
		 * at construction rather than at callback time.
		 */
		public AndroidActivityListenerImpl(Class<?> clazz)
		{
			onKeyDown = createFunction(clazz, AndroidActivityListener.class, "onKeyDown"); 
			onKeyUp = createFunction(clazz, AndroidActivityListener.class, "onKeyUp");
			onRestart = createFunction(clazz, AndroidActivityListener.class, "onRestart");
			onStart = createFunction(clazz, AndroidActivityListener.class, "onStart");
			onStop = createFunction(clazz, AndroidActivityListener.class, "onStop");
			onPause = createFunction(clazz, AndroidActivityListener.class, "onPause");
			onResume = createFunction(clazz, AndroidActivityListener.class, "onResume");
			onSaveInstanceState = createFunction(clazz, AndroidActivityListener.class, "onSaveInstanceState");
			onActivityResult = createFunction(clazz, AndroidActivityListener.class, "onActivityResult");
		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
		{			
			// A missing handler, a handler returning void or a thrown exception all give null,
			// which becomes false so the event is not treated as consumed.
			Boolean res = (Boolean)callFunctionOrLog(_log, onKeyDown, activity, keyCode, event);
			return res != null
					? res
					: false;
		}

		@Override
		public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event)
		{
			Boolean res = (Boolean)callFunctionOrLog(_log, onKeyUp, activity, keyCode, event);
			return res != null
					? res
					: false;
		}

		@Override
		public void onRestart(Activity activity)
		{
			callFunctionOrLog(_log, onRestart, activity);
		}

		@Override
		public void onStart(Activity activity)
		{
			callFunctionOrLog(_log, onStart, activity);
		}

		@Override
		public void onStop(Activity activity)
		{
			callFunctionOrLog(_log, onStop, activity);
		}

		@Override
		public void onPause(Activity activity)
		{
			callFunctionOrLog(_log, onPause, activity);
		}

		@Override
		public void onResume(Activity activity)
		{
			callFunctionOrLog(_log, onResume, activity);
		}

		@Override
		public void onSaveInstanceState(Activity activity, Bundle outState)
		{
			callFunctionOrLog(_log, onSaveInstanceState, activity, outState);
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
		{
			callFunctionOrLog(_log, onActivityResult, activity, requestCode, resultCode, data);
		}
	}
	
	private static class EmptyFunction implements FunctionProxy
	{
		@Override
		public Object call(Object ... args)
		{
			return null;
		}
	}
	
	/**
	 * Passes the arguments unchanged with a null receiver, so only a static method can be called;
	 * invocation failures reach callFunctionOrLog as exceptions.
	 */
	private static class StaticMethodProxy implements FunctionProxy
	{
		private final Method method;
		
		public StaticMethodProxy(Method method)
		{
			this.method = method;
		}

		@Override
		public Object call(Object ... args) 
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
		{
			return method.invoke(null, args);
		}		
	}
	
	private static class StaticMethodOptionalFirstArgumentProxy implements FunctionProxy
	{
		private final Method method;
		
		public StaticMethodOptionalFirstArgumentProxy(Method method)
		{
			this.method = method;
		}

		@Override
		public Object call(Object ... args) 
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
		{
			// Drops the first argument, e.g. (activity, keyCode, event) becomes (keyCode, event)
			// for a handler declared as onKeyDown(int, KeyEvent).
			Object[] argsWithoutFirst = new Object[args.length - 1];
			System.arraycopy(args, 1, argsWithoutFirst, 0, argsWithoutFirst.length);
			return method.invoke(null, argsWithoutFirst);
		}		
	}
	
	/**
	 * Looks up a public method with the exact parameter list first, and on a miss tries the list
	 * without its first type; if neither exists, or the list is empty, a no-op proxy is returned.
	 */
	private static FunctionProxy createFunction(Class<?> clazz, String name, Class<?> ... parameters)
	{
		try
		{
			Method method = clazz.getMethod(name, parameters);
			return new StaticMethodProxy(method);
		}
		catch (NoSuchMethodException ex)
		{
			try 
			{				
				// Fall back to a static method that omits the first argument.
				if (parameters.length > 0)
				{
					Class<?> [] parametersWithoutFirst = new Class<?>[parameters.length - 1];
					System.arraycopy(parameters, 1, parametersWithoutFirst, 0, parametersWithoutFirst.length);
					
					Method method = clazz.getMethod(name, parametersWithoutFirst);
					return new StaticMethodOptionalFirstArgumentProxy(method);
				}
			}
			catch (NoSuchMethodException ex2)
			{				
			}
			
			// Reached when there is no exact match and either no first parameter to drop or no
			// match for the shorter list either, e.g. a class with neither onRestart(Activity) nor
			// onRestart().
			return new EmptyFunction();
		}
	}
	
	private static FunctionProxy createFunction(Class<?> clazz, Class<?> iface, String name)
	{
		return createFunction(clazz, name, getMethodParameterTypes(iface, name));
	}
	
	/**
	 * Returns the proxy's result, or null after logging when the call throws, so handler failures
	 * never propagate into the activity's callbacks.
	 */
	private static Object callFunctionOrLog(Logger log, FunctionProxy f, Object ... parameters)
	{
		try
		{
			return f.call(parameters);
		}
		catch (Exception ex)
		{
			log.error("Failed to call method", ex);
		}
		
		return null;
	}
	
	/**
	 * Matches on the name alone and returns the parameter types of the first public method found
	 * in getMethods order; a name with no match raises IllegalArgumentException with an English
	 * message.
	 */
	private static Class<?>[] getMethodParameterTypes(Class<?> clazz, String methodName)
	{
		for (Method method : clazz.getMethods())
		{
			if (methodName.equals(method.getName()))
			{
				return method.getParameterTypes();
			}
		}
		
		String message = String.format(Locale.ENGLISH, "No method %s in class %s", methodName, clazz.getName());
		throw new IllegalArgumentException(message);
	}
	
	/**
	 * Class.forName loads and initializes the named class; ClassNotFoundException propagates to
	 * the caller, and the handler lookups then run in the constructor.
	 */
	public static AndroidActivityListener createStaticListener(String className) throws ClassNotFoundException
	{
		Class<?> clazz = Class.forName(className);
		return new AndroidActivityListenerImpl(clazz);
	}
}
