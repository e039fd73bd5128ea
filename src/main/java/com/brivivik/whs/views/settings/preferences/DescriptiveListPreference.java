/*
 * A ListPreference that shows its choices in a dialog with images, keeps a summary text for each
 * entry, and tints its row with the brand color. init reads an icon array and a summary array from
 * XML and maps summaries to entry labels by index, so the row shows the summary for the current
 * entry. While the dialog is open, a receiver for parental_controls_status dismisses it; the
 * receiver is registered in onCreateDialogView and unregistered in onDialogClosed. Picking an item
 * commits the value to SharedPreferences and then stores it through setValue only if the change
 * listener accepts it.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ImageListAdapter;
import com.brivivik.whs.views.utils.settings.HelperMoxiPreferences;

import java.util.HashMap;
import java.util.Map;

public class DescriptiveListPreference extends ListPreference
{
   protected BroadcastReceiver _receiver;
   protected CharSequence[]    _entrySummaries;
   /**
    * Keyed by entry label, so two entries with the same label share the last summary read.
    */
   protected Map<CharSequence, CharSequence> _mapEntriesSummary = new HashMap<CharSequence, CharSequence>();
   private TextView summaryView;
   protected Boolean _showSummaryBrandColor = true;

   /**
    * This constructor skips init, so it has no images and no summaries.
    */
   public DescriptiveListPreference(Context context) { super(context); }

   public DescriptiveListPreference(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(attrs);
   }

   protected Drawable[] _entryImages;

   protected void init(AttributeSet attrs)
   {
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DescriptiveListPreference);
      // Attribute 0 is the icon array resource and attribute 1 the summary array.
      int resourceId = a.getResourceId(0, 0);
      if (resourceId != 0)
      {
         TypedArray iconsTypeArray = getContext().getResources().obtainTypedArray(resourceId);
         // An empty icon array leaves _entryImages null.
         if (iconsTypeArray.length()>0)
         {
            _entryImages = new Drawable[iconsTypeArray.length()];
            for (int i = 0; i < iconsTypeArray.length(); i++)
               _entryImages[i] = iconsTypeArray.getDrawable(i);
         }
         iconsTypeArray.recycle();
      }
      _entrySummaries = a.getTextArray(1);
      a.recycle();
      if (_entrySummaries != null)
      {
         // Assumes the entries were set from XML before init and that the summary array has at
         // least as many items as the entries.
         CharSequence[] entries = getEntries();
         for(int i = 0;i< entries.length;i++){
            _mapEntriesSummary.put(entries[i], _entrySummaries[i]);
         }
      }
   }

   @Override
   protected void showDialog(Bundle state)
   {
      super.showDialog(state);
      Dialog dialog = getDialog();
      // The platform's alertTitle and titleDivider views are looked up by name at runtime; either
      // may be absent, hence the null checks.
      TextView title = (TextView)dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
      if (title != null)
         title.setTextColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
      View divider = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
      if (divider != null)
         divider.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
   }

   @Override
   protected void onPrepareDialogBuilder(final AlertDialog.Builder builder)
   {
      super.onPrepareDialogBuilder(builder);
      // Falls back to "1" when the key is unset; findIndexOfValue returns -1 when nothing matches,
      // and then no item starts checked.
      String preference = getSharedPreferences().getString(getKey(), "1");
      final int checkedItem = findIndexOfValue(preference);
      final ImageListAdapter listAdapter = new ImageListAdapter(getContext(), R.layout.list_preference_single_choice_with_image, getEntries(), getEntryValues(), _entryImages, checkedItem)
      {
         @Override
         public void setSelectedItem(int position)
         {
            super.setSelectedItem(position);
            // The value is committed before the change listener is asked, so the stored preference
            // changes even when the listener rejects it; setValue runs only on acceptance.
            getSharedPreferences().edit().putString(getKey(), _itemValues[position].toString()).commit();
            if (callChangeListener(_itemValues[position].toString()))
            {
               setValue(_itemValues[position].toString());
            }
         }

         @Override
         public void setCheckHigherValues(){
            super.setCheckHigherValues();
            // Turns on _checkHigherValues only when the title equals the TV ratings or movie
            // ratings filter title.
            if(getTitle()!=null
                  && (getTitle().equals(getContext().getResources().getString(R.string.filters_tv_ratings_title))
                  || getTitle().equals(getContext().getResources().getString(R.string.filters_movie_ratings_title))))
               _checkHigherValues = true;
         }
      };

      // A tap selects and dismisses at once, so no confirm button is needed.
      builder.setSingleChoiceItems(listAdapter, checkedItem, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            listAdapter.setSelectedItem(which);
            dialog.dismiss();
         }
      });
   }

   @Override
   public View onCreateView(ViewGroup parent)
   {
      View view = super.onCreateView(parent);
      // Sets the summary to the current entry's label; onBindView may then replace the shown text
      // with the mapped summary.
      setSummary(getEntry());
      return view;
   }

   @Override
   protected View onCreateDialogView()
   {
      registerToPCStatus();
      return super.onCreateDialogView();
   }

   private void registerToPCStatus()
   {
      IntentFilter filter = new IntentFilter();
      filter.addAction("parental_controls_status");
      BaseApplication.registerNotificationReceiver(_receiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // Dismisses only while the dialog exists.
            if (intent.getAction().equals("parental_controls_status") &&
                  DescriptiveListPreference.this.getDialog() != null){
               DescriptiveListPreference.this.getDialog().dismiss();
            }
         }
      }, filter);
   }

   private void unregisterToPCStatus(){
      if(_receiver!=null)
      {
         BaseApplication.unregisterNotificationReceiver(_receiver);
         _receiver = null;
      }
   }

   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
      // The receiver is released before the base class handles the close, so a later
      // parental-controls broadcast does not reach a closed dialog.
      unregisterToPCStatus();
      super.onDialogClosed(positiveResult);
      setSummary(getEntry());
   }

   @Override
   public void onBindView(View view){
      super.onBindView(view);
      HelperMoxiPreferences.updateCustomLayoutWithCorrectBrandColor(view);
      summaryView = (TextView)view.findViewById(android.R.id.summary);
      if(summaryView!=null){
         if(_showSummaryBrandColor)
            summaryView.setTextColor(getTextColorStateList());
         else
            summaryView.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.white));
         if(_entrySummaries!=null){
            // A current entry missing from the map gives null, which clears the text.
            CharSequence summary = _mapEntriesSummary.get(getEntry());
            summaryView.setText(summary);
         }
      }
   }

   private ColorStateList getTextColorStateList(){
      // The first matching row wins: pressed gives white, selected gives white, and not selected
      // gives the brand color.
      int[][] states = new int[][] {
            new int[]{ android.R.attr.state_pressed}, // when view is clicked
            new int[]{ android.R.attr.state_selected}, // when view is selected
            new int[]{-android.R.attr.state_selected}};

      int[] colors = new int[]{
            Color.WHITE,
            Color.WHITE,
            BaseApplication.getBrandColor()
      };
      return new ColorStateList(states, colors);
   }

   public void showSummaryInBrandColor(Boolean needBrandColor){
      _showSummaryBrandColor = needBrandColor;
   }


   @Override
   protected void onClick() {
      // Uses the summary view kept from the last onBindView, then lets the base class open the
      // dialog.
      summaryView.performClick();
      super.onClick();
   }
}
