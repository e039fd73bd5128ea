/*
 * Extends the recording options with series-only settings: timeslot bounds as plain ints, a
 * repeats flag, a day-of-week bitmask, an episode-limit enum and a priority value class. The days
 * class decodes seven single bits, and the limit enum converts between list index, stored value
 * and constant. The priority class interns its instances in a SparseArray, so equal ints give the
 * same object after the first request.
 */
package com.brivivik.whs.model.dvr.recordings;

import android.util.SparseArray;

public interface IDVRSeriesOptions extends IDVRRecordingOptions
{
    int TIMESLOT_START_MINIMUM = 0;
    /**
     * Evaluates to 1439, one less than 60 * 24, so valid timeslot ints run from 0 to 1439
     * inclusive.
     */
    int TIMESLOT_END_MAXIMUM = 60 * 24 - 1;

    void setTimeslotStart(int start);
    int getTimeslotStart();

    void setTimeslotEnd(int end);
    int getTimeslotEnd();

    void setRepeats(boolean repeats);
    boolean getRepeats();

    void setDays(DVRSeriesDOWOption days);
    DVRSeriesDOWOption getDays();

    void setLimit(DVRSeriesLimitOption limit);
    DVRSeriesLimitOption getLimit();

    void setPriority(DVRSeriesPriorityOption priority);
    DVRSeriesPriorityOption getPriority();

    /**
     * A seven-bit mask with Saturday as bit 1 and Sunday as bit 64. For example, value 65 (64 + 1)
     * reports Sunday and Saturday only. The constructor is public and stores any int unchecked;
     * bits above 64 are ignored by every has* check.
     */
    class DVRSeriesDOWOption {
        /**
         * 0x7F is 127, which sets all seven day bits.
         */
        public static final DVRSeriesDOWOption DVRSeriesDOWAll = new DVRSeriesDOWOption(0x7F);

        private int _value;

        public int getValue() {
            return _value;
        }

        public DVRSeriesDOWOption(int value) {
            _value = value;
        }

        /**
         * The masked result is never negative, so the > 0 test is true exactly when the bit is
         * set.
         */
        public boolean hasSaturday() {
            return (_value & 1) > 0;
        }

        public boolean hasFriday() {
            return (_value & 2) > 0;
        }

        public boolean hasThursday() {
            return (_value & 4) > 0;
        }

        public boolean hasWednesday() {
            return (_value & 8) > 0;
        }

        public boolean hasTuesday() {
            return (_value & 16) > 0;
        }

        public boolean hasMonday() {
            return (_value & 32) > 0;
        }

        public boolean hasSunday() {
            return (_value & 64) > 0;
        }
    }

    /**
     * The stored value is an episode count, and the index is its position in the list 0 to 5. The
     * two diverge from index 2 on: index 2 has value 3, and index 5 has value 20.
     */
    enum DVRSeriesLimitOption
    {
        DVRSeriesLimitNone(0),
        DVRSeriesLimit1Episode(1),
        DVRSeriesLimit3Episodes(3),
        DVRSeriesLimit5Episodes(5),
        DVRSeriesLimit10Episodes(10),
        DVRSeriesLimit20Episodes(20);


        private final int _value;

        DVRSeriesLimitOption(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * An index outside 0 to 5 falls back to DVRSeriesLimitNone.
         */
        public static DVRSeriesLimitOption fromIndex(int index) {
            DVRSeriesLimitOption enumValue = DVRSeriesLimitNone;

            switch (index) {
                case 0:
                    enumValue = DVRSeriesLimitNone;
                    break;
                case 1:
                    enumValue = DVRSeriesLimit1Episode;
                    break;
                case 2:
                    enumValue = DVRSeriesLimit3Episodes;
                    break;
                case 3:
                    enumValue = DVRSeriesLimit5Episodes;
                    break;
                case 4:
                    enumValue = DVRSeriesLimit10Episodes;
                    break;
                case 5:
                    enumValue = DVRSeriesLimit20Episodes;
                    break;
            }

            return enumValue;
        }

        /**
         * Maps a stored count back to a constant. Value 0, and any value not in the list (such as
         * 2 or 4), becomes DVRSeriesLimitNone. For example, fromValue(10) gives
         * DVRSeriesLimit10Episodes, whose toIndex is 4.
         */
        public static DVRSeriesLimitOption fromValue(int value) {
            DVRSeriesLimitOption enumValue;

            switch (value) {
                case 1: enumValue = DVRSeriesLimit1Episode; break;
                case 3: enumValue = DVRSeriesLimit3Episodes; break;
                case 5: enumValue = DVRSeriesLimit5Episodes; break;
                case 10: enumValue = DVRSeriesLimit10Episodes; break;
                case 20: enumValue = DVRSeriesLimit20Episodes; break;
                default: enumValue = DVRSeriesLimitNone; break;
            }

            return enumValue;
        }

        /**
         * A null argument gives 0, the same index as DVRSeriesLimitNone.
         */
        public static int toIndex(DVRSeriesLimitOption where) {
            int index = 0;

            if (where == null)
                index = 0;
            else switch (where) {
                    case DVRSeriesLimitNone:
                        index = 0;
                        break;
                    case DVRSeriesLimit1Episode:
                        index = 1;
                        break;
                    case DVRSeriesLimit3Episodes:
                        index = 2;
                        break;
                    case DVRSeriesLimit5Episodes:
                        index = 3;
                        break;
                    case DVRSeriesLimit10Episodes:
                        index = 4;
                        break;
                    case DVRSeriesLimit20Episodes:
                        index = 5;
                        break;
                }

            return index;
        }
    }

    /**
     * Unlike the recording option classes, instances are interned, so fromInt(7) returns the same
     * object on every call and identity comparison holds between them.
     */
    class DVRSeriesPriorityOption {
        /**
         * Not placed in objectStore, so fromInt(-1) builds and caches a separate object that is
         * not identical to this constant.
         */
        public static final DVRSeriesPriorityOption DVRSeriesPriorityUndefined = new DVRSeriesPriorityOption(-1);

        private final int _value;

        public int getValue() {
            return _value;
        }

        private DVRSeriesPriorityOption(int value) {
            _value = value;
        }

        private static final SparseArray<DVRSeriesPriorityOption> objectStore = new SparseArray<>();

        /**
         * On a miss, the new instance is stored with put before it is returned, so the store grows
         * by one entry per distinct value requested.
         */
        public static DVRSeriesPriorityOption fromInt(int value) {
            DVRSeriesPriorityOption item = objectStore.get(value);
            if (item == null) {
                item = new DVRSeriesPriorityOption(value);
                objectStore.put(value, item);
            }

            return item;
        }
    }
}
