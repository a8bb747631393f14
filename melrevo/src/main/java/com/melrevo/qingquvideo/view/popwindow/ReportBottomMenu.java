/*
 * A bottom sheet that lists report reasons grouped into sections. The constructor flattens the
 * groups into one list: a blank spacer before each group, then one row per reason. Tapping a
 * reason row puts that reason on the clicked view's tag and passes the view and this menu to the
 * listener. The cancel button dismisses the sheet.
 */
package com.melrevo.qingquvideo.view.popwindow;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.melrevo.base.view.BaseBottomView;
import com.melrevo.qingquvideo.R;
import com.melrevo.qingquvideo.bean.ReportReason;
import com.melrevo.qingquvideo.bean.ReportReasonBlank;
import com.melrevo.qingquvideo.bean.ReportReasonGroup;
import com.melrevo.qingquvideo.util.adapter.BaseMultiItemExpandAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportBottomMenu extends BaseBottomView {

    private List<MultiItemEntity> reportItems = new ArrayList<>();

    public ReportBottomMenu(Context context, List<ReportReasonGroup> items, MenuClickListener menuClickListener) {
        super(context);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerview);
        // Groups [[A, B], [C]] become [blank, A, B, blank, C]. An empty group still adds its
        // spacer.
        for (ReportReasonGroup reply : items) {
            reportItems.add(new ReportReasonBlank());
            for (String reason : reply.getReasons()) {
                reportItems.add(new ReportReason(reason));
            }
        }
        ReportListAdapter reportAdapter = new ReportListAdapter(reportItems);
        reportAdapter.setOnItemClickListener((adapter, view, position) -> {
            int viewType = adapter.getItemViewType(position);
            // Type 1 is the reason row, matching the adapter's layout mapping. Spacer clicks are
            // ignored.
            if (viewType == 1) {
                // The click position indexes reportItems directly, which holds only while the
                // adapter has no header views. In the example above, position 4 tags the view with
                // "C".
                view.setTag(((ReportReason) reportItems.get(position)).getReason());
                menuClickListener.onClick(view, this);
            }
        });
        contentView.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        recyclerView.setAdapter(reportAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_note_detail_report_menu;
    }

    /**
     * Maps item type 1 to the reason row layout and type 2 to the spacer layout.
     */
    private class ReportListAdapter extends BaseMultiItemExpandAdapter<MultiItemEntity, BaseViewHolder> {

        public ReportListAdapter(List<MultiItemEntity> data) {
            super(data);
            addItemType(1, R.layout.layout_note_detail_report_item);
            addItemType(2, R.layout.layout_note_detail_report_item_blank);
        }

        @Override
        protected void convert(BaseViewHolder helper, MultiItemEntity item) {
            if (item.getItemType() == 1) {
                helper.setText(R.id.report_text, ((ReportReason) item).getReason());
            }
        }
    }


}
