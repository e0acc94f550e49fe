/*
 * Pushes style values from a PropertyStore into a list of layers in two passes. First,
 * updateColors gives each layer colors computed from the first palette entry, plus its gradient
 * geometry or letter transform. Then update builds, for every palette entry, one set of background
 * and one set of letter colors and hands these tables to the layers as frames, which both layer
 * types apply from index 0 at once. Each helper loads the keys it reads before calling get.
 */
package com.velnenor.layers;

import java.util.ArrayList;

import com.velnenor.avatar.style.ColorPoint;
import com.velnenor.avatar.style.PropertyStore;
import com.velnenor.avatar.style.PropertyStore.Key;

public final class LayerUpdater {
    public static void update(ArrayList<Layer> layers, PropertyStore store) {
        store.load(Key.PaletteColors);
        store.load(Key.GradientColorPoints);
        store.load(Key.LetterColorPoints);
        final int[] backgroundFrameSizes = new int[3];
        final int[] artisticFrameSizes = new int[3];

        int backgroundSizeIndex = 0, artisticSizeIndex = 0;

        // Get all pre-computed colors
        int[] paletteColors = (int[]) store.get(
                Key.PaletteColors);

        // Runs before the tables are built, so gradient ranges, angle and the letter transform get
        // set even though setFrames only changes colors.
        updateColors(layers, store);

        ColorPoint[] backgroundColors = (ColorPoint[]) store.get(
                Key.GradientColorPoints);
        ColorPoint[] artisticColors = (ColorPoint[]) store.get(
                Key.LetterColorPoints);

        // Tables are indexed [palette entry][color point][4 floats]; with 5 palette colors and 3
        // gradient points backgroundFrames is 5×3×4.
        backgroundFrameSizes[backgroundSizeIndex++] = paletteColors.length;
        backgroundFrameSizes[backgroundSizeIndex++] = backgroundColors.length;
        backgroundFrameSizes[backgroundSizeIndex++] = 4;
        float[][][] backgroundFrames = new float[backgroundFrameSizes[0]]
                [backgroundFrameSizes[1]]
                [backgroundFrameSizes[2]];

        artisticFrameSizes[artisticSizeIndex++] = paletteColors.length;
        artisticFrameSizes[artisticSizeIndex++] = artisticColors.length;
        artisticFrameSizes[artisticSizeIndex++] = 4;
        float[][][] artisticFrames = new float[artisticFrameSizes[0]]
                [artisticFrameSizes[1]]
                [artisticFrameSizes[2]];

        // Row index matches the palette index in both tables, so one frame key chosen by
        // ArtisticLayer selects the same palette entry in both layers.
        for (int index = 0; index < paletteColors.length; ++index) {

            // Background colors
            for (int offset = 0; offset < backgroundColors.length; ++offset) {
                backgroundColors[offset].computeColor(
                        paletteColors[index], backgroundFrames[index][offset]);
            }

            // Artistic colors
            for (int offset = 0; offset < artisticColors.length; ++offset) {
                artisticColors[offset].computeColor(
                        paletteColors[index], artisticFrames[index][offset]);
            }
        }

        // setFrames also applies frame 0, which is computed from the same first palette entry that
        // updateColors used.
        for (Layer layer: layers) {
            switch (layer.getType()) {
                case BACKGROUND:
                    ((BackgroundLayer)layer).setFrames(backgroundFrames);
                    break;
                case ARTISTIC:
                    ((ArtisticLayer)layer).setFrames(artisticFrames);
                    break;
            }
        }
    }

    private static void updateColors(ArrayList<Layer> layers, PropertyStore store) {
        store.load(Key.PaletteColors);

        int[] paletteColors = (int[]) store.get(Key.PaletteColors);
        // The first palette entry is what is passed on as paletteColor. An empty palette throws
        // here.
        int firstPaletteColor = paletteColors[0];

        for (Layer layer: layers) {
            switch (layer.getType()) {
                case BACKGROUND:
                    updateBackgroundColors((BackgroundLayer) layer, firstPaletteColor, store);
                    break;
                case ARTISTIC:
                    updateArtisticColors((ArtisticLayer) layer, firstPaletteColor, store);
                    break;
            }
        }
    }

    private static void updateBackgroundColors(BackgroundLayer layer,
                                               int paletteColor, PropertyStore store) {
        store.load(Key.GradientColorPoints);
        store.load(Key.GradientRanges);
        store.load(Key.GradientAngle);

        // Get all color keyPoints
        ColorPoint[] colorPoints = (ColorPoint[]) store.get(
                Key.GradientColorPoints);

        // One four-float row per gradient color point, each filled by computeColor from the single
        // palette color.
        float[][] bgColors = new float[colorPoints.length][4];
        // Calculate all background colors
        for (int colorKeyIndex = 0; colorKeyIndex < colorPoints.length; ++colorKeyIndex) {
            colorPoints[colorKeyIndex].computeColor(paletteColor, bgColors[colorKeyIndex]);
        }

        layer.setColors(bgColors);
        layer.setRanges((float[]) store.get(Key.GradientRanges));
        // store.get must hold a Float here; the cast unboxes it and throws ClassCastException for
        // any other type.
        layer.setAngle((float) store.get(Key.GradientAngle));
    }

    private static void updateArtisticColors(ArtisticLayer layer,
                                             int paletteColor, PropertyStore store) {
        store.load(Key.LetterColorPoints);
        store.load(Key.LetterAngle);
        store.load(Key.LetterXOffset);
        store.load(Key.LetterYOffset);
        store.load(Key.LetterScale);

        // Get all color keyPoints
        ColorPoint[] colorPoints = (ColorPoint[]) store.get(
                Key.LetterColorPoints);

        float[][] artColors = new float[colorPoints.length][4];
        // Calculate all letter colors
        for (int colorKeyIndex = 0; colorKeyIndex < colorPoints.length; ++colorKeyIndex) {
            colorPoints[colorKeyIndex].computeColor(paletteColor, artColors[colorKeyIndex]);
        }

        layer.setColors(artColors);
        // setTransform rebuilds the letter matrix at once from these four values.
        layer.setTransform(
                (float) store.get(Key.LetterAngle),
                (float) store.get(Key.LetterXOffset),
                (float) store.get(Key.LetterYOffset),
                (float) store.get(Key.LetterScale));
    }
}
