/*
 * Gives static access to the hidden SqliteWrapper query, update and insert methods through
 * reflection. Each call looks the class and method up again, passes the class itself as the
 * invocation target, and casts the wrapped method's result to the expected type. A missing class
 * becomes an IllegalArgumentException that carries the original as its cause. An
 * IllegalArgumentException raised inside the try block is logged, then rethrown.
 */
package com.velnenor.xperiatransfermobile.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.lang.reflect.Method;

/**
 * Reflective SqliteWrapper helper. Wraps SqliteWrapper via android.database.
 */
public class SqliteWrapperHelper extends ReflectionHelper {

    public static Cursor query(Context context, ContentResolver resolver, Uri uri,
                               String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            Class clazz = Class.forName("android.database.sqlite.SqliteWrapper");

            Method query = getMethod(clazz, "query", new Class[]{Context.class, ContentResolver.class,
                    Uri.class, String[].class,  String.class, String[].class, String.class});
            // Arguments go in the same order as the parameter types listed in the lookup: context,
            // resolver, uri, projection, selection, selectionArgs, sortOrder.
            return (Cursor) invokeMethod(query, clazz, context, resolver, uri, projection, selection,
                                            selectionArgs, sortOrder);

        } catch (ClassNotFoundException e) {
            // Not logged, because an exception thrown inside one catch clause is not caught by the
            // next.
            throw new IllegalArgumentException(e.getMessage(), e);

        } catch (IllegalArgumentException e) {
            TransferLogger.error("Error accessing method: query", e);
            throw e;
        }
    }

    public static int update(Context context, ContentResolver resolver, Uri uri,
                             ContentValues values, String selection, String[] selectionArgs) {
        try {
            Class clazz = Class.forName("android.database.sqlite.SqliteWrapper");

            Method update = getMethod(clazz, "update", new Class[]{Context.class, ContentResolver.class,
                    Uri.class, ContentValues.class, String.class, String[].class});
            // The boxed Integer is unboxed to int on return, so a null from the call would surface
            // as NullPointerException.
            return (Integer) invokeMethod(update, clazz, context, resolver, uri, values, selection,
                    selectionArgs);

        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);

        } catch (IllegalArgumentException e) {
            TransferLogger.error("Error accessing method: update", e);
            throw e;
        }
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri,
                             ContentValues values) {
        try {
            Class clazz = Class.forName("android.database.sqlite.SqliteWrapper");

            Method insert = getMethod(clazz, "insert", new Class[]{Context.class, ContentResolver.class,
                    Uri.class, ContentValues.class});
            // Same pattern as query and update, with a four-parameter signature and a Uri result.
            return (Uri) invokeMethod(insert, clazz, context, resolver, uri, values);

        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);

        } catch (IllegalArgumentException e) {
            TransferLogger.error("Error accessing method: insert", e);
            throw e;
        }
    }
}
