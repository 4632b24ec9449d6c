/*
 * Stand-in for material-intro's SimpleSlide (com.heinrichreimersoftware.materialintro.slide),
 * which no registry serves. One page for IntroActivity: title, description, image, background
 * colours and a call-to-action button's label and listener, each a resource id (0 when unset).
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.view.View;

public class SimpleSlide {

    private final int title;
    private final int description;
    private final int image;
    private final int background;
    private final int backgroundDark;
    private final boolean scrollable;
    private final int buttonCtaLabel;
    private final View.OnClickListener buttonCtaClickListener;

    private SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        image = builder.image;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        scrollable = builder.scrollable;
        buttonCtaLabel = builder.buttonCtaLabel;
        buttonCtaClickListener = builder.buttonCtaClickListener;
    }

    public int getTitle() {
        return title;
    }

    public int getDescription() {
        return description;
    }

    public int getImage() {
        return image;
    }

    public int getBackground() {
        return background;
    }

    public int getBackgroundDark() {
        return backgroundDark;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public int getButtonCtaLabel() {
        return buttonCtaLabel;
    }

    public View.OnClickListener getButtonCtaClickListener() {
        return buttonCtaClickListener;
    }

    public static class Builder {

        private int title;
        private int description;
        private int image;
        private int background;
        private int backgroundDark;
        private boolean scrollable = true;
        private int buttonCtaLabel;
        private View.OnClickListener buttonCtaClickListener;

        public Builder title(int titleRes) {
            title = titleRes;
            return this;
        }

        public Builder description(int descriptionRes) {
            description = descriptionRes;
            return this;
        }

        public Builder image(int imageRes) {
            image = imageRes;
            return this;
        }

        public Builder background(int colorRes) {
            background = colorRes;
            return this;
        }

        public Builder backgroundDark(int colorRes) {
            backgroundDark = colorRes;
            return this;
        }

        public Builder scrollable(boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        public Builder buttonCtaLabel(int labelRes) {
            buttonCtaLabel = labelRes;
            return this;
        }

        public Builder buttonCtaClickListener(View.OnClickListener listener) {
            buttonCtaClickListener = listener;
            return this;
        }

        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
