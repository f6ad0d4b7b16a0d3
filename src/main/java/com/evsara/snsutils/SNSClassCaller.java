package com.evsara.snsutils;

import android.util.Log;

import java.lang.reflect.Method;

public class SNSClassCaller
{
	// Calls the public method of obj named methodName whose parameters take args, by reflection.
	// Returns its result, or null when there is no such method or the call fails.
	public static Object callObjectMethod(Object obj, String methodName, Object... args)
	{
		try {
			for (Method m : obj.getClass().getMethods()) {
				if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
					return m.invoke(obj, args);
				}
			}
			Log.i("SNSClassCaller", "no method " + methodName + " in " + obj.getClass().getName());
		} catch (Exception e) {
			Log.i("SNSClassCaller", "call " + methodName + " failed: " + e);
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args)
	{
		if (types.length != args.length) return false;
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i]) && !types[i].isPrimitive()) return false;
		}
		return true;
	}
}
