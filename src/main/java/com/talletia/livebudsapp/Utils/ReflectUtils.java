/*
 * Reflection helpers: they invoke a public method by name, build an array of parameter types from
 * arguments, and read declared fields. loadMethod logs any failure and then rethrows it. The field
 * readers log failures and return Integer 0 instead of throwing.
 */
package com.talletia.livebudsapp.Utils;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class ReflectUtils {
    public static final String TAG = "ReflectUtils";


    /**
     * 利用Java反射机制, 集中管理所有函数调用 <br>
     * 只管调用函数, 不管构建实例.
     * @return 函数的返回值, 可能为NULL
     */
    public static Object loadMethod(String clazzName, Object obj,
                                     String methodName, Object[] params,
                                     Class[] paramTypes) throws Exception {
        try {
            // 获得相关类
            Class clazz = obj != null ? obj.getClass() : Class.forName(clazzName);
            // 获得相关方法
            return params != null ? clazz.getMethod(methodName, paramTypes).invoke(obj, params)
                    : clazz.getMethod(methodName).invoke(obj);
        } catch (InvocationTargetException e) {
            // Logs the exception thrown inside the invoked method rather than the reflection
            // wrapper, but rethrows the wrapper.
            Log.e(TAG, e.getTargetException().toString());
            throw e;
        } catch (Exception ex) {
            System.err.println(ex);
            throw ex;
        }
    }

    /**
     * 返回args列表中对象的类型, 供反射调用方法时使用.
     */
    public static Class[] getArgsClass(Object[] args) {
        if (args != null) {
            Class[] argsClass = new Class[args.length];

            for (int i = 0; i < args.length; i++) {
                // These are runtime classes, so a boxed argument gives Integer.class, and
                // getMethod will not match a method declared with an int parameter. A null element
                // throws NullPointerException.
                argsClass[i] = args[i].getClass();
                Log.d(TAG, "paramTypes[" + i + "]=" + argsClass[i].toString());
            }
            return argsClass;
        } else {
            return null;
        }
    }

    /**
     * 获取实例变量
     */
    public static Object get_instance_var(Object obj, String field_name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses, so an
            // inherited field is not found.
            Field field = obj.getClass().getDeclaredField(field_name);
            field.setAccessible(true);
            Object value = field.get(obj);
            return value;
        } catch (Exception ex) {
            Log.e(TAG, "get_instance_var  error:" + ex);
            ex.printStackTrace();
        }
        // The Integer 0 returned on failure looks the same as a field whose value is 0.
        return 0;
    }

    public static Object get_class_var(String clazzName , String field_name){
        try {
            Class clazz = Class.forName(clazzName);
            Field field = clazz.getDeclaredField(field_name);
            field.setAccessible(true);
            // Passing the Class object as the target only works for static fields; an instance
            // field makes get throw, which is caught here and turned into 0.
            Object value = field.get(clazz);
            return value;
        } catch (Exception ex) {
            Log.e(TAG, "get_class_var  error:" + ex);
            ex.printStackTrace();
        }
        return 0;
    }

}
