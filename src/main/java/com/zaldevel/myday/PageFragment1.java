/*
 * Shows the plan list page: a RecyclerView of plans loaded through PlanManager under the current
 * show and sort rules, reloaded whenever the host calls setShowRules, notifyUpdate or
 * notifyRemove. onCreateView sets things up in a fixed order: the remote config fetch and ad area,
 * the adapter with item clicks and touch gestures, notification rescheduling, the first load, and
 * an initial scroll to the first future plan. The fields plans, showRules and sortRules are shared
 * state. Every reload reads the two rule objects, replaces plans and hands the new list to the
 * adapter. Pull-to-refresh asks RemotePlanManager for a sync when the device is online.
 */
package com.zaldevel.myday;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.Toast;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zaldevel.myday.adapter.PlanAdapter;
import com.zaldevel.myday.adapter.itemTouchHelper.MyItemTouchHelperCallback;
import com.zaldevel.myday.data.PlanManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.data.SortRules;
import com.zaldevel.myday.data.remote.RemotePlanManager;
import com.zaldevel.myday.model.PlanInfo;
import com.zaldevel.myday.notification.NotificationUtils;
import com.zaldevel.myday.view.AnimatedFragment;
import com.zaldevel.myday.view.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class PageFragment1 extends Fragment implements AnimatedFragment{

    public PageFragment1() {}

    /**
     * Current list shown by adapter1. Every reload assigns a new list from PlanManager or the
     * calendar data instead of editing this one, then passes it to setPlanList.
     */
    ArrayList<PlanInfo> plans = new ArrayList<PlanInfo>();
    PlanAdapter adapter1;
    /**
     * Kept so that showAd, notifyUpdate, updateSwipeRefreshLayout and the fade animations can look
     * up child views later. All of them need onCreateView to have run first.
     */
    View rootView;

    /**
     * Filter deciding which plans load. It starts as the smart-feed type in onCreateView and is
     * replaced by setShowRules, and every later reload reads whichever rules are current.
     */
    ShowRules showRules;
    SortRules sortRules;

    FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_page1, null);

        // Remote config supplies the ad_display flag that showAd reads. The local default "t"
        // applies until a fetched value is activated.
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
        // With developer mode turned off in the settings applied just above, the expiration stays
        // 3600 seconds, so fetches within an hour are answered from the cache.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                            Utils.log("remote config data fetched successfully");

                        }
                        // showAd runs on every completion, successful or not. The ad area is
                        // decided again with the fetched values when they were activated, and with
                        // the earlier values otherwise.
                        showAd();
                    }
                });

        // Runs at once with default or cached values so the ad area is set before the fetch
        // returns; the completion listener repeats the call later.
        showAd();

        final EmptyRecyclerView recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recycler_view);

        //showRulesを設定
        showRules = new ShowRules();
        // The smart-feed type is this page's starting filter; setShowRules can switch to other
        // types later.
        showRules.setSmartFeedType();

        //sortRulesを設定
        sortRules = new SortRules();

        //adapterを設定
        adapter1 = new PlanAdapter(plans, getActivity(), true) {
            @Override
            public void onDataUpdateByInternalExecution() {
                // Called when the adapter itself changes data. Reloading with the current rules
                // keeps the list matching storage, and Utils then updates the widgets from the new
                // state.
                plans = PlanManager.loadPlans(getActivity().getApplicationContext(), showRules, sortRules);
                adapter1.setPlanList(plans);

                Utils.updateWidgets(getContext());
            }

            @Override
            public void onItemClick(PlanInfo planInfo) {
                // Available plans open in the app's own bottom sheet. Unavailable ones are opened
                // in an external calendar viewer instead, with a toast giving the reason.
                if(planInfo.available) {
                    // The plan is reloaded by id so the sheet shows the stored copy, not the
                    // adapter's item. If no stored plan has that id, the click does nothing.
                    PlanInfo sendInfo = PlanManager.loadPlanById(getContext(), planInfo.id);

                    if(sendInfo != null) {
                        BottomSheetDialogFragment bottomSheetDialogFragment = new PlanBottomSheet();
                        Bundle bundle = new Bundle();
                        bundle.putInt("mode", PlanBottomSheet.MODE_SHOW);
                        bundle.putSerializable("plan", sendInfo);
                        bottomSheetDialogFragment.setArguments(bundle);
                        FragmentManager manager =getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(bottomSheetDialogFragment, bottomSheetDialogFragment.getTag());
                        transaction.commit();
                    }
                }
                else {
                    // The plan id is appended to the calendar provider's Events URI, and
                    // ACTION_VIEW hands that URI to whichever app handles calendar events.
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, planInfo.id);
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    startActivity(intent);

                    String addInfo;
                    // Only the wrong-repeat-format reason has its own message; every other reason
                    // gets the wrong-signal text.
                    if(planInfo.unsupportedReason == PlanInfo.UNSUPPORTED_WRONG_REPEAT_FORMAT) {
                        addInfo = getResources().getString(R.string.cal_unsupported_open_wrong_repeat);
                    }
                    else {
                        addInfo = getResources().getString(R.string.cal_unsupported_open_wrong_signal);
                    }

                    String text = getResources().getString(R.string.cal_unsupported_open)+" "+addInfo;
                    Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                }
            }
        };

        //ItemTouchHelperの設定
        ItemTouchHelper.Callback callback = new MyItemTouchHelperCallback(adapter1);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        //ItemDecorationの設定
        recyclerView.addItemDecoration(new SpacesItemDecoration(0, 0, Utils.dpToPixels(8, getActivity())));

        //アニメーションの時間を設定
        recyclerView.getItemAnimator().setAddDuration(500);
        recyclerView.getItemAnimator().setRemoveDuration(500);
        recyclerView.getItemAnimator().setMoveDuration(500);
        recyclerView.getItemAnimator().setChangeDuration(500);

        // A fixed size lets the RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        //LayoutManagerの設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        //データロード
        plans = PlanManager.loadPlans(getActivity().getApplicationContext(), showRules, sortRules);

        //通知更新
        // Set from the stored plans, not from the feed's occurrence copies.
        NotificationUtils.cancelNotify(getActivity());
        NotificationUtils.restartNotify(getActivity(), false, PlanManager.loadPlans(getActivity().getApplicationContext(), new ShowRules(), new SortRules()));

        //データ更新を通知
        adapter1.setPlanList(plans);
        // Sets pull-to-refresh from the sync preference. notifyUpdate and notifyRemove repeat
        // this, so a changed setting takes effect on the next reload.
        updateSwipeRefreshLayout();

        //アダプターを設定
        adapter1.setHasStableIds(true);
        recyclerView.setAdapter(adapter1);

        //ビューを設定
        recyclerView.setEmptyView(rootView.findViewById(R.id.viewIfEmpty));

        //表示位置
        int pos = adapter1.findFirstPositionInFuture();
        if(pos != -1) {
            recyclerView.scrollToPosition(pos);
        }

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // An offline refresh only hides the spinner. An online refresh requests a
                        // sync and hides the spinner after a fixed three seconds, whether or not
                        // the sync has finished.
                        if(Utils.isNetworkConnected(getContext())) {
                            RemotePlanManager.requestSync(getContext());
                            // インジケータの非表示を3秒遅延させる
                            new android.os.Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 更新が終わったらインジケータを非表示
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }, 3000); // 3000ms遅延
                        }
                        else {
                            // ネットワークに接続されていない場合
                            // 更新が終わったらインジケータを非表示
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });

        return rootView;
    }

    /**
     * Decides the ad area from remote config. It runs twice on the same rootView, right after view
     * creation and again after the fetch completes, and each call sets visibility and listeners
     * afresh.
     */
    public void showAd() {
        Utils.log("ad_display="+mFirebaseRemoteConfig.getString("ad_display"));

        // Besides the first comparison, the ad branch needs ad_display to equal "t", whether that
        // value was fetched or is the default set in onCreateView.
        if("paid".equals("free") && mFirebaseRemoteConfig.getString("ad_display").equals("t")) {
            MobileAds.initialize(getActivity().getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

            final AdView adView = (AdView) rootView.findViewById(R.id.ad);
            final Button buttonAd = (Button) rootView.findViewById(R.id.buttonAd);
            final CardView cardViewAd = (CardView) rootView.findViewById(R.id.card_view);
            ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.imageView2);

            AdRequest.Builder builder = new AdRequest.Builder();
            // Brings the ad view to the front so it draws above sibling views such as the fallback
            // card.
            adView.bringToFront();
            adView.loadAd(builder.build());

            // The card acts as a fallback: it is hidden once an ad loads and shown when loading
            // fails.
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
                    // Opens the store app's page for this package. If no app handles the market
                    // scheme, the same page opens through the web URL instead.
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

            // GONE rather than INVISIBLE, so both views give up their layout space when ads are
            // off.
            adView.setVisibility(View.GONE);
            cardViewAd.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the filter and reloads. A date query reads that day's plans from the calendar data
     * held by the rules instead of from PlanManager, so sortRules is not applied to it.
     */
    public void setShowRules(ShowRules newShowRules) {
        showRules = newShowRules;

        if(!showRules.getType().equals(ShowRules.SHOW_TYPE_DATE)) {
            plans = PlanManager.loadPlans(getActivity().getApplicationContext(), showRules, sortRules);
        }
        else {
            plans = showRules.getCalendarData().getPlansForDate(showRules.getDateQuery().getTime());

            // A null result becomes an empty list, so the adapter always receives a list.
            if(plans == null) {
                plans = new ArrayList<>();
            }
        }

        adapter1.setPlanList(plans);
    }

    /**
     * Reloads after the plan with the given id is saved, scrolls to it if it is in the reloaded
     * list, and refreshes the host's calendar view. The host must be MainActivity, as the cast
     * requires.
     */
    public void notifyUpdate(long id) {
        plans = PlanManager.loadPlans(getActivity().getApplicationContext(), showRules, sortRules);

        //データ更新を通知
        adapter1.setPlanList(plans);

        //表示位置
        EmptyRecyclerView recyclerView = (EmptyRecyclerView)rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager manager=  (LinearLayoutManager) recyclerView.getLayoutManager();

        // A result of -1 means the id is not in the reloaded list, and the scroll position is then
        // left unchanged.
        int pos = adapter1.findPosById(id);
        if(pos != -1) {
            recyclerView.scrollToPosition(pos);
        }

        //カレンダーを更新
        ((MainActivity) getActivity()).reloadEventsToCalendarFor3Month(getActivity().getApplicationContext(),
                (CompactCalendarView) getActivity().findViewById(R.id.compactcalendar_view), true);

        //スワイプ操作更新
        updateSwipeRefreshLayout();
    }

    /**
     * Same reload and calendar refresh as notifyUpdate, but with no scrolling, since no single
     * plan needs to be brought into view.
     */
    public void notifyRemove() {
        plans = PlanManager.loadPlans(getActivity().getApplicationContext(), showRules, sortRules);

        //データ更新を通知
        adapter1.setPlanList(plans);

        //カレンダーを更新
        ((MainActivity) getActivity()).reloadEventsToCalendarFor3Month(getActivity().getApplicationContext(),
                (CompactCalendarView) getActivity().findViewById(R.id.compactcalendar_view), true);

        //スワイプ操作更新
        updateSwipeRefreshLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    /**
     * Pull-to-refresh is enabled only when cal_sync_boolean in the "Settings" preferences is true;
     * a missing key counts as false.
     */
    private void updateSwipeRefreshLayout() {
        SharedPreferences settingPref = getContext().getSharedPreferences("Settings", MainActivity.MODE_PRIVATE);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        if(settingPref.getBoolean("cal_sync_boolean", false) && "paid".equals("paid")) {
            swipeRefreshLayout.setEnabled(true);
        }
        else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void willBeDisplayed() {
        // Fades in the whole page; rootView must already exist from onCreateView.
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        rootView.startAnimation(fadeIn);
    }

    @Override
    public void willBeHidden() {
        // Fades out the whole page, with the same need for rootView as willBeDisplayed.
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        rootView.startAnimation(fadeOut);
    }
}
