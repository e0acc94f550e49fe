/*
 * Calls the MMS PduPersister by reflection. The class is looked up by name, an instance is
 * obtained from its getPduPersister(Context) factory, and its five-argument persist is invoked,
 * returning the resulting Uri.
 */
package com.velnenor.xperiatransfermobile.database;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Reflective MMS PDU persister. Wraps PduPersister via com.google.android.mms.pdu.
 */
public class MmsPersisterHelper extends ReflectionHelper {
    public static Uri persist(GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
                              HashMap<Uri, InputStream> readFrom, Context context)
            throws MmsException {
        try {
            Class clazz = Class.forName("com.google.android.mms.pdu.PduPersister");

            Method getPduPersister = getMethod(clazz, "getPduPersister", new Class[]{Context.class});
            Object persister = invokeMethod(getPduPersister, clazz, context);
            // Checks the instance's type only; the cast result is discarded, so a wrong type ends
            // in ClassCastException.
            clazz.cast(persister);

            Method persist = getMethod(clazz, "persist", new Class[]{GenericPdu.class, Uri.class,
                        boolean.class, boolean.class, HashMap.class});
            return (Uri) invokeMethod(persist, persister, pdu, uri, createThreadId, groupMmsEnabled, readFrom);

        } catch (ClassNotFoundException e) {
            // An IllegalArgumentException thrown from this catch clause skips the sibling handler
            // below, so a missing class is not logged.
            throw new IllegalArgumentException(e.getMessage(), e);

        } catch (IllegalArgumentException e) {
            // Logged, then rethrown unchanged.
            TransferLogger.error("Error accessing method: persist", e);
            throw e;
        }
    }
}
