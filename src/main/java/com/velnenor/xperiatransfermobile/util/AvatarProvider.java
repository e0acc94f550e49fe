/*
 * Produces square contact avatar bitmaps from one lazily created instance shared by the whole
 * process. The constructor reads the pixel size from a dimension resource, sets up a RenderTarget,
 * links its artistic layer to its background layer and attaches a Renderer. getAvatar gets or
 * builds an InitialsBuffer through getCachedImage, draws it into the artistic layer, then renders
 * the target into a new bitmap. The render target, its layers and the cache are held in fields and
 * shared by every call.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velnenor.avatar.RenderTarget;
import com.velnenor.initials.Initials;
import com.velnenor.initials.InitialsBuffer;
import com.velnenor.layers.ArtisticLayer;
import com.velnenor.layers.BackgroundLayer;
import com.velnenor.layers.LayerType;
import com.velnenor.avatar.render.Renderer;
import com.velnenor.xperiatransfermobile.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A singleton class for providing contact avatar images.
 */
public class AvatarProvider {

    /**
     * Layered render target; each getAvatar call renders its current state into a new bitmap.
     */
    private final RenderTarget generator;
    private final ArtisticLayer artisticFilter;
    private final Map<String, InitialsBuffer> imageCache;

    /**
     * Width and height in pixels of every rendered avatar, taken from the contact badge dimension.
     */
    private final int avatarSize;

    public static AvatarProvider getInstance(Context applicationContext) {
        // Locking on the class makes the null check and the creation atomic, so concurrent first
        // calls build one instance.
        synchronized (AvatarProvider.class) {
            if (instance == null) {
                // Only the application context is passed on, so the singleton holds no Activity
                // that a caller passed in.
                instance = new AvatarProvider(applicationContext.getApplicationContext());
            }
            return instance;
        }
    }

    private AvatarProvider(Context context) {
        this(context, R.dimen.contact_badge_size);
    }

    private AvatarProvider(Context context, int avatarDimensionResource) {

        avatarSize = context.getResources().getDimensionPixelSize(avatarDimensionResource);
        generator = new RenderTarget();
        generator.setup(context, 8, 8, 8, 8, 0, 0, avatarSize, avatarSize);

        BackgroundLayer backgroundFilter = (BackgroundLayer) generator
                .getLayer(LayerType.BACKGROUND);
        // Kept as a field because getAvatar draws initials into it; if either layer lookup gives
        // null, the link below and later initials drawing are skipped.
        artisticFilter = (ArtisticLayer) generator.getLayer(LayerType.ARTISTIC);

        if (artisticFilter != null && backgroundFilter != null) {
            artisticFilter.draw(backgroundFilter);
        }

        generator.setRenderer(new Renderer(context));

        imageCache = new HashMap<>();
    }

    /**
     * The key is uri when it is non-empty, otherwise rawContact. If both are empty, nothing is
     * stored and the image is made again on each call. The map only grows; entries are never
     * removed.
     */
    private InitialsBuffer getCachedImage(String rawContact, String callLogNumber, String uri) {

        String cacheKey = TextUtils.isEmpty(uri) ? rawContact : uri;

        if (!imageCache.containsKey(cacheKey)) {
            InitialsBuffer image = createImage(rawContact, callLogNumber, uri);
            cacheImage(rawContact, uri, image);
            return image;
        }

        return imageCache.get(cacheKey);
    }

    private void cacheImage(String rawContact, String uri, InitialsBuffer bitmap) {
        if (!TextUtils.isEmpty(uri)) {
            imageCache.put(uri, bitmap);
        } else if (!TextUtils.isEmpty(rawContact)) {
            imageCache.put(rawContact, bitmap);
        }
    }

    private InitialsBuffer createImage(String callLogName, String callLogNumber, String uri) {
        return Initials.fromContact(callLogName, callLogNumber, uri);
    }

    public Bitmap getAvatar(String rawContactName, String callLogNumber, String uri) {

        InitialsBuffer buffer = getCachedImage(rawContactName, callLogNumber, uri);

        // A new ARGB_8888 bitmap is made on every call, so each caller gets its own result while
        // the cached buffer is reused.
        Bitmap outBitmap = Bitmap.createBitmap(avatarSize, avatarSize,
                Bitmap.Config.ARGB_8888);

        if (artisticFilter != null) {
            // The buffer must be drawn before render, or the output would still show the previous
            // call's initials.
            artisticFilter.drawInitials(buffer);
        }
        generator.render(outBitmap);
        return outBitmap;
    }

    private static AvatarProvider instance;

}
