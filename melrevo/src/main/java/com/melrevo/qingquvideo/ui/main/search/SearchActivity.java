/*
 * Search screen with two states: a grid of local search history and server hot words while the box
 * is empty, and a two-tab pager of video and user results after a search. Typing starts a search
 * after one second without further edits. The keyboard's search action, tapping a suggestion or
 * tapping the box search at once. Every path goes through search, which skips a repeat of
 * currentSearchKeyword, records the keyword locally, hides the grid and requests results. A
 * response is dropped unless its keyword still matches, and clearing the box resets the keyword,
 * empties both tabs and shows the history again.
 */
package com.melrevo.qingquvideo.ui.main.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.melrevo.base.util.KeyBoardUtils;
import com.melrevo.base.util.Utils;
import com.melrevo.base.view.CommonTipsDialog;
import com.melrevo.base.view.TabFragmentAdapter;
import com.melrevo.qingquvideo.R;
import com.melrevo.qingquvideo.api.RequestService;
import com.melrevo.qingquvideo.base.BaseActivity;
import com.melrevo.qingquvideo.bean.HotSearchWord;
import com.melrevo.qingquvideo.bean.SearchAllResultBean;
import com.melrevo.qingquvideo.database.dao.SearchRecordDao;
import com.melrevo.qingquvideo.database.model.SearchRecordModel;
import com.melrevo.qingquvideo.http.BaseResponseSubscriber;
import com.melrevo.qingquvideo.ui.main.home.adapter.ThreeGridBorderDecoration;
import com.melrevo.qingquvideo.ui.main.search.adapter.SearchPageAdapter;
import com.melrevo.qingquvideo.ui.main.search.fragment.BaseSearchResultFragment;
import com.melrevo.qingquvideo.ui.main.search.fragment.SearchUserFragment;
import com.melrevo.qingquvideo.ui.main.search.fragment.SearchVideoFragment;
import com.melrevo.qingquvideo.util.TextWatcherAdapter;
import com.melrevo.qingquvideo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import butterknife.BindView;
import butterknife.OnClick;

/**
 * description : 搜索页面界面
 */
public class SearchActivity extends BaseActivity {

    @BindView(R.id.search_text)
    EditText editSearch;
    @BindView(R.id.btn_clear_keyword)
    ImageView btnClearKeyword;
    @BindView(R.id.search_bar)
    RelativeLayout searchEditLayout;
    @BindView(R.id.search_category_tab_layout)
    TabLayout searchCategoryTabLayout;
    @BindView(R.id.search_result_viewpager)
    ViewPager searchResultViewpager;

    /**
     * Backing list shared with searchPageAdapter; when the history item is present it sits at
     * index 0, and hot words follow it.
     */
    private List<MultiItemEntity> searchPageData = new ArrayList<>();//搜索页数据集合
    private SearchPageAdapter searchPageAdapter;
    /**
     * One instance is reused for the whole screen, so indexOf can find it in searchPageData, and
     * its records list is refilled in place rather than replaced.
     */
    private SearchPageAdapter.SearchRecordItem searchRecordItem = new SearchPageAdapter.SearchRecordItem(new ArrayList<>());
    /**
     * Built during construction on the activity's thread, so delayed searches run on the UI
     * thread. It only ever holds the pending debounced search, so removeCallbacksAndMessages(null)
     * cancels that search.
     */
    private Handler searchHandler = new Handler();

    /**
     * Parallel to fragments: index 0 is the video tab and index 1 the user tab. clearSearchResults
     * restores these plain titles after counts were shown.
     */
    String titles[];
    Fragment fragments[];
    /**
     * Null until the first search, and reset to an empty string when results are cleared, so the
     * same word can be searched again.
     */
    private String currentSearchKeyword; //保存当前搜索关键词
    @BindView(R.id.search_page_recycler_view)
    RecyclerView searchPageRecyclerView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public boolean bottomExitAnimation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化edittext
        initEditText();
        //初始化搜索页及响应数据
        initPage();
        //初始化viewpager和tabLayout
        setUpTabWithViewPager();
    }

    //初始化页面
    private void initPage() {
        searchPageAdapter = new SearchPageAdapter(searchPageData, this, new SearchPageAdapter.SearchListener() {
            @Override
            public void onWordSearch(String keyword) {
                // Searching before setText matters: the watcher then schedules a delayed search
                // for the same word, which search ignores because it already equals
                // currentSearchKeyword.
                search(keyword);
                editSearch.setText(keyword);
                editSearch.setSelection(keyword.length());

                hideKeyboard();
            }

            @Override
            public void onRecordClear() {
                new CommonTipsDialog(SearchActivity.this).setContent("是否删除本地搜索记录?")
                        .setConfirm("是", () -> {
                            // With the records gone, setSearchRecords finds an empty list and
                            // removes the history item from position 0.
                            SearchRecordDao.clearRecords();
                            setSearchRecords();
                        }).setCancel("否", () -> {
                }).show();
            }
        });
        searchPageRecyclerView.setAdapter(searchPageAdapter);
        searchPageRecyclerView.addItemDecoration(new ThreeGridBorderDecoration(CommonUtil.dip2px(this, 3.0F)));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // In the three-column grid, types 1 and 2 take all three columns and every other
                // item takes one cell. For example, a hot-word header followed by five words lays
                // out as one full row, then a row of three and a row of two.
                int type = searchPageAdapter.getItemViewType(position);
                //搜索记录和热词标题占满一行
                if (type == 1 || type == 2) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });
        searchPageRecyclerView.setLayoutManager(gridLayoutManager);
        searchPageRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Any touch on the list hides the keyboard; returning false lets the event go on
                // to the items, so taps still work.
                hideKeyboard();
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        //获取搜索推荐词
        getRecommendKeywords();
        //查询并展示本地搜索记录词
        setSearchRecords();
    }

    //获取搜索推荐词
    private void getRecommendKeywords() {
        // Appends a header item and then the hot words to the end of the list, after any history
        // at index 0. If listNotEmpty rejects the response, nothing is added, not even the header.
        getMRxManager().add(RequestService.Companion.getInstance().getSearchHotWords()
                .subscribe(new BaseResponseSubscriber<List<HotSearchWord>>() {
                    @Override
                    protected void responseOnNext(List<HotSearchWord> data) {
                        if (Utils.listNotEmpty(data)) {
                            searchPageAdapter.addData(new SearchPageAdapter.HotDescItem());
                            searchPageAdapter.addData(data);
                        }
                    }
                }));
    }

    private void initEditText() {
        // Only the search action is handled, and returning false leaves the event to default
        // handling.
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = editSearch.getText().toString().trim();
                if (!TextUtils.isEmpty(keyword)) {
                    hideKeyboard();
                    search(keyword.trim());
                } else {
                    ToastUtil.showToast("搜索内容不能为空哦~");
                }
            }
            return false;
        });
        editSearch.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (SearchActivity.this.editSearch.getText().toString().length() > 0) {
                    String keyword = SearchActivity.this.editSearch.getText().toString();
                    btnClearKeyword.setVisibility(View.VISIBLE);
                    //停止1秒后再搜索
                    searchHandler.removeCallbacksAndMessages(null);
                    // Each edit cancels the pending search and schedules a new one, so only text
                    // left unchanged for 1000 ms is searched. For example, quickly typing "cat"
                    // runs one search for "cat", not three.
                    searchHandler.postDelayed(() -> search(keyword.trim()), 1000);
                } else {
                    // When the box is emptied, the pending search is cancelled, the history grid
                    // returns, and both tabs are cleared.
                    searchHandler.removeCallbacksAndMessages(null);
                    btnClearKeyword.setVisibility(View.GONE);
                    setSearchRecords();
                    KeyBoardUtils.openKeybord(editSearch, SearchActivity.this);
                    clearSearchResults();
                }
            }
        });
    }

    //查询并展示本地搜索记录词
    private void setSearchRecords() {
        searchPageRecyclerView.setVisibility(View.VISIBLE);
        // With no scheduler this runs synchronously, so the database read and the list update both
        // finish before the method returns.
        rx.Observable.just(SearchRecordDao.getSearchRecords())
                .map((List<SearchRecordModel> models) -> {
                    List<String> records = new ArrayList<>();
                    for (SearchRecordModel model : models) {
                        records.add(model.getKeyword());
                    }
                    return records;
                })
                .subscribe(records -> {
                    // There are four cases. If the item is shown and records exist, it is
                    // refreshed at position 0; if shown with no records, position 0 is removed. If
                    // it is not shown and records exist, it is inserted at 0; otherwise nothing
                    // changes. Position 0 is safe because the item is only ever inserted there.
                    if (searchPageData.indexOf(searchRecordItem) != -1) {
                        if (Utils.listNotEmpty(records)) {
                            searchRecordItem.getRecords().clear();
                            searchRecordItem.getRecords().addAll(records);
                            searchPageAdapter.notifyItemChanged(0);
                        } else {
                            searchPageAdapter.remove(0);
                        }
                    } else {//原来列表中没有本地搜索记录item
                        if (Utils.listNotEmpty(records)) {
                            searchRecordItem.getRecords().clear();
                            searchRecordItem.getRecords().addAll(records);
                            searchPageAdapter.addData(0, searchRecordItem);
                        }
                    }
                });
    }

    //搜索
    private void search(final String keyword) {
        // An empty keyword shows a toast. A keyword equal to the current one returns silently,
        // which absorbs debounce callbacks and setText echoes for a word already searched.
        if (TextUtils.isEmpty(keyword)) {
            ToastUtil.showToast("搜索内容不能为空哦~");
            return;
        }
        if (keyword.equals(currentSearchKeyword)) {
            return;
        }
        // Cancels any pending debounced search, so an immediate search is not followed by another
        // one a second later.
        searchHandler.removeCallbacksAndMessages(null);
        // Set before the request, so a later response for an older keyword is dropped in
        // responseOnNext.
        currentSearchKeyword = keyword;//记录当前搜索的关键词

        //写入本地搜索记录
        SearchRecordDao.saveSearchRecordModel(keyword);
        if (searchPageRecyclerView != null) {
            //搜索内容后隐藏搜索页面
            searchPageRecyclerView.setVisibility(View.GONE);
        }

        //重置所有请求
        getMRxManager().reset();
        //发起请求
        getMRxManager().add(RequestService.Companion.getInstance().searchKeyword(keyword)
                .subscribe(new BaseResponseSubscriber<SearchAllResultBean>() {
                    @Override
                    protected void responseOnNext(SearchAllResultBean data) {
                        if (!keyword.equals(currentSearchKeyword)) {
                            return;
                        }
                        setSearchResult(data, keyword);
                    }
                }));
    }

    //设置搜索结果
    public void setSearchResult(SearchAllResultBean data, String keyword) {
        //设置视频搜索结果
        ((SearchVideoFragment) fragments[0]).setSearchResultData(data.getVideos(),
                data.getVideos().getCount(), keyword);
        // The tab title carries the result count; for example, title T with a count of 12 becomes
        // "T(12)".
        setTabCount(0, String.format(Locale.CHINA, "%s(%d)", getString(R.string.search_tab_video), data.getVideos().getCount()));
        //设置用户搜索结果
        ((SearchUserFragment) fragments[1]).setSearchResultData(data.getUser(),
                data.getUser().getCount(), keyword);
        setTabCount(1, String.format(Locale.CHINA, "%s(%d)", getString(R.string.search_tab_user), data.getUser().getCount()));

    }

    private void setUpTabWithViewPager() {
        titles = new String[]{getString(R.string.search_tab_video), getString(R.string.search_tab_user)};
        // 页面
        fragments = new Fragment[]{new SearchVideoFragment(), new SearchUserFragment()};
        // viewpager的适配器
        searchResultViewpager.setAdapter(new TabFragmentAdapter(Arrays.asList(fragments),
                Arrays.asList(titles), getSupportFragmentManager(), this));
        // A limit equal to the page count keeps both fragments alive, so setSearchResult can fill
        // the tab that is not visible.
        searchResultViewpager.setOffscreenPageLimit(fragments.length);

        searchCategoryTabLayout.setupWithViewPager(searchResultViewpager);
        searchCategoryTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Utils.updateTabTextView(tab, true);
                hideKeyboard();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Utils.updateTabTextView(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                hideKeyboard();
            }
        });
    }

    private void setTabCount(int index, String tabTitle) {
        // Either check lets the call do nothing when the tab layout or the tab is missing.
        if (searchCategoryTabLayout != null) {
            TabLayout.Tab tab = searchCategoryTabLayout.getTabAt(index);
            if (tab != null) {
                tab.setText(tabTitle);
            }
        }
    }


    @Override
    public void onFirstResume() {
        // Opens the keyboard on first display so the user can type at once.
        KeyBoardUtils.openKeybord(editSearch, this);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending debounced search so it cannot run after the activity is destroyed.
        searchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //隐藏键盘
    public void hideKeyboard() {
        KeyBoardUtils.closeKeybord(editSearch, this);
    }

    // 清除搜索结果
    private void clearSearchResults() {
        // Any non-empty keyword differs from this value, so the next search goes through.
        currentSearchKeyword = "";
        if (fragments != null) {
            for (int i = 0; i < fragments.length; i++) {
                ((BaseSearchResultFragment) fragments[i]).clearSearchResultData();
                // Restores the title without its count.
                setTabCount(i, titles[i]);
            }
        }
    }


    @OnClick({R.id.icon_search_back, R.id.search_text, R.id.btn_clear_keyword})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon_search_back:
                searchHandler.removeCallbacksAndMessages(null);
                hideKeyboard();
                finish();
                break;
            case R.id.search_text:
                String keyword = editSearch.getText().toString().trim();
                // Searches the current text immediately; an empty box only shows the empty-keyword
                // toast.
                search(keyword);
                break;
            case R.id.btn_clear_keyword:
                // Emptying the text also fires the watcher's empty branch, which cancels any
                // pending search.
                editSearch.setText("");
                setSearchRecords();
                KeyBoardUtils.openKeybord(editSearch, this);
                clearSearchResults();
                break;
        }
    }
}
