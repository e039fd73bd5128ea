/*
 * Carries a database selector, SQL query text and its string parameters through a Parcel so that a
 * showings query can be rebuilt on the receiving side.
 */
package com.brivivik.whs.views.utils.showings;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivivik.whs.util.db.ISQLiteManager;

public class ShowingsQueryInfo implements Parcelable {
    public String _query;
    public String[] _params;
    public ISQLiteManager.DatabaseSelector _dbType;

    public ShowingsQueryInfo(ISQLiteManager.DatabaseSelector dbType, String query, String[] params) {
        _dbType = dbType;
        _query = query;
        _params = params;
    }

    /**
     * The write order (selector ordinal, query, parameters) must match the reads in the Parcel
     * constructor, and _dbType must be non-null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_dbType.ordinal());
        dest.writeString(_query);
        dest.writeStringArray(_params);
    }

    public static final Creator<ShowingsQueryInfo> CREATOR = new Creator<ShowingsQueryInfo>() {

        @Override
        public ShowingsQueryInfo createFromParcel(Parcel source) {
            return new ShowingsQueryInfo(source);
        }

        @Override
        public ShowingsQueryInfo[] newArray(int size) {
            return new ShowingsQueryInfo[size];
        }
    };

    public ShowingsQueryInfo(Parcel source) {
        // The selector is restored by its ordinal, so reordering the DatabaseSelector constants
        // changes how existing parcels are read.
        _dbType = ISQLiteManager.DatabaseSelector.values()[source.readInt()];
        _query = source.readString();
        _params = source.createStringArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
