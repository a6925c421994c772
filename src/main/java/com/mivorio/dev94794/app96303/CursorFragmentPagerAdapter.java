/*
 * Abstract pager adapter that builds one fragment per cursor row and leaves fragment creation to
 * subclasses through createFragment. Page count and item ids come from the cursor, and the row's
 * _id column is the stable id. instantiateItem records each returned fragment against its row id
 * in itemIds, and destroyItem removes that entry. getItemPosition combines this map with indexMap
 * to find where a page's row now sits. With a null cursor the adapter reports zero pages and
 * idColumn is -1.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class CursorFragmentPagerAdapter extends FragmentPagerAdapter {

    protected Context context;
    protected boolean cursorValid;
    protected Cursor cursor;
    protected HashMap itemIds = new HashMap();
    protected int idColumn;
    protected SparseIntArray indexMap;

    public CursorFragmentPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        boolean hasCursor = cursor != null;
        this.cursor = cursor;
        this.cursorValid = hasCursor;
        this.context = context;
        // Throws at construction if a non-null cursor has no _id column.
        this.idColumn = hasCursor ? cursor.getColumnIndexOrThrow("_id") : -1;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        // Drops the fragment's row-id entry so a destroyed page is no longer resolved by
        // getItemPosition.
        itemIds.remove(object);
        super.destroyItem(viewGroup, position, object);
    }

    @Override
    public int getCount() {
        return cursorValid ? this.cursor.getCount() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        if (this.cursorValid) {
            // The cursor is positioned first so that createFragment reads this row's columns.
            this.cursor.moveToPosition(position);
            return createFragment(this.context, this.cursor);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Falls back to the superclass id when the cursor is invalid or the position cannot be
        // reached.
        if (this.cursorValid && this.cursor.moveToPosition(position)) {
            return this.cursor.getInt(this.idColumn);
        } else {
            return super.getItemId(position);
        }
    }

    /**
     * Maps fragment to row id through itemIds, then row id to position through indexMap. A missing
     * entry yields POSITION_NONE, and until indexMap is set every
     * page reports POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
        int itemId;
        Integer rowId = (Integer) itemIds.get(object);
        if (rowId == null) return POSITION_NONE;
        itemId = rowId.intValue();
        if (indexMap == null) return POSITION_NONE;
        return indexMap.get(itemId, POSITION_NONE);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        if (!this.cursorValid) {
            throw new IllegalStateException(
                    "this should only be called when the cursor is valid");
        }
        if (!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position "
                    + position);
        }
        int id = this.cursor.getInt(this.idColumn);
        Object item = super.instantiateItem(viewGroup, position);
        // Whether the manager returned a new or an existing fragment, it is mapped to this row's
        // id for later position lookups.
        itemIds.put(item, Integer.valueOf(id));
        return item;
    }

    public abstract Fragment createFragment(Context context, Cursor cursor);
}
