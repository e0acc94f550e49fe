package com.velnenor.libxtadditionals.reflection;

import android.content.pm.UserInfo;
import android.os.UserManager;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Helper class to access UserManager stuff.
 */
public class UserManagerHelper extends ReflectionHelper {

    private static final String GET_USERS = "getUsers";

    /**
     * Prevent instantiation
     */
    private UserManagerHelper() {
        // nothing to do
    }

    /**
     * See {@link android.os.UserManager#getUsers()}.
     * @param userManager UserManager.
     * @return Returns a list of UserInfo For all users created.
     */
    @SuppressWarnings("unchecked")
    public static List<UserInfo> getUsers(UserManager userManager) {
        try {
            // getUsers takes no arguments, so no parameter types are given.
            Method m = getMethod(UserManager.class, GET_USERS);
            // The returned list is cast without element checks. A wrong element type only shows up
            // when an element is used.
            return (List<UserInfo>) invokeMethod(m, userManager);

        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + GET_USERS, e);
            throw e;
        }
    }
}
