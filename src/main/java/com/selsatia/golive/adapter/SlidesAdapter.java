/*
 * Pages an array of Slide objects in a ViewPager, building each page view fresh when the pager
 * asks for it and removing it when the pager destroys it. The object handed to the pager is the
 * page view itself, which is why isViewFromObject compares by identity. Each slide's flags decide
 * whether its logo, center image and bottom image show.
 */
package com.selsatia.golive.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.golive.R;
import com.selsatia.golive.model.Slide;
import com.squareup.picasso.Picasso;

public class SlidesAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final Slide[] slides;

    public SlidesAdapter(Context context, Slide[] slides) {
        inflater = LayoutInflater.from(context);
        this.slides = slides;
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the pager shows no pages.
        return slides != null ? slides.length : 0;
    }

    public Slide getItem(int position) {
        // Out-of-range positions yield null instead of throwing.
        return position >= 0 && position < getCount() ? slides[position] : null;
    }


    private View getView(int position) {
        View view = inflater.inflate(R.layout.ui_slide, null, false);

        Slide slide = getItem(position);

        View ivLogo = view.findViewById(R.id.slide_logo);
        ivLogo.setVisibility(slide.isNeedShowLogo() ? View.VISIBLE : View.GONE);

        TextView tvTitle = (TextView) view.findViewById(R.id.slide_title);
        tvTitle.setText(slide.getTitle());

        ImageView ivCenterImage = (ImageView) view.findViewById(R.id.slide_image);

        // The center image is loaded through Picasso from the slide's image id, while the bottom
        // image below is set as a resource directly; either view is hidden when its slide has
        // none.
        if (slide.isHaveImage()) {
            Picasso.get().load(slide.getImageId()).into(ivCenterImage);
        } else {
            ivCenterImage.setVisibility(View.GONE);
        }

        ImageView ivBottomImage = (ImageView) view.findViewById(R.id.slide_image_bottom);
        if (slide.isHaveBottomImage()) {
            ivBottomImage.setImageResource(slide.getBottomImageId());
        } else {
            ivBottomImage.setVisibility(View.GONE);
        }

        TextView tvText = (TextView) view.findViewById(R.id.slide_text);
        tvText.setText(slide.getText());

        return view;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The container must be a ViewPager for this cast; the new page is added to it and
        // returned as the key that destroyItem later removes.
        ViewPager vp = (ViewPager) container;
        View view = getView(position);
        vp.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
