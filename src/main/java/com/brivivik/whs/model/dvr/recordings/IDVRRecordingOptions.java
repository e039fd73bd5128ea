/*
 * Defines the options contract for a recording (start offset, stop offset and keep policy) plus
 * three value classes that behave like open enums. Each class exposes fixed static instances,
 * registers them in a SparseArray keyed by their int value, and offers three conversions: fromInt
 * for raw values, and fromIndex/toIndex for a position in a fixed ordered list. Index and value
 * differ: the index is a list position, the value is the stored int. fromInt returns the
 * registered instance when the value is known and otherwise builds a new, unregistered one.
 * toIndex compares by value rather than identity, so such instances still map to an index when
 * their value matches a known one.
 */
package com.brivivik.whs.model.dvr.recordings;

import android.util.SparseArray;

import com.brivivik.whs.util.configuration.Configuration;

/**
 * Implementations exchange the nested value classes below rather than raw ints; the equality,
 * copy, reconcile and configuration-writing behaviour is left entirely to implementing classes.
 */
public interface IDVRRecordingOptions
{
    void setStartOffset(DVRRecordingStartOption p0);
    DVRRecordingStartOption getStartOffset();

    void setStopOffset(DVRRecordingStopOption p0);
    DVRRecordingStopOption getStopOffset();

    void setKeep(DVRRecordingKeepOption p0);
    DVRRecordingKeepOption getKeep();

    boolean isEqualToOptions(IDVRRecordingOptions p0);
    void copyFromOptions(IDVRRecordingOptions p0);
    void reconcileWithBackupAndUpdate(IDVRRecordingOptions p0, IDVRRecordingOptions p1);
    void writeToConfiguration(Configuration p0);

    /**
     * Values run from -5 to 5 and index from 0 to 6, with both in ascending order. None of these
     * classes overrides equals, so only registered instances can be compared by identity.
     */
    class DVRRecordingStartOption
    {
        public static DVRRecordingStartOption DVRRecordingStart5MinutesEarly = new DVRRecordingStartOption(-5);
        public static DVRRecordingStartOption DVRRecordingStart2MinutesEarly = new DVRRecordingStartOption(-2);
        public static DVRRecordingStartOption DVRRecordingStart1MinuteEarly = new DVRRecordingStartOption(-1);
        public static DVRRecordingStartOption DVRRecordingStartOnTime = new DVRRecordingStartOption(0);
        public static DVRRecordingStartOption DVRRecordingStart1MinuteLate = new DVRRecordingStartOption(1);
        public static DVRRecordingStartOption DVRRecordingStart2MinutesLate = new DVRRecordingStartOption(2);
        public static DVRRecordingStartOption DVRRecordingStart5MinutesLate = new DVRRecordingStartOption(5);

        /**
         * Keys are appended in ascending order (-5, -2, -1, 0, 1, 2, 5), which is the cheap path
         * for SparseArray.append. The table must be filled before fromInt is called, which static
         * initialization guarantees.
         */
        private static final SparseArray<DVRRecordingStartOption> staticEnums = new SparseArray<>();
        static {
            staticEnums.append(DVRRecordingStart5MinutesEarly.getValue(), DVRRecordingStart5MinutesEarly);
            staticEnums.append(DVRRecordingStart2MinutesEarly.getValue(), DVRRecordingStart2MinutesEarly);
            staticEnums.append(DVRRecordingStart1MinuteEarly.getValue(), DVRRecordingStart1MinuteEarly);
            staticEnums.append(DVRRecordingStartOnTime.getValue(), DVRRecordingStartOnTime);
            staticEnums.append(DVRRecordingStart1MinuteLate.getValue(), DVRRecordingStart1MinuteLate);
            staticEnums.append(DVRRecordingStart2MinutesLate.getValue(), DVRRecordingStart2MinutesLate);
            staticEnums.append(DVRRecordingStart5MinutesLate.getValue(), DVRRecordingStart5MinutesLate);
        }

        /**
         * Both fromInt lookups and toIndex comparisons work on this int.
         */
        private int _value;

        public int getValue() {
            return _value;
        }

        /**
         * Private, so instances come only from the constants or from fromInt.
         */
        private DVRRecordingStartOption(int value) {
            _value = value;
        }

        /**
         * For example, fromInt(-2) returns the shared DVRRecordingStart2MinutesEarly. fromInt(7)
         * misses the table and returns a new instance with value 7; that instance is not cached,
         * so two calls give two distinct objects, and toIndex on either gives 3.
         */
        public static DVRRecordingStartOption fromInt(int value) {
            DVRRecordingStartOption enumObj = staticEnums.get(value);
            // Unknown values are kept rather than rejected, so a raw value can pass through
            // unchanged.
            if (enumObj == null) enumObj = new DVRRecordingStartOption(value);

            return enumObj;
        }

        /**
         * Indexes 0 to 6 select the constants in ascending value order, so index 3 is value 0. Any
         * other index, such as -1 or 7, leaves the initial value in place and yields the -5
         * constant, not the value-0 one that toIndex uses as its default.
         */
        public static DVRRecordingStartOption fromIndex(int index) {
            DVRRecordingStartOption enumValue = DVRRecordingStart5MinutesEarly;

            switch (index) {
                case 0:
                    enumValue = DVRRecordingStart5MinutesEarly;
                    break;
                case 1:
                    enumValue = DVRRecordingStart2MinutesEarly;
                    break;
                case 2:
                    enumValue = DVRRecordingStart1MinuteEarly;
                    break;
                case 3:
                    enumValue = DVRRecordingStartOnTime;
                    break;
                case 4:
                    enumValue = DVRRecordingStart1MinuteLate;
                    break;
                case 5:
                    enumValue = DVRRecordingStart2MinutesLate;
                    break;
                case 6:
                    enumValue = DVRRecordingStart5MinutesLate;
                    break;
            }

            return enumValue;
        }

        /**
         * Inverse of fromIndex for the seven known values, so toIndex(fromIndex(i)) == i for i in
         * 0 to 6. Null, or a value matched by no branch (for example 7), gives 3, which fromIndex
         * turns back into the value-0 constant.
         */
        public static int toIndex(DVRRecordingStartOption where) {
            // The initial 3 is what falls through when no branch matches.
            int index = 3;

            if (where == null)
                index = 3;
            else if (where.getValue() == DVRRecordingStart5MinutesEarly.getValue())
                index = 0;
            else if (where.getValue() == DVRRecordingStart2MinutesEarly.getValue())
                index = 1;
            else if (where.getValue() == DVRRecordingStart1MinuteEarly.getValue())
                index = 2;
            else if (where.getValue() == DVRRecordingStartOnTime.getValue())
                index = 3;
            else if (where.getValue() == DVRRecordingStart1MinuteLate.getValue())
                index = 4;
            else if (where.getValue() == DVRRecordingStart2MinutesLate.getValue())
                index = 5;
            else if (where.getValue() == DVRRecordingStart5MinutesLate.getValue())
                index = 6;

            return index;
        }
    }

    /**
     * Same pattern as the start option, extended to twelve values, -5 to 90, in ascending order
     * with indexes 0 to 11.
     */
    class DVRRecordingStopOption
    {
        public static DVRRecordingStopOption DVRRecordingStop5MinutesEarly = new DVRRecordingStopOption(-5);
        public static DVRRecordingStopOption DVRRecordingStop2MinutesEarly = new DVRRecordingStopOption(-2);
        public static DVRRecordingStopOption DVRRecordingStop1MinuteEarly = new DVRRecordingStopOption(-1);
        public static DVRRecordingStopOption DVRRecordingStopOnTime = new DVRRecordingStopOption(0);
        public static DVRRecordingStopOption DVRRecordingStop1MinuteLate = new DVRRecordingStopOption(1);
        public static DVRRecordingStopOption DVRRecordingStop2MinutesLate = new DVRRecordingStopOption(2);
        public static DVRRecordingStopOption DVRRecordingStop5MinutesLate = new DVRRecordingStopOption(5);
        public static DVRRecordingStopOption DVRRecordingStop10MinuteLate = new DVRRecordingStopOption(10);
        public static DVRRecordingStopOption DVRRecordingStop15MinutesLate = new DVRRecordingStopOption(15);
        public static DVRRecordingStopOption DVRRecordingStop30MinutesLate = new DVRRecordingStopOption(30);
        public static DVRRecordingStopOption DVRRecordingStop60MinutesLate = new DVRRecordingStopOption(60);
        public static DVRRecordingStopOption DVRRecordingStop90MinutesLate = new DVRRecordingStopOption(90);

        /**
         * Appended in ascending key order (-5 through 90), matching the order of the index list.
         */
        private static final SparseArray<DVRRecordingStopOption> staticEnums = new SparseArray<>();
        static {
            staticEnums.append(DVRRecordingStop5MinutesEarly.getValue(), DVRRecordingStop5MinutesEarly);
            staticEnums.append(DVRRecordingStop2MinutesEarly.getValue(), DVRRecordingStop2MinutesEarly);
            staticEnums.append(DVRRecordingStop1MinuteEarly.getValue(), DVRRecordingStop1MinuteEarly);
            staticEnums.append(DVRRecordingStopOnTime.getValue(), DVRRecordingStopOnTime);
            staticEnums.append(DVRRecordingStop1MinuteLate.getValue(), DVRRecordingStop1MinuteLate);
            staticEnums.append(DVRRecordingStop2MinutesLate.getValue(), DVRRecordingStop2MinutesLate);
            staticEnums.append(DVRRecordingStop5MinutesLate.getValue(), DVRRecordingStop5MinutesLate);
            staticEnums.append(DVRRecordingStop10MinuteLate.getValue(), DVRRecordingStop10MinuteLate);
            staticEnums.append(DVRRecordingStop15MinutesLate.getValue(), DVRRecordingStop15MinutesLate);
            staticEnums.append(DVRRecordingStop30MinutesLate.getValue(), DVRRecordingStop30MinutesLate);
            staticEnums.append(DVRRecordingStop60MinutesLate.getValue(), DVRRecordingStop60MinutesLate);
            staticEnums.append(DVRRecordingStop90MinutesLate.getValue(), DVRRecordingStop90MinutesLate);

        }

        /**
         * Both fromInt and toIndex key on this value.
         */
        private int _value;

        public int getValue() {
            return _value;
        }

        private DVRRecordingStopOption(int value) {
            _value = value;
        }

        /**
         * For example, fromInt(15) returns the shared 15 constant. fromInt(45) returns a new
         * uncached instance with value 45, which toIndex maps to 3 (value 0).
         */
        public static DVRRecordingStopOption fromInt(int value) {
            DVRRecordingStopOption enumObj = staticEnums.get(value);
            if (enumObj == null) enumObj = new DVRRecordingStopOption(value);

            return enumObj;
        }

        /**
         * An index outside 0 to 11 falls back to the -5 constant (index 0).
         */
        public static DVRRecordingStopOption fromIndex(int index) {
            DVRRecordingStopOption enumValue = DVRRecordingStop5MinutesEarly;

            switch (index) {
                case 0:
                    enumValue = DVRRecordingStop5MinutesEarly;
                    break;
                case 1:
                    enumValue = DVRRecordingStop2MinutesEarly;
                    break;
                case 2:
                    enumValue = DVRRecordingStop1MinuteEarly;
                    break;
                case 3:
                    enumValue = DVRRecordingStopOnTime;
                    break;
                case 4:
                    enumValue = DVRRecordingStop1MinuteLate;
                    break;
                case 5:
                    enumValue = DVRRecordingStop2MinutesLate;
                    break;
                case 6:
                    enumValue = DVRRecordingStop5MinutesLate;
                    break;
                case 7:
                    enumValue = DVRRecordingStop10MinuteLate;
                    break;
                case 8:
                    enumValue = DVRRecordingStop15MinutesLate;
                    break;
                case 9:
                    enumValue = DVRRecordingStop30MinutesLate;
                    break;
                case 10:
                    enumValue = DVRRecordingStop60MinutesLate;
                    break;
                case 11:
                    enumValue = DVRRecordingStop90MinutesLate;
                    break;
            }

            return enumValue;
        }

        /**
         * Null and unmatched values give 3, the value-0 entry, not index 0. The chain compares
         * values, so a fromInt-built instance with value 30 still gets 9.
         */
        public static int toIndex(DVRRecordingStopOption where) {
            int index = 3;

            if (where == null)
                index = 3;
            else if (where.getValue() == DVRRecordingStop5MinutesEarly.getValue())
                index = 0;
            else if (where.getValue() == DVRRecordingStop2MinutesEarly.getValue())
                index = 1;
            else if (where.getValue() == DVRRecordingStop1MinuteEarly.getValue())
                index = 2;
            else if (where.getValue() == DVRRecordingStopOnTime.getValue())
                index = 3;
            else if (where.getValue() == DVRRecordingStop1MinuteLate.getValue())
                index = 4;
            else if (where.getValue() == DVRRecordingStop2MinutesLate.getValue())
                index = 5;
            else if (where.getValue() == DVRRecordingStop5MinutesLate.getValue())
                index = 6;
            else if (where.getValue() == DVRRecordingStop10MinuteLate.getValue())
                index = 7;
            else if (where.getValue() == DVRRecordingStop15MinutesLate.getValue())
                index = 8;
            else if (where.getValue() == DVRRecordingStop30MinutesLate.getValue())
                index = 9;
            else if (where.getValue() == DVRRecordingStop60MinutesLate.getValue())
                index = 10;
            else if (where.getValue() == DVRRecordingStop90MinutesLate.getValue())
                index = 11;

            return index;
        }
    }

    /**
     * Here, index order does not follow value order: index 0 is value 0 and index 1 is value -1,
     * followed by 2, 3 and 4 at indexes 2 to 4. For example, fromIndex(1).getValue() is -1.
     */
    class DVRRecordingKeepOption
    {
        public static DVRRecordingKeepOption DVRRecordingKeepSpace = new DVRRecordingKeepOption(-1);
        public static DVRRecordingKeepOption DVRRecordingKeepForever = new DVRRecordingKeepOption(0);
        public static DVRRecordingKeepOption DVRRecordingKeep2Days = new DVRRecordingKeepOption(2);
        public static DVRRecordingKeepOption DVRRecordingKeep3Days = new DVRRecordingKeepOption(3);
        public static DVRRecordingKeepOption DVRRecordingKeep4Days = new DVRRecordingKeepOption(4);

        /**
         * Key 0 is appended before -1, which is not ascending, so SparseArray handles that append
         * like a put; lookups by key are unaffected.
         */
        private static final SparseArray<DVRRecordingKeepOption> staticEnums = new SparseArray<>();
        static {
            staticEnums.append(DVRRecordingKeepForever.getValue(), DVRRecordingKeepForever);
            staticEnums.append(DVRRecordingKeepSpace.getValue(), DVRRecordingKeepSpace);
            staticEnums.append(DVRRecordingKeep2Days.getValue(), DVRRecordingKeep2Days);
            staticEnums.append(DVRRecordingKeep3Days.getValue(), DVRRecordingKeep3Days);
            staticEnums.append(DVRRecordingKeep4Days.getValue(), DVRRecordingKeep4Days);
        }

        private int _value;

        public int getValue() {
            return _value;
        }

        private DVRRecordingKeepOption(int value) {
            _value = value;
        }

        /**
         * Known values 0, -1, 2, 3 and 4 return shared instances. Any other value, such as 5,
         * returns a fresh unregistered instance.
         */
        public static DVRRecordingKeepOption fromInt(int value) {
            DVRRecordingKeepOption enumObj = staticEnums.get(value);
            if (enumObj == null) enumObj = new DVRRecordingKeepOption(value);

            return enumObj;
        }

        /**
         * An index outside 0 to 4 yields the value-0 constant, which is also index 0, so unlike
         * the start and stop classes, both directions default to the same entry.
         */
        public static DVRRecordingKeepOption fromIndex(int index) {
            DVRRecordingKeepOption enumValue = DVRRecordingKeepForever;

            switch (index) {
                case 0:
                    enumValue = DVRRecordingKeepForever;
                    break;
                case 1:
                    enumValue = DVRRecordingKeepSpace;
                    break;
                case 2:
                    enumValue = DVRRecordingKeep2Days;
                    break;
                case 3:
                    enumValue = DVRRecordingKeep3Days;
                    break;
                case 4:
                    enumValue = DVRRecordingKeep4Days;
                    break;
            }

            return enumValue;
        }

        /**
         * Null and unmatched values (for example 1 or 5) give 0, which fromIndex maps back to the
         * value-0 constant.
         */
        public static int toIndex(DVRRecordingKeepOption where) {
            int index = 0;

            if (where == null)
                index = 0;
            else if (where.getValue() == DVRRecordingKeepForever.getValue())
                index = 0;
            else if (where.getValue() == DVRRecordingKeepSpace.getValue())
                index = 1;
            else if (where.getValue() == DVRRecordingKeep2Days.getValue())
                index = 2;
            else if (where.getValue() == DVRRecordingKeep3Days.getValue())
                index = 3;
            else if (where.getValue() == DVRRecordingKeep4Days.getValue())
                index = 4;

            return index;
        }
    }
}
