/*
 * Binds the rows of the search page through one multi-type adapter. convert chooses the binding by
 * the item's class: a record row holds a nested horizontal list of keyword chips, and a hot-word
 * row shows one word. Each tap on a word, and the clear button, goes to the SearchListener given
 * at construction, so the adapter keeps no search state itself.
 */
package com.melrevo.qingquvideo.ui.main.search.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.melrevo.qingquvideo.R;
import com.melrevo.qingquvideo.bean.HotSearchWord;

import java.util.List;

/**
 * The search page before a search: the recorded keywords (type 1), the hot words' title (type 2) and the hot
 * words (type 3); tapping a word searches it.
 */
public class SearchPageAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * Implemented by the hosting page; onWordSearch gets the tapped word as it is, whether it came
     * from a record or a hot word.
     */
    public interface SearchListener {
        void onWordSearch(String keyword);

        void onRecordClear();
    }

    public static class SearchRecordItem implements MultiItemEntity {
        private final List<String> records;

        public SearchRecordItem(List<String> records) {
            this.records = records;
        }

        public List<String> getRecords() {
            return records;
        }

        @Override
        public int getItemType() {
            // Must match the type registered for layout_search_record in the constructor.
            return 1;
        }
    }

    public static class HotDescItem implements MultiItemEntity {
        @Override
        public int getItemType() {
            return 2;
        }
    }

    private final SearchListener searchListener;

    public SearchPageAdapter(List<MultiItemEntity> data, Context context, SearchListener searchListener) {
        super(data);
        this.searchListener = searchListener;
        // These numbers are the getItemType values the rows return: 1 for SearchRecordItem and 2
        // for HotDescItem.
        addItemType(1, R.layout.layout_search_record);
        addItemType(2, R.layout.layout_search_hot_desc);
        addItemType(3, R.layout.layout_search_hot_word);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        // A new layout manager and nested adapter are built on every bind of the record row, so
        // rebinding replaces the earlier ones.
        if (item instanceof SearchRecordItem) {
            RecyclerView recordList = helper.getView(R.id.search_record_list);
            recordList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            BaseQuickAdapter<String, BaseViewHolder> wordAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.layout_search_record_word, ((SearchRecordItem) item).getRecords()) {
                @Override
                protected void convert(BaseViewHolder holder, String word) {
                    holder.setText(R.id.search_record_word_text, word);
                }
            };
            // The word is read from the nested adapter at the tapped position.
            wordAdapter.setOnItemClickListener((adapter, view, position) -> searchListener.onWordSearch(wordAdapter.getItem(position)));
            recordList.setAdapter(wordAdapter);
            helper.getView(R.id.search_record_clear).setOnClickListener(v -> searchListener.onRecordClear());
        } else if (item instanceof HotSearchWord) {
            String word = ((HotSearchWord) item).getHotWord();
            helper.setText(R.id.search_hot_word_text, word);
            // The word is captured at bind time, and a recycled view gets a new listener when it
            // is bound again.
            helper.itemView.setOnClickListener(v -> searchListener.onWordSearch(word));
        }
    }
}
