/*
 * Extracts saved Wi-Fi networks with the base extraction flow, using a WifiExtractor in place of
 * the mapped ContentExtractor.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim;

import android.content.Context;

import com.velnenor.libxtadditionals.connectivity.WifiExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;

public class WifiNetworksExtractor extends PimExtractor {

  /**
   * Constructor for the Java Class WifiNetworksExtractor
   *
   * @param context       the applicationContext
   * @param contentConfig the contentConfig for the ContentType
   */
  public WifiNetworksExtractor(Context context,
                               AppEncryption contentConfig,
                               int mode) {
    // Fixes the content type to WIFI_NETWORKS, so all base-class checks and status mapping apply
    // to it.
    super(context, ContentType2.WIFI_NETWORKS, contentConfig, mode);
  }

  @Override
  protected ContentExtractor createExtractor() {
    // Created once and cached in the inherited field, which also keeps it as the instance that
    // start and cancel use.
    if (extractor == null) {
      extractor = new WifiExtractor();
    }
    return extractor;
  }

}
