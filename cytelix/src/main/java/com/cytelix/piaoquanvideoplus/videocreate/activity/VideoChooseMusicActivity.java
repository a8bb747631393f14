/*
 * Screen for picking background music: a horizontal strip of categories drives a ViewPager with
 * one music-list fragment per category. onCreate pings the network and only then calls
 * requestCategories. A non-empty reply gets a favorites category inserted, then fills the strip
 * and builds the pager adapter; until that happens the adapter stays null. One lazily created
 * AudioPlayer sends its messages to handleMessage. That method passes progress and completion to
 * the current page's fragment, and also to MusicSearchActivity when it is on top. Seeks asked for
 * while nothing is playing are stored and applied when the player reports it is prepared.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cytelix.piaoquanvideoplus.App;
import com.cytelix.piaoquanvideoplus.Constants;
import com.cytelix.piaoquanvideoplus.R;
import com.cytelix.piaoquanvideoplus.api.CreateService;
import com.cytelix.piaoquanvideoplus.base.BaseActivity;
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean;
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicCategoryNameBean;
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber;
import com.cytelix.piaoquanvideoplus.util.LogUtils;
import com.cytelix.piaoquanvideoplus.util.NetworkUtil;
import com.cytelix.piaoquanvideoplus.util.ToastUtil;
import com.cytelix.piaoquanvideoplus.util.layoutmanager.CenterLayoutManager;
import com.cytelix.piaoquanvideoplus.videocreate.adapter.VideoChooseMusicCategorysAdapter;
import com.cytelix.piaoquanvideoplus.videocreate.adapter.VideoChooseMusicPagerAdapter;
import com.cytelix.piaoquanvideoplus.videocreate.fragment.VideoChooseMusicListFragment;
import com.cytelix.piaoquanvideoplus.videocreate.voice.AudioPlayer;

import java.util.ArrayList;
import java.util.List;

public class VideoChooseMusicActivity extends BaseActivity implements Handler.Callback {

    private ViewPager video_choose_music_list_viewPager;
    /**
     * Index of the page last selected; onPageSelected reads it as the previous page before
     * updating it.
     */
    private int currentFragmentPosition = 0;
    private VideoChooseMusicPagerAdapter videoChooseMusicPagerAdapter;

    private AudioPlayer audioPlayer;

    /**
     * Pending seek position, or -1 when none is waiting; handleMessage applies it on message 2.
     */
    private int mCacheSeekTime = -1;//是否需要系跳转

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_choose_music;
    }

    @Override
    public boolean bottomExitAnimation() {
        return true;
    }

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, VideoChooseMusicActivity.class));
        activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
    }

    private VideoChooseMusicCategorysAdapter videoChooseMusicCategorysAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView exit = findViewById(com.melrevo.qingquvideo.R.id.button_close);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RecyclerView music_category_recycler_view = findViewById(R.id.music_category_recycler_view);
        music_category_recycler_view.setLayoutManager(new CenterLayoutManager(this, RecyclerView.HORIZONTAL, false));
        videoChooseMusicCategorysAdapter = new VideoChooseMusicCategorysAdapter(R.layout.layout_item_video_choose_music_category, new ArrayList<>());
        music_category_recycler_view.setAdapter(videoChooseMusicCategorysAdapter);
        // Marks the chosen category, then moves the pager. The page change fires onPageSelected,
        // which sets the same selection again and handles stopping playback.
        videoChooseMusicCategorysAdapter.setOnItemClickListener((adapter, view, position) -> {
            videoChooseMusicCategorysAdapter.setCurrentSelectedPosition(position);
            videoChooseMusicCategorysAdapter.notifyDataSetChanged();
            video_choose_music_list_viewPager.setCurrentItem(position, true);
        });
        video_choose_music_list_viewPager = findViewById(R.id.video_choose_music_list_viewPager);

        video_choose_music_list_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.v("lyy", "onPageScrolled");
            }

            @Override
            public void onPageSelected(int position) {
                Log.v("lyy", "onPageSelected");
                // Uses currentFragmentPosition before it is overwritten below, so this is the
                // fragment being left. Its playing item is reset only when stop() returns true.
                VideoChooseMusicListFragment videoChooseMusicListFragment = videoChooseMusicPagerAdapter.getCachedFragmentByPosition(currentFragmentPosition);
                if (videoChooseMusicListFragment != null) {
                    if (getAudioPlayer().stop()) {
                        videoChooseMusicListFragment.stopAll();
                    }
                }
                videoChooseMusicCategorysAdapter.setCurrentSelectedPosition(position);
                videoChooseMusicCategorysAdapter.notifyDataSetChanged();
                music_category_recycler_view.smoothScrollToPosition(position);
                currentFragmentPosition = position;
                // Refreshes the background-music view of the page being left, not the new page.
                if (videoChooseMusicListFragment != null) {
                    videoChooseMusicListFragment.handleBgMusicView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.v("lyy", "onPageScrollStateChanged");
            }
        });

        TextView emptyView = findViewById(R.id.empty);
        // Without a network the categories are never requested, so videoChooseMusicPagerAdapter
        // stays null for the life of the screen.
        if (NetworkUtil.isAvailableByPing(this)) {
            emptyView.setVisibility(View.GONE);
            findViewById(R.id.music_serach).setVisibility(View.VISIBLE);
            findViewById(R.id.music_category_bar).setVisibility(View.VISIBLE);
            requestCategories();
        } else {
            findViewById(R.id.music_serach).setVisibility(View.GONE);
            findViewById(R.id.music_category_bar).setVisibility(View.GONE);
            ToastUtil.showToast("请检查网络是否连接.");
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("无网络连接");
        }

        findViewById(com.melrevo.qingquvideo.R.id.search_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If categories never loaded, the adapter or fragment is null; the exception is
                // caught so the search screen still opens.
                try {
                    VideoChooseMusicListFragment videoChooseMusicListFragment = videoChooseMusicPagerAdapter.getCachedFragmentByPosition(video_choose_music_list_viewPager.getCurrentItem());
                    videoChooseMusicListFragment.stopAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MusicSearchActivity.Companion.launchActivity(VideoChooseMusicActivity.this);
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("lyy", "onDestroy");
        // Goes through getAudioPlayer, so a player is created here if none existed yet.
        stopPlayer();
    }

    /**
     * Messages 0 and 2 both set complete and so both call postPlayComplete. Message 2 also applies
     * a pending seek greater than 0; a pending 0 is just cleared. Message 3 only passes arg1 on as
     * progress. Other codes return early without passing progress.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean complete = false;
        switch (msg.what) {
            case 0:
                complete = true;
                break;
            case 2:
                Log.v(getTAG(), "HANDLER_PREPARED");
                if (mCacheSeekTime > 0) {
                    getAudioPlayer().seekTo(mCacheSeekTime);
                    mCacheSeekTime = -1;
                }
                complete = true;
                break;
            case 3:
                break;
            default:
                // other messages carry no progress
                return false;

        }

        if (complete) {
            LogUtils.INSTANCE.d(getTAG(), "播放完成");
            postPlayComplete();
        }
        int progress = msg.arg1;
        LogUtils.INSTANCE.d(LogUtils.INSTANCE.getTAG(), "进度：" + progress);
        postBgm(progress);
        return false;
    }

    /**
     * A missing adapter or current fragment throws inside the try; it is logged and the
     * search-screen update is skipped too.
     */
    private void postBgm(int progress) {
        try {
            videoChooseMusicPagerAdapter.getCachedFragmentByPosition(video_choose_music_list_viewPager.getCurrentItem()).playBgmProgress(progress);
            if (App.get().getTopActivity() instanceof MusicSearchActivity) {
                ((MusicSearchActivity) App.get().getTopActivity()).getFragment().playBgmProgress(progress);
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e(LogUtils.INSTANCE.getTAG(), e.getMessage());
        }
    }

    /**
     * Checks the adapter, pager and fragment for null, so it can run before categories load.
     */
    private void postPlayComplete() {
        if (videoChooseMusicPagerAdapter != null && video_choose_music_list_viewPager != null && videoChooseMusicPagerAdapter.getCachedFragmentByPosition(video_choose_music_list_viewPager.getCurrentItem()) != null) {
            videoChooseMusicPagerAdapter.getCachedFragmentByPosition(video_choose_music_list_viewPager.getCurrentItem()).playBgmComplete();
        }

        if (App.get().getTopActivity() instanceof MusicSearchActivity) {
            ((MusicSearchActivity) App.get().getTopActivity()).getFragment().playBgmComplete();
        }
    }


    /**
     * The Handler is created on the calling thread's looper, so player messages reach
     * handleMessage on that thread. Every method below uses this getter, so the player always
     * exists once it is called.
     */
    public AudioPlayer getAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(this, new Handler(this::handleMessage));
        }
        return audioPlayer;
    }

    public void stopPlayer() {
        getAudioPlayer().stop();
    }

    /**
     * The old player is stopped and dropped, so the getter builds a new one with its own Handler.
     * Any pending seek stays set and is applied when the new player reports message 2.
     */
    public void loopPlay(String url) {
        getAudioPlayer().stop();
        audioPlayer = null;
        getAudioPlayer().loopPlayUrl(url);
    }

    public void startNewPlay(String url) {
        getAudioPlayer().stop();
        audioPlayer = null;
        getAudioPlayer().playUrl(url);
    }

    public void requestCategories() {
        getMRxManager().add(CreateService.Companion.getInstance().getAllBgmCates().subscribe(new BaseResponseSubscriber<List<VideoChooseMusicCategoryNameBean>>() {
            @Override
            protected void responseOnNext(List<VideoChooseMusicCategoryNameBean> videoChooseMusicCategoryNameBean) {
                // An empty list shows the empty view and returns before the pager adapter is
                // built.
                if (videoChooseMusicCategoryNameBean.size() == 0) {
                    findViewById(R.id.empty).setVisibility(View.VISIBLE);
                    return;
                }
                Log.v("requestCategories", "videoChooseMusicCategoryNameBean");
                // Puts favorites second when there are at least two categories, else last.
                // Example: [A, B, C] becomes [A, Fav, B, C]; [A] becomes [A, Fav].
                if (videoChooseMusicCategoryNameBean.size() >= 2) {
                    videoChooseMusicCategoryNameBean.add(1, new VideoChooseMusicCategoryNameBean(Constants.favoriteId, Constants.favoriteName));
                } else {
                    videoChooseMusicCategoryNameBean.add(new VideoChooseMusicCategoryNameBean(Constants.favoriteId, Constants.favoriteName));
                }
                videoChooseMusicCategorysAdapter.addData(videoChooseMusicCategoryNameBean);
                videoChooseMusicPagerAdapter = new VideoChooseMusicPagerAdapter(getSupportFragmentManager(), video_choose_music_list_viewPager, videoChooseMusicCategoryNameBean);
                // The limit equals the page count, so the ViewPager keeps every page's fragment
                // attached instead of destroying off-screen ones, and lookups by position across
                // all pages can find them.
                video_choose_music_list_viewPager.setOffscreenPageLimit(videoChooseMusicCategoryNameBean.size());
                video_choose_music_list_viewPager.setAdapter(videoChooseMusicPagerAdapter);
            }

            @Override
            protected void responseOnError(String errMessage) {
                super.responseOnError(errMessage);
                Log.v("requestCategories", errMessage);

            }

            @Override
            protected void responseOnErrorCode(int code, String errMessage) {
                super.responseOnErrorCode(code, errMessage);
                Log.v("requestCategories", errMessage);

            }
        }));


    }


    /**
     * While paused or stopped the position is only stored. Example: seekTo(5000) when not playing
     * sets mCacheSeekTime to 5000. The next message 2 seeks there and resets it to -1.
     */
    public void seekTo(int progress) {
        if (!getAudioPlayer().isPlaying()) {
            mCacheSeekTime = progress;
            return;
        }
        getAudioPlayer().seekTo(progress);
    }

    public void changeVolume(float volume) {
        getAudioPlayer().changeVolume(volume);
    }


    @Override
    public void onPause() {
        super.onPause();
        getAudioPlayer().pause();
    }


    /**
     * Resumes playback, then leaves the pages alone if categories never loaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getAudioPlayer().resume();
        if (videoChooseMusicPagerAdapter == null) {
            return;
        }
        VideoChooseMusicListFragment videoChooseMusicListFragment = videoChooseMusicPagerAdapter.getCachedFragmentByPosition(video_choose_music_list_viewPager.getCurrentItem());
        // Restores the idle list look when resuming did not start playback.
        if (!getAudioPlayer().isPlaying()) {
            videoChooseMusicListFragment.handleBgMusicView();
        }
        VideoChooseMusicCategoryNameBean videoChooseMusicCategoryNameBean = videoChooseMusicListFragment.getArguments().getParcelable("videoChooseMusicCategoryNameBean");
        // The favorites page is found by its category name; it is fetched again because favorites
        // may have changed while the screen was hidden.
        if (videoChooseMusicCategoryNameBean != null && !TextUtils.isEmpty(videoChooseMusicCategoryNameBean.getCateName()) && videoChooseMusicCategoryNameBean.getCateName().equals(Constants.favoriteName)) {
            videoChooseMusicListFragment.reQuest();
        }
    }

    /**
     * Needs categories to be loaded, since it reads the pager adapter's page count; pages with no
     * cached fragment are skipped.
     */
    public void removeBgView() {
        for (int i = 0; i < videoChooseMusicPagerAdapter.getCount(); i++) {
            VideoChooseMusicListFragment videoChooseMusicListFragment = videoChooseMusicPagerAdapter.getCachedFragmentByPosition(i);
            if (videoChooseMusicListFragment != null) {
                videoChooseMusicListFragment.handleBgMusicView();
            }
        }
    }

    /**
     * Sends the changed item to every cached page, so each can update its own copy.
     */
    public void notifyUpdateFavoriteBgmInfo(VideoChooseMusicBean videoChooseMusicBean) {
        for (int i = 0; i < videoChooseMusicPagerAdapter.getCount(); i++) {
            VideoChooseMusicListFragment videoChooseMusicListFragment = videoChooseMusicPagerAdapter.getCachedFragmentByPosition(i);
            if (videoChooseMusicListFragment != null) {
                videoChooseMusicListFragment.updateFavoriteData(videoChooseMusicBean);
            }
        }
    }

    /**
     * Adds the item only to the first page whose category name matches favorites, then stops
     * looking.
     */
    public void notifyAddFavoriteBgmInfo(VideoChooseMusicBean videoChooseMusicBean) {
        for (int i = 0; i < videoChooseMusicPagerAdapter.getCount(); i++) {
            VideoChooseMusicListFragment videoChooseMusicListFragment = videoChooseMusicPagerAdapter.getCachedFragmentByPosition(i);
            if (videoChooseMusicListFragment != null && videoChooseMusicListFragment.getArguments() != null) {
                VideoChooseMusicCategoryNameBean videoChooseMusicCategoryNameBean = videoChooseMusicListFragment.getArguments().getParcelable("videoChooseMusicCategoryNameBean");
                if (videoChooseMusicCategoryNameBean != null && !TextUtils.isEmpty(videoChooseMusicCategoryNameBean.getCateName()) && videoChooseMusicCategoryNameBean.getCateName().equals(Constants.favoriteName)) {
                    videoChooseMusicListFragment.addFavoriteData(videoChooseMusicBean);
                    return;
                }
            }
        }

    }
}
