/*
 * The ViewPager identifies each page by the ItemInfo returned from instantiateItem, not by its
 * fragment. itemInfos keeps those records indexed by page position, with null for pages not yet
 * created or already destroyed. instantiateItem and destroyItem queue adds and removes on one
 * shared transaction, and finishUpdate commits it. During notifyDataSetChanged, getItemPosition
 * records each moved page's new index and sets positionsChanged. applyPositionChanges then
 * rebuilds itemInfos in the new order, and instantiateItem and getFragmentByPosition run it before
 * reading the list by position.
 */
package com.melrevo.qingquvideo.util.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A fragment pager adapter that knows each page's data, so that after notifyDataSetChanged a page whose data
 * moved keeps its fragment at the new position, and a page whose data is gone is removed. It also hands out
 * the fragments it holds ({@link #getFragmentByPosition}, {@link #getCurrentPrimaryItem}).
 */
public abstract class OpenFragmentStatePagerAdapter<T> extends PagerAdapter {
    /**
     * The record the pager gets back for a page. After applyPositionChanges, position equals the
     * record's index in itemInfos. getItemPosition may set it below 0 when the data is gone, and
     * the next rebuild then drops the record.
     */
    private static class ItemInfo<D> {
        final Fragment fragment;
        final D data;
        int position;

        ItemInfo(Fragment fragment, D data, int position) {
            this.fragment = fragment;
            this.data = data;
            this.position = position;
        }
    }

    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction;
    private ArrayList<ItemInfo<T>> itemInfos = new ArrayList<>();
    private Fragment currentPrimaryItem;
    /**
     * Set by getItemPosition when a page moved or vanished, and cleared by applyPositionChanges,
     * so the rebuild runs once per batch of changes.
     */
    private boolean positionsChanged;

    public OpenFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    public abstract T getItemData(int position);

    public abstract boolean dataEquals(T oldData, T newData);

    public abstract int getDataPosition(T data);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pending moves are applied first, so position indexes the rebuilt list.
        applyPositionChanges();
        // A page whose record still sits at this index is reused, with no new fragment and no
        // transaction.
        if (position < itemInfos.size() && itemInfos.get(position) != null) {
            return itemInfos.get(position);
        }
        if (curTransaction == null) curTransaction = fragmentManager.beginTransaction();
        Fragment fragment = getItem(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        while (itemInfos.size() <= position) itemInfos.add(null);
        ItemInfo<T> info = new ItemInfo<>(fragment, getItemData(position), position);
        itemInfos.set(position, info);
        // Only queued here; finishUpdate commits it.
        curTransaction.add(container.getId(), fragment);
        return info;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void destroyItem(ViewGroup container, int position, Object object) {
        ItemInfo<T> info = (ItemInfo<T>) object;
        // ItemInfo does not override equals, so indexOf finds this exact record. The slot becomes
        // null but the list keeps its length, so the other pages keep their indexes.
        int index = itemInfos.indexOf(info);
        if (index >= 0) itemInfos.set(index, null);
        if (curTransaction == null) curTransaction = fragmentManager.beginTransaction();
        curTransaction.remove(info.fragment);
        if (info.fragment == currentPrimaryItem) currentPrimaryItem = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = object == null ? null : ((ItemInfo<T>) object).fragment;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        applyPositionChanges();
        if (curTransaction != null) {
            // Commits at once, even after the host's state was saved, so the queued adds and
            // removes are done when finishUpdate returns.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isViewFromObject(View view, Object object) {
        return ((ItemInfo<T>) object).fragment.getView() == view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getItemPosition(Object object) {
        ItemInfo<T> info = (ItemInfo<T>) object;
        // A destroyed record was set to null in its slot, so it is not found and gives
        // POSITION_NONE.
        int oldPosition = itemInfos.indexOf(info);
        if (oldPosition < 0) return POSITION_NONE;
        // For example, if data A, B at 0 and 1 becomes B, A, A's record at 0 compares A with B.
        // getDataPosition(A) then gives 1, which is stored and returned. A result below 0 is
        // turned into POSITION_NONE.
        if (dataEquals(info.data, getItemData(oldPosition))) return POSITION_UNCHANGED;
        info.position = getDataPosition(info.data);
        positionsChanged = true;
        return info.position >= 0 ? info.position : POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The super call makes the pager ask getItemPosition for each page. Applying the recorded
        // moves right after keeps itemInfos in step even if no later update call follows.
        applyPositionChanges();
    }

    /** The fragment shown at position, or null while it isn't created. */
    public Fragment getFragmentByPosition(int position) {
        applyPositionChanges();
        return position >= 0 && position < itemInfos.size() && itemInfos.get(position) != null ? itemInfos.get(position).fragment : null;
    }

    public Fragment getCurrentPrimaryItem() {
        return currentPrimaryItem;
    }

    /** Puts the pages whose data moved (getItemPosition) at their new index. */
    private void applyPositionChanges() {
        if (!positionsChanged) return;
        positionsChanged = false;
        ArrayList<ItemInfo<T>> moved = new ArrayList<>();
        // Each record goes to the index in its position field, and records with a negative
        // position are left out. Where two records share an index, the later one in the list
        // stays.
        for (ItemInfo<T> info : itemInfos) {
            if (info == null || info.position < 0) continue;
            while (moved.size() <= info.position) moved.add(null);
            moved.set(info.position, info);
        }
        itemInfos = moved;
    }
}
