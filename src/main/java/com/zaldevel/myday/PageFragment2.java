/*
 * Shows the notes page: a RecyclerView of notes loaded through NoteManager under one default
 * ShowRules, with the same remote-config-driven ad area as the plan page. onCreateView fetches
 * remote config, decides the ad area, builds the adapter, loads the notes and attaches everything
 * in order. The field notes is the shared state: notifyUpdate and notifyRemove reload it from
 * NoteManager and pass it to the adapter, and notifyUpdate also scrolls to the saved note. Unlike
 * the plan page, its reloads do not touch the host's calendar or any refresh control.
 */
package com.zaldevel.myday;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zaldevel.myday.adapter.NoteAdapter;
import com.zaldevel.myday.adapter.itemTouchHelper.MyItemTouchHelperCallback;
import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.model.NoteInfo;
import com.zaldevel.myday.view.AnimatedFragment;
import com.zaldevel.myday.view.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class PageFragment2 extends Fragment implements AnimatedFragment{
    public PageFragment2() {
    }

    /**
     * Notes shown by adapter1. Each reload assigns a new list from NoteManager and passes it to
     * setNoteList.
     */
    ArrayList<NoteInfo> notes = new ArrayList<NoteInfo>();
    NoteAdapter adapter1;
    public View rootView;

    /**
     * Default rules created once in onCreateView and never replaced here; every load reads them.
     */
    ShowRules showRules;

    FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_page2, null);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        HashMap<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put("ad_display", "t");
        mFirebaseRemoteConfig.setDefaults(remoteConfigDefaults);

        long cacheExpiration = 3600; // 1 hour in seconds.
        // If developer mode is enabled reduce cacheExpiration to 0 so that each fetch goes
        // to the server. This should not be used in release builds.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // showAd reruns on completion, whatever the result, so the ad area reflects activated
        // values after a successful fetch.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                            Utils.log("remote config data fetched successfully");

                        }
                        showAd();
                    }
                });

        // Runs at once with default or cached values, before the fetch returns.
        showAd();

        final EmptyRecyclerView recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recycler_view);

        //showRulesを設定
        showRules = new ShowRules();

        //adapterを設定
        adapter1 = new NoteAdapter(notes, getActivity());

        //ItemTouchHelperの設定
        ItemTouchHelper.Callback callback = new MyItemTouchHelperCallback(adapter1);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        //ItemDecorationの設定
        recyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dpToPixels(5, getActivity())));

        //アニメーションの時間を設定
        recyclerView.getItemAnimator().setAddDuration(500);
        recyclerView.getItemAnimator().setRemoveDuration(500);
        recyclerView.getItemAnimator().setMoveDuration(500);
        recyclerView.getItemAnimator().setChangeDuration(500);

        recyclerView.setHasFixedSize(true);

        //LayoutManagerの設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Loaded synchronously on the calling thread, before the adapter is attached.
        notes = NoteManager.loadNotes(getContext(), showRules);

        // onCreateView runs on the main thread, where runOnUiThread executes the Runnable
        // immediately, so the list is set before setAdapter below.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter1.setNoteList(notes);
            }
        });

        //アダプターを設定
        adapter1.setHasStableIds(true);
        recyclerView.setAdapter(adapter1);

        //ビューを設定
        recyclerView.setEmptyView(rootView.findViewById(R.id.viewIfEmpty));

        return rootView;
    }

    /**
     * Same decision as the plan page: ads need ad_display to equal "t"; otherwise both ad views
     * are set to GONE.
     */
    public void showAd() {
        Utils.log("ad_display="+mFirebaseRemoteConfig.getString("ad_display"));

        if("paid".equals("free") && mFirebaseRemoteConfig.getString("ad_display").equals("t")) {
            MobileAds.initialize(getActivity().getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

            final AdView adView = (AdView) rootView.findViewById(R.id.ad);
            final Button buttonAd = (Button) rootView.findViewById(R.id.buttonAd);
            final CardView cardViewAd = (CardView) rootView.findViewById(R.id.card_view);
            ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.imageView2);

            AdRequest.Builder builder = new AdRequest.Builder();
            adView.bringToFront();
            adView.loadAd(builder.build());

            // The card is a fallback: it is hidden when an ad loads and shown when loading fails.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // 広告が読み込まれたときの処理
                    cardViewAd.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    cardViewAd.setVisibility(View.VISIBLE);
                }
            });

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AboutProActivity.class);
                    startActivity(intent);

                }
            });

            buttonAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tries the store app first and falls back to the web page when no app handles
                    // the market scheme.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zaldevel.myday")));
                    } catch (ActivityNotFoundException anf) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.zaldevel.myday")));
                    }
                }
            });
        }
        else {
            AdView adView = (AdView) rootView.findViewById(R.id.ad);
            CardView cardViewAd = (CardView) rootView.findViewById(R.id.card_view);

            // GONE frees the layout space of both views when ads are off.
            adView.setVisibility(View.GONE);
            cardViewAd.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads after a note is saved and scrolls to it if it appears in the reloaded list.
     */
    public void notifyUpdate(long id) {
        notes = NoteManager.loadNotes(getContext(), showRules);
        //データ更新を通知
        adapter1.setNoteList(notes);

        //表示位置
        EmptyRecyclerView recyclerView = (EmptyRecyclerView)rootView.findViewById(R.id.recycler_view);

        // A result of -1 means the id is not in the reloaded list, and the scroll position is left
        // as it is.
        int pos = adapter1.findPosById(id);
        if(pos != -1) {
            recyclerView.scrollToPosition(pos);
        }
    }

    /**
     * Same reload as notifyUpdate, with no scrolling.
     */
    public void notifyRemove() {
        notes = NoteManager.loadNotes(getContext(), showRules);
        //データ更新を通知
        adapter1.setNoteList(notes);
    }

    @Override
    public void willBeDisplayed() {
        // Fades in the page; rootView must already exist from onCreateView.
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        rootView.startAnimation(fadeIn);
    }

    @Override
    public void willBeHidden() {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        rootView.startAnimation(fadeOut);
    }
}
