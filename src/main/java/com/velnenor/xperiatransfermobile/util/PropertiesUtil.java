package com.velnenor.xperiatransfermobile.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings the app ships with (res/raw/xt_properties): server URLs, API keys and
 * signing certificates, stored as property_1 ... property_12. For the server URLs alone
 * (property_3, property_5) a Java system property named "xt." + key overrides the shipped value,
 * so runs can point the app at a server on this machine; the signing certificates stay as shipped.
 */
public class PropertiesUtil {

    private static PropertiesUtil instance;

    private Properties properties;

    public static synchronized PropertiesUtil getInstance() {
        if (instance == null) {
            instance = new PropertiesUtil();
        }
        return instance;
    }

    public synchronized String getProperty(String key, Context context) {
        String override = System.getProperty("xt." + key);
        if (override != null && (key.equals("property_3") || key.equals("property_5"))) {
            return override;
        }
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = context.getResources().openRawResource(R.raw.xt_properties)) {
                loaded.load(in);
            } catch (IOException e) {
                TransferLogger.error("Could not read properties", e);
            }
            properties = loaded;
        }
        return properties.getProperty(key, "");
    }
}
