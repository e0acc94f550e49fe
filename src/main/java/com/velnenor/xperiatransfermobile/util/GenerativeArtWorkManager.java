/*
 * Renders square contact placeholder bitmaps with a generative artwork library held by one
 * process-wide instance. The constructor sets the library up once with a background and an
 * artistic layer, links the artistic layer's colour changes to the background, and applies a
 * circle-pattern settings object. Each render resolves symbols from the contact's name fields and
 * caches them by nickname or, failing that, first name. It then sets them on the shared artistic
 * layer and draws into a new bitmap.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velnenor.generativeartwork.GenerativeArtWork;
import com.velnenor.generativeartwork.helper.OutputSymbols;
import com.velnenor.generativeartwork.helper.SymbolsUtils;
import com.velnenor.generativeartwork.layers.ArtisticLayer;
import com.velnenor.generativeartwork.layers.BackgroundLayer;
import com.velnenor.generativeartwork.layers.LayerType;
import com.velnenor.generativeartwork.settings.CirclePatterSetupW17_2;
import com.velnenor.xperiatransfermobile.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A class which abstracts away the sdk and caches the symbols
 * previously resolved for contacts.
 */
public class GenerativeArtWorkManager {
    private static GenerativeArtWorkManager sInstance;
    /**
     * Pixel size of the square bitmap, read once from a dimension resource.
     */
    private final int mContactPhotoSize;
    private final GenerativeArtWork mGenerativeArtWork;
    private final ArtisticLayer mArtisticLayer;
    /**
     * Keyed by nickname when present, else by first name. The last name is not part of the key, so
     * contacts sharing a key reuse the first symbols resolved.
     */
    private final Map<String, OutputSymbols> mGawContactMap;

    private GenerativeArtWorkManager(Context context) {
        // Defaults the photo size to the contact badge dimension.
        this(context, R.dimen.contact_badge_size);
    }

    private GenerativeArtWorkManager(Context context, int gawContactSizeResId) {
        mContactPhotoSize = context.getResources().getDimensionPixelSize(gawContactSizeResId);
        mGenerativeArtWork = new GenerativeArtWork();
        mGenerativeArtWork.initLibrary(context, 8, 8, 8, 8,
                0, 0,
                mContactPhotoSize, mContactPhotoSize);
        BackgroundLayer backgroundLayer = (BackgroundLayer) mGenerativeArtWork
                .addLayer(LayerType.BACKGROUND);
        mArtisticLayer = (ArtisticLayer) mGenerativeArtWork.addLayer(LayerType.ARTISTIC);
        // The addLayer results are cast and may be null, so the colour link is made only when both
        // layers exist.
        if (mArtisticLayer != null && backgroundLayer != null) {
            mArtisticLayer.registerColorChangeListener(backgroundLayer);
        }
        mGenerativeArtWork.setSettings(new CirclePatterSetupW17_2(context));
        // Map to cache OutputSymbols per contact
        mGawContactMap = new HashMap<>();
    }

    private OutputSymbols getGawCharsForContact(String firstName, String lastName, String nickName) {
        // If both nickname and first name are empty, addOutputSymbolsToMap stores nothing, so
        // symbols are resolved again on every call.
        final String cacheKey = TextUtils.isEmpty(nickName) ? firstName : nickName;
        // Check if OutputSymbols is stored in map , if not get it and add it to map
        if (!mGawContactMap.containsKey(cacheKey)) {
            OutputSymbols gawChars = this.resolveGawChars(firstName, lastName, nickName);
            addOutputSymbolsToMap(firstName, nickName, gawChars);
            return gawChars;
        }
        return mGawContactMap.get(cacheKey);
    }

    private void addOutputSymbolsToMap(String firstName, String nickName, OutputSymbols gawChars) {
        if (!TextUtils.isEmpty(nickName)) {
            mGawContactMap.put(nickName, gawChars);
        } else if (!TextUtils.isEmpty(firstName)) {
            mGawContactMap.put(firstName, gawChars);
        }
    }

    private OutputSymbols resolveGawChars(String firstName, String lastName, String nickName) {
        return SymbolsUtils.getSymbolsFromFields(firstName, lastName, nickName);
    }

    /**
     * Allocates a new square ARGB_8888 bitmap of mContactPhotoSize on every call. The shared
     * artistic layer keeps the letters of the latest call, and the library renders from them.
     */
    public Bitmap renderGawPhoto(String firstName, String lastName, String nickName) {
        OutputSymbols gawChars = getGawCharsForContact(firstName, lastName, nickName);
        final Bitmap gawBitmap = Bitmap
                .createBitmap(mContactPhotoSize, mContactPhotoSize, Bitmap.Config.ARGB_8888);
        if (mArtisticLayer != null) {
            mArtisticLayer.setLetters(gawChars);
        }

        mGenerativeArtWork.render(gawBitmap);
        return gawBitmap;
    }

    public static GenerativeArtWorkManager getInstance(Context context) {
        // Locking on the class means concurrent first calls build only one instance.
        synchronized (GenerativeArtWorkManager.class) {
            if (sInstance == null) {
                // The application context is passed so the singleton does not hold on to the
                // caller's context.
                sInstance = new GenerativeArtWorkManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }
}
