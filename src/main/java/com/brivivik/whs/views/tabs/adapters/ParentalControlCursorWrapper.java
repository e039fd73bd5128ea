/*
 * Filters a cursor down to the rows whose showing is unlocked, and renumbers positions so callers
 * see only those rows. The constructor scans every row once and records the underlying positions
 * of the unlocked rows. Every move method goes through moveToPosition, which translates a filtered
 * position through that table.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

/**
 * Cursor wrapper that exposes only the rows whose showing is unlocked by parental controls.
 */
public class ParentalControlCursorWrapper extends CursorWrapper {


    private int count = 0;
    private int pos = 0;
    /**
     * index[i] holds the underlying row for filtered position i; only the first count entries are
     * meaningful.
     */
    private int[] index;
    public ParentalControlCursorWrapper(Cursor cursor) {
        super(cursor);
        count = super.getCount();
        index = new int[count];

        for (int i = 0; i < count; i++) {
            // Binds a Showing to each row to read its lock type; any row that is not
            // PCLOCK_UNLOCKED is left out.
            super.moveToPosition(i);
            Showing s = new Showing();
            s.bind(cursor);
            if (s.getLockType() == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                index[pos++] = i;
            }
        }
        // For example, five rows with rows 1 and 3 unlocked give index [1, 3, …] and count 2, so
        // moveToPosition(1) lands on underlying row 3.
        count = pos;
        // Leaves both this wrapper and the wrapped cursor before the first row, as a fresh cursor
        // would be.
        pos = -1;
        super.moveToPosition(-1);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(pos + offset);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(pos + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(pos - 1);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(count - 1);
    }

    @Override
    public boolean moveToPosition(int pos) {
        // pos is recorded even when it is out of range, so isBeforeFirst and isAfterLast report -1
        // or count after stepping off either end.
        this.pos = pos;
        if (pos >= count || pos < 0) {
            return false;
        }
        return super.moveToPosition(index[pos]);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getPosition() {
        return pos;
    }

    @Override
    public final boolean isBeforeFirst() {
        return getCount() == 0 || getPosition() == -1;
    }

    @Override
    public final boolean isAfterLast() {
        return getCount() == 0 || getPosition() == getCount();
    }

    @Override
    public boolean isFirst() {
        return getCount() != 0 && getPosition() == 0;
    }

    @Override
    public boolean isLast() {
        return getCount() != 0 && getPosition() == getCount() - 1;
    }
}
