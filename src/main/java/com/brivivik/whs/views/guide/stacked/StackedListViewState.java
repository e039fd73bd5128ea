/*
 * Holds the first visible position of each stacked list, keyed by list index, so scroll positions
 * survive view recycling and saved instance state. Entries are created on first write, read back
 * as 0 when missing, and parcelled one int per entry through State.
 */
package com.brivivik.whs.views.guide.stacked;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class StackedListViewState {

    private SparseArray<State> _listViewState = new SparseArray<State>();

    public void putFirstVisiblePosition(int index, int firstVisiblePosition) {
        State state = _listViewState.get(index);
        if (state == null) {
            state = new State();

            // The new State is stored before being set, so later writes for the same index update
            // this instance.
            _listViewState.put(index, state);
        }

        state.setFirstVisiblePosition(firstVisiblePosition);
    }

    public int getFirstVisiblePosition(int index) {
        State state = _listViewState.get(index);
        if (state == null) {
            // An index never written reads as position 0, the top of the list.
            return 0;
        }

        return state.getFirstVisiblePosition();
    }

    public void clear() {
        _listViewState.clear();
    }

    public SparseArray<State> getFirstVisiblePositions() {
        // Returns a new array, but its values are the same State instances held here, so changing
        // one changes this holder's entry too.
        SparseArray<State> array = new SparseArray<State>();
        for (int i = 0; i < _listViewState.size(); i++) {
            array.put(_listViewState.keyAt(i), _listViewState.valueAt(i));
        }
        return array;
    }

    public void putFirstVisiblePositions(SparseArray<State> listState) {
        for (int i = 0; i < listState.size(); i++) {
            // Merges by key: entries in listState overwrite those with the same index, others are
            // kept.
            _listViewState.put(listState.keyAt(i), listState.valueAt(i));
        }
    }

    public static class State implements Parcelable {

        private int _firstVisiblePosition;

        public int getFirstVisiblePosition() {
            return _firstVisiblePosition;
        }

        public void setFirstVisiblePosition(int firstVisiblePosition) {
            _firstVisiblePosition = firstVisiblePosition;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes exactly one int; the private constructor reads it back in the same order.
            dest.writeInt(_firstVisiblePosition);
        }

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel source) {
                return new State(source);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };

        private State(Parcel source) {
            _firstVisiblePosition = source.readInt();
        }

        public State() {
        }
    }
}
