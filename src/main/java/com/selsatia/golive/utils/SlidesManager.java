/*
 * Builds the slide list from parallel resource arrays, where index i of each array describes slide
 * i. TV dongles read separate image arrays. A null context gives an empty array.
 */
package com.selsatia.golive.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.model.Slide;

import java.util.ArrayList;

public final class SlidesManager {

    private SlidesManager() {
        throw new IllegalAccessError("Utility class");
    }

    public static Slide[] createSlidesFromResources(final Context context) {
        if (context == null) {
            return new Slide[0];
        }

        final Resources resources = context.getResources();
        final int[] slideNeedShowLogo = resources.getIntArray(R.array.slide_need_show_logo);
        // A slide shows its logo when its slide_need_show_logo entry equals this integer.
        final int showLogoIndicator = resources.getInteger(R.integer.slide_need_show_logo);
        final String[] slideTitles = resources.getStringArray(R.array.slide_title);
        final TypedArray slideImages = resources.obtainTypedArray(
                App.isTvDongle() ? R.array.slide_image_tv : R.array.slide_image);
        final TypedArray slideImagesBottom = resources.obtainTypedArray(
                App.isTvDongle() ? R.array.slide_image_bottom_tv : R.array.slide_image_bottom);
        final String[] slideTexts = resources.getStringArray(R.array.slide_text);

        // Only indices present in all five arrays are used; with 10 titles and 9 images, 9 slides
        // are built and the extra title is ignored.
        final int slidesCount = Math.min(slideImagesBottom.length(),
                Math.min(Math.min(slideNeedShowLogo.length, slideTitles.length),
                        Math.min(slideImages.length(), slideTexts.length)));
        final ArrayList<Slide> slideArrayList = new ArrayList<>();

        for (int i = 0; i < slidesCount; ++i) {
            // Slides 6, 7 and 8 are left out when the TV guide feature is off, so the result
            // shrinks by up to three and later slides move down.
            if (((i == 6) || (i == 7) || (i == 8)) && !FeatureConfig.isFeatureTvGuideEnabled()) {
                continue;
            }

            // getResourceId yields 0 for an entry that is not a resource reference.
            slideArrayList.add(new Slide(slideNeedShowLogo[i] == showLogoIndicator,
                    slideTitles[i],
                    slideImages.getResourceId(i, 0),
                    slideImagesBottom.getResourceId(i, 0),
                    slideTexts[i]));
        }

        // TypedArrays must be recycled once they have been read.
        slideImages.recycle();
        slideImagesBottom.recycle();

        return slideArrayList.toArray(new Slide[0]);
    }

}
