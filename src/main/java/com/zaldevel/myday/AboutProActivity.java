/*
 * Shows a four-slide pager promoting the full version. Every slide has the same call-to-action
 * button, which opens the store listing. On start it logs an analytics event with the slide
 * requested through the "slide" intent extra. On the first scroll callback it jumps to that slide.
 */
package com.zaldevel.myday;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

public class AboutProActivity extends IntroActivity implements View.OnClickListener {
    /**
     * Values for the "slide" extra. Each one equals the position at which its slide is added in
     * onCreate, for example SLIDE_BACKUP is the third slide, at index 2.
     */
    public static final int SLIDE_AD = 0;
    public static final int SLIDE_SYNC_CAL = 1;
    public static final int SLIDE_BACKUP = 2;
    public static final int SLIDE_FINGERPRINT = 3;

    /**
     * Becomes true once the requested slide has been shown, so the jump happens only once.
     */
    boolean scrolled = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        // A missing extra falls back to SLIDE_AD, the first slide.
        bundle.putInt("page", this.getIntent().getIntExtra("slide", SLIDE_AD));
        firebaseAnalytics.logEvent("about_pro_activity_start", bundle);

        setButtonBackVisible(true);
        setButtonBackFunction(1);
        setButtonNextVisible(true);
        setButtonNextFunction(2);
        setButtonCtaVisible(true);

        // Each slide registers this activity as its button listener, so onClick serves all four
        // slides.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.slide_1_text)
                .image(R.drawable.ic_action_not_interested)
                .background(R.color.material_red_500)
                .backgroundDark(R.color.material_red_700)
                .scrollable(false)
                .buttonCtaClickListener(this)
                .buttonCtaLabel(R.string.activity_full_version)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.slide_4_text)
                .image(R.drawable.ic_action_sync)
                .background(R.color.material_teal_500)
                .backgroundDark(R.color.material_teal_700)
                .scrollable(false)
                .buttonCtaClickListener(this)
                .buttonCtaLabel(R.string.activity_full_version)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.slide_2_text)
                .description(R.string.slide_2_desc)
                .image(R.drawable.ic_action_settings_backup_restore)
                .background(R.color.material_indigo_500)
                .backgroundDark(R.color.material_indigo_700)
                .scrollable(false)
                .buttonCtaClickListener(this)
                .buttonCtaLabel(R.string.activity_full_version)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.slide_3_text)
                .description(R.string.slide_3_desc)
                .image(R.drawable.ic_action_fingerprint)
                .background(R.color.material_green_500)
                .backgroundDark(R.color.material_green_700)
                .scrollable(false)
                .buttonCtaClickListener(this)
                .buttonCtaLabel(R.string.activity_full_version)
                .build());

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Jump to the requested slide on the first scroll callback
                if (!scrolled) {
                    goToSlide(getIntent().getIntExtra("slide", SLIDE_AD));
                    // Without this flag, every scroll callback, including those from the user's
                    // own swipes, would snap back to the requested slide.
                    scrolled = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        // Records which slide the user was on when tapping the buy button.
        bundle.putInt("page", getCurrentSlidePosition());
        firebaseAnalytics.logEvent("about_pro_buy_click", bundle);

        try {
            this.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.zaldevel.myday&utm_source=freeapp")));
        } catch (ActivityNotFoundException anfe) {
            this.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.zaldevel.myday&utm_source=freeapp")));
        }
    }
}
