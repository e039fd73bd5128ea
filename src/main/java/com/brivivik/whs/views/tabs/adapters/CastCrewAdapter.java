/*
 * Lists cast and crew rows from a cursor, each showing a name and a role, and opens an actor
 * showings overlay when a row is tapped. newGroupView inflates a row and caches its text views in
 * a holder tag. bindGroupView fills those views and stores the actor ids and name as view tags,
 * which the click listener reads back. setGroupCursor rebuilds the section indexer from the
 * cursor's "name" column before passing the cursor to the base adapter.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.overlays.ActorShowingsOverlay;
import com.brivivik.whs.widgets.indexers.ArticleIndexer;
import com.brivivik.whs.widgets.indexers.NoEmptySectionsIndexer;

public class CastCrewAdapter extends SearchAdapter {
    private static final String TAG = CastCrewAdapter.class.getSimpleName();
    /**
     * Holds a row's text views so bindGroupView does not call findViewById on every bind.
     */
    private class ViewHolder {
        TextView  _name;
        TextView _role;
    }
    public CastCrewAdapter(Context context, Fragment p_listener) {
        // Starts with no cursor; rows arrive later through setGroupCursor.
        super(null, context);
        this._inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This ascending flag is passed to the ArticleIndexer built in setGroupCursor.
        this._sortAscending = true;
    }

    @Override
    protected View newGroupView(Context context,  Cursor cursor, boolean isExpanded, ViewGroup parent) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "newGroupView ");
        }
        View v = _inflater.inflate(R.layout.actor_result, parent, false);
        ViewHolder holder = new ViewHolder();
        holder._name = (TextView) v.findViewById(R.id.result_actor_name);

        holder._role = (TextView) v.findViewById(R.id.actor_role_title);

        // The holder is stored under R.id.view_holder, the same key bindGroupView reads it back
        // from.
        v.setTag(R.id.view_holder, holder);
        return v;
    }

    @Override
    protected void bindGroupView(View v, Context context,  Cursor cursor, boolean isExpanded) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "bindNewView " + cursor.getPosition());
        }
        // Each column read is given "" as its fallback value.
        String role = ColumnHelper.getCursorString(cursor , "cast_role","");
        // Adds a space after each comma, so a role of "Director,Writer" displays as "Director,
        // Writer".
        String roleReplace = role.replace(",", ", ");
        String id = ColumnHelper.getCursorString(cursor , "epg_actor_id","");
        String id2 = ColumnHelper.getCursorString(cursor , "vod_actor_id","");
        final String name = ColumnHelper.getCursorString(cursor , "name","");

        ViewHolder holder = (ViewHolder) v.getTag(R.id.view_holder);
        holder._name.setText(name);

        holder._role.setText(roleReplace);

        // The ids and name are rewritten into tags on every bind, so the listener reads the row a
        // recycled view currently shows rather than values captured when the view was first bound.
        v.setTag(R.id.castCrewIds, new Pair<>(id, id2));
        v.setTag(R.id.castCrewName, name);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<String, String> p = (Pair<String, String>)v.getTag(R.id.castCrewIds);
                ActorShowingsOverlay cf  = ActorShowingsOverlay.newInstance(p.first, p.second, (String)v.getTag(R.id.castCrewName));
                // Assumes the row's context is a BaseActivity; any other host makes this cast
                // throw ClassCastException.
                BaseActivity activity = (BaseActivity) v.getContext();
                activity.addOverlayFragment(cf, true, true, R.animator.slide_in_right, R.animator.slide_out_left,
                        R.animator.slide_in_left, R.animator.slide_out_right, true);
            }
        });
    }

    @Override
    public void setGroupCursor(Cursor cursor) {
        // Clears the previous ArticleIndexer's cursor before a new indexer is built.
        if (_indexer != null && _indexer instanceof  ArticleIndexer) {
            ((ArticleIndexer)_indexer).setCursor(null);
        }
        // A null or empty cursor leaves _indexer unchanged; moveToFirst also positions the cursor
        // on a row before the indexer reads it.
        if (cursor != null && cursor.moveToFirst()) {
            int nameColumnIndex = cursor.getColumnIndex("name");
            _indexer = new ArticleIndexer(cursor, nameColumnIndex, _sortAscending);
            // Wraps the article indexer in a NoEmptySectionsIndexer built on the same cursor.
            _indexer =new NoEmptySectionsIndexer(_indexer, cursor);
        }
        super.setGroupCursor(cursor);
    }
    @Override
    public int getGroupType(int groupPosition) {
        // Every group reports type 1, which lies within the range 0..1 that getGroupTypeCount
        // allows.
        return 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }
}
