package com.brivivik.whs.widgets.indexers;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateIndexer implements SectionIndexer {


    private Cursor _cursor;
    /** Index of datetime column in the cursor */
    private int _columnIndex;
    /** Number of sections to return */
    private int _sectionCount;
    /** Date format for section titles. */
    private SimpleDateFormat _dateFormat;
    /** Date format for section titles converted to int to speed up comparisons */
    private SimpleDateFormat _intFormat;
    private String[] _sections;
    private int[] _sectionDates;
    private int[] _sectionPositions;
    private boolean _ascendingOrder = true;


    public DateIndexer(Cursor cursor, int columnIndex) {
        _cursor = cursor;
        _columnIndex = columnIndex;
        // Day stamps as yyyyDDD ints by default, e.g. 3 Feb 2024 is 2024034, so later days compare
        // greater.
        _intFormat = new SimpleDateFormat("yyyyDDD");

        long mindate = 0;
        long maxdate = 0;

        int currentCursorPosition = _cursor.getPosition();

        // With an empty cursor no sections are set up and getSections returns null.
        if (_cursor.moveToFirst()) {
            // Only the first and last rows set the range, so the cursor must be sorted on this
            // column; values are seconds.
            mindate = _cursor.getLong(_columnIndex) * 1000;

            _cursor.moveToLast();
            maxdate = _cursor.getLong(_columnIndex) * 1000;

            _cursor.moveToPosition(currentCursorPosition);
            setupSections(mindate, maxdate);
        }
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (_cursor == null)
            return 0;

        if (sectionIndex <= 0)
            return 0;

        int rowCount = _cursor.getCount();

        if (sectionIndex >= _sectionCount)
            return rowCount;

        // Position was already discovered.
        if (_sectionPositions[sectionIndex] > 0)
            return _sectionPositions[sectionIndex];

        // Set the lo position to position last found.
        int lo = 0;
        // Start from the nearest earlier section whose position is already cached, to narrow the
        // search.
        for (int loIndex = (sectionIndex - 1); loIndex > 0; loIndex--) {
            if (_sectionPositions[loIndex] > 0) {
                lo = _sectionPositions[loIndex];
                break;
            }
        }
        // Stash the current cursor position and set it back when done.
        int stash = _cursor.getPosition();

        int hi = rowCount;
        int pos = (lo + hi) / 2;
        int startPos = lo;
        int endPos = hi;

        // Binary search for the first row of the section.
        while (pos < endPos) {

            _cursor.moveToPosition(pos);
            long datetime = _cursor.getLong(_columnIndex) * 1000;

            int secindex = Integer.parseInt(_intFormat.format(datetime));

            int diff = compare(secindex, _sectionDates[sectionIndex]);

            // A match at the window start is the first row of the section; otherwise keep
            // searching below.
            if (diff == 0) {
                if (startPos == pos) {
                    break;
                } else {
                    // move down by half.
                    endPos = pos;
                    pos = (startPos + pos) / 2;
                }
            } else if (diff < 0) {
                pos++;
                if (pos >= hi)
                    break;
                startPos = pos;
                // move up by half.
                pos = (startPos + endPos) / 2;
            } else {
                // move down by half.
                endPos = pos;
                pos = (startPos + pos) / 2;
            }
        }

        // With no matching row, pos ends at the next section's first row; that value is cached
        // too.
        _sectionPositions[sectionIndex] = pos;

        // Set cursor back to original position.
        _cursor.moveToPosition(stash);
        return pos;
    }

    /**
     * Negated for descending order so "earlier in the cursor" is always negative.
     */
    private int compare(int val1, int val2) {
        if (val1 == val2) return 0;
        int result = val1 < val2 ? -1 : 1;

        return !_ascendingOrder ? -result : result;
    }

    @Override
    public int getSectionForPosition(int position) {
        int rowCount = _cursor.getCount();
        if (position >= rowCount) {
            // Guard against positions past the end of the cursor.
            return _sectionCount - 1;
        }

        int stash = _cursor.getPosition();
        _cursor.moveToPosition(position);

        long datetime = _cursor.getLong(_columnIndex) * 1000;

        _cursor.moveToPosition(stash);
        int secindex = Integer.parseInt(_intFormat.format(datetime));
        for (int index = 0; index < _sectionCount; ++index) {
            if (secindex == _sectionDates[index]) {
                return index;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        return _sections;
    }

    private void setupSections(long mindate, long maxdate) {
        // Afterwards mindate is the later time and maxdate the earlier, whichever way the cursor
        // runs.
        if (mindate > maxdate) {
            _ascendingOrder = false;
        } else {
            long tmp = mindate;
            mindate = maxdate;
            maxdate = tmp;
        }

        // The sectioning unit depends on the time span:
        // 1 Hour Intervals for up to one day
        // 1 Day Intervals for up to 365 Days
        // 1 Month Intervals beyond that

        double timeDiff = mindate - maxdate;
        double numberOfDays = timeDiff / 86400000;


        int calcField = 0;
        // For example, 36 hours is 1.5 days, ceil 2, so it gets day sections (2 + 1 = 3) instead of hours.
        if (Math.round(Math.ceil(numberOfDays)) <= 1) {
            // Hour buckets, the rounding guarantees too many rather than not enough.
            double numberOfHours = timeDiff / (1000 * 60 * 60);
            // The extra section covers the starting hour: 5.5 hours gives 6 + 1 = 7 sections.
            _sectionCount = (int) Math.round(Math.ceil(numberOfHours)) + 1;
            _dateFormat = new SimpleDateFormat("ha");
            _intFormat = new SimpleDateFormat("yyyyDDDHH");
            calcField = Calendar.HOUR;
        }
        // Up to a year, set up day sections.
        else if (Math.round(Math.ceil(numberOfDays)) <= 365) {
            _sectionCount = (int) Math.round(Math.ceil(numberOfDays)) + 1;
            _dateFormat = new SimpleDateFormat("M/d");
            calcField = Calendar.DAY_OF_MONTH;
        }
        // More than a year, set up month sections.
        else {
            // One section for every calendar month from the first row's month to the last row's.
            Calendar firstCal = Calendar.getInstance();
            firstCal.setTimeInMillis(maxdate);
            Calendar lastCal = Calendar.getInstance();
            lastCal.setTimeInMillis(mindate);
            _sectionCount = (lastCal.get(Calendar.YEAR) - firstCal.get(Calendar.YEAR)) * 12
                    + lastCal.get(Calendar.MONTH) - firstCal.get(Calendar.MONTH) + 1;
            _dateFormat = new SimpleDateFormat("M/yy");
            _intFormat = new SimpleDateFormat("yyyyMM");
            calcField = Calendar.MONTH;
        }

        _sections = new String[_sectionCount]; // human field
        // Date values as _intFormat ints for quick comparison
        _sectionDates = new int[_sectionCount];
        // Position of section within the result set. -1 is Not Set yet.
        _sectionPositions = new int[_sectionCount];

        Calendar cal = Calendar.getInstance();
        // Start from the date of the first row, earlier when ascending and later when descending,
        // so section 0 matches position 0.
        cal.setTimeInMillis(_ascendingOrder ? maxdate : mindate);

        for (int index = 0; index < _sectionCount; ++index) {
            // A zero timestamp is labelled "N/A"; it sorts earliest, so it is the first section
            // ascending and the last descending. Only the label changes.
            if(_ascendingOrder && maxdate == 0 && (index == 0)){
                _sections[index] = "N/A";
            }
            else if(!_ascendingOrder && maxdate == 0 && (index == _sectionCount-1)){
                _sections[index] = "N/A";
            }
            else {
                _sections[index] = _dateFormat.format(cal.getTime());
            }
            _sectionDates[index] = Integer
                    .parseInt(_intFormat.format(cal.getTime()));
            _sectionPositions[index] = -1;
            cal.add(calcField, _ascendingOrder ? 1 : -1);
        }
    }
}
