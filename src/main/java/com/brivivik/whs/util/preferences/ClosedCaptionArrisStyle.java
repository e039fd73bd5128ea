/*
 * Turns a set of stored index selections into concrete caption style values for the
 * IClosedCaptionStyle interface. Both constructors load eight lookup arrays from app resources,
 * and each style getter reads the array entry at the matching index. Opacity entries are
 * percentages that checkOpacity converts to a 0–1 fraction. Text sizes are strings parsed to
 * floats on each call. The font family is a separate string set through setFontFamily, and the
 * edge type is returned as the stored index itself.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class ClosedCaptionArrisStyle implements IClosedCaptionStyle {

	/*     	 ------------------------------------------------------------------------------------------------------------------------
	 * 		|CONSTANTS
	 * 		 ------------------------------------------------------------------------------------------------------------------------
	 */
	private static final int	OPACITY_25						= 25;
	/**
	 * OPACITY_25 through OPACITY_100 are the only percentage entries that checkOpacity maps to a
	 * non-zero fraction; any other value read from an opacity array yields 0.0f.
	 */
	private static final int	OPACITY_50						= 50;
	private static final int	OPACITY_75						= 75;
	private static final int	OPACITY_100						= 100;


	
	/*       ------------------------------------------------------------------------------------------------------------------------
	 * 		|MEMBER VARIABLES
	 * 		 ------------------------------------------------------------------------------------------------------------------------
	 */
	private int[]				_arrayTextColors;
	/**
	 * Percentages for text opacity, read at _index_textOpacity and passed through checkOpacity by
	 * getTextOpacity.
	 */
	private int[]				_arrayTextOpacity;
	/**
	 * Kept as strings because the resource is a string array; getTextSize parses the selected
	 * entry each time it is called.
	 */
	private String[]			_arrayTextSize;
	private int[]				_arrayEdgeColors;
	private int[]				_arrayBackgroundColors;
	private int[]				_arrayBackgroundOpacity;
	private int[]				_arrayTHColors;
	/**
	 * Loaded from the same resource as _arrayBackgroundOpacity, so a given index gives the same
	 * fraction for background opacity and highlight opacity.
	 */
	private int[]				_arrayTHOpacity;
	
	/**
	 * Positions into the arrays above, with no range check on set. An invalid index only fails,
	 * with ArrayIndexOutOfBoundsException, when the matching style getter runs. Edge type and font
	 * family have no lookup array here.
	 */
	private int					_index_fontFamily;
	private int					_index_textSize;
	private int					_index_textColor;
	private int					_index_textOpacity;
	private int					_index_edgeType;
	private int					_index_edgeColor;
	private int					_index_backgroundColor;
	private int					_index_backgroundOpacity;
	private int					_index_textHColor;
	private int					_index_textHOpacity;
	
	
	/**
	 * Font name returned by getFontFamily; it stays null until setFontFamily is called.
	 */
	private String				_fontFamilySelected;
	


	/*       ------------------------------------------------------------------------------------------------------------------------
	 * 		|PUBLIC METHODS
	 * 		 ------------------------------------------------------------------------------------------------------------------------
	 */	
	
	public ClosedCaptionArrisStyle()										
	{
		// The no-argument form leaves every index at 0, so each style getter returns the first
		// entry of its array until the setters are used.
		_arrayTextColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_color);
		_arrayTextOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_opacity);
		_arrayTextSize = BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_array_real_text_size);
		_arrayEdgeColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_edge_color);
		_arrayBackgroundColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_color);
		_arrayBackgroundOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
		_arrayTHColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_highlight_color);
		// Uses the background opacity resource, not a separate highlight opacity resource.
		_arrayTHOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
	}
	

	
	/**
	 * Stores the indexes first and then reads the resources. BaseApplication's context must
	 * already be available, or the getResources chain cannot run.
	 */
	public ClosedCaptionArrisStyle(int fontFamily, int textSize, int textColor, int textOpacity, int edgeType, int edgeColor, int backgroundColor, int backgroundOpacity, int textHColor, int textHOpacity)												
	{
		this._index_fontFamily 					= fontFamily;
		this._index_textSize 					= textSize;
		this._index_textColor 					= textColor;
		this._index_textOpacity 				= textOpacity;
		this._index_edgeType 					= edgeType;
		this._index_edgeColor 					= edgeColor;
		this._index_backgroundColor 			= backgroundColor;
		this._index_backgroundOpacity 			= backgroundOpacity;
		this._index_textHColor 					= textHColor;
		this._index_textHOpacity 				= textHOpacity;
		
		_arrayTextColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_color);
		_arrayTextOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_opacity);
		_arrayTextSize = BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_array_real_text_size);
		_arrayEdgeColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_edge_color);
		_arrayBackgroundColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_color);
		_arrayBackgroundOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
		_arrayTHColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_highlight_color);
		_arrayTHOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
	}
	

	/**
	 * The index getters and setters pass raw values through unchanged; callers must keep each
	 * index within the length of its resource array.
	 */
	public int get_index_fontFamily() {
		return _index_fontFamily;
	}



	public void set_index_fontFamily(int _index_fontFamily) {
		this._index_fontFamily = _index_fontFamily;
	}



	public int get_index_textSize() {
		return _index_textSize;
	}



	public void set_index_textSize(int _index_textSize) {
		this._index_textSize = _index_textSize;
	}



	public int get_index_textColor() {
		return _index_textColor;
	}



	public void set_index_textColor(int _index_textColor) {
		this._index_textColor = _index_textColor;
	}



	public int get_index_textOpacity() {
		return _index_textOpacity;
	}



	public void set_index_textOpacity(int _index_textOpacity) {
		this._index_textOpacity = _index_textOpacity;
	}



	public int get_index_edgeType() {
		return _index_edgeType;
	}



	public void set_index_edgeType(int _index_edgeType) {
		this._index_edgeType = _index_edgeType;
	}



	public int get_index_edgeColor() {
		return _index_edgeColor;
	}



	public void set_index_edgeColor(int _index_edgeColor) {
		this._index_edgeColor = _index_edgeColor;
	}



	public int get_index_backgroundColor() {
		return _index_backgroundColor;
	}



	public void set_index_backgroundColor(int _index_backgroundColor) {
		this._index_backgroundColor = _index_backgroundColor;
	}



	public int get_index_backgroundOpacity() {
		return _index_backgroundOpacity;
	}



	public void set_index_backgroundOpacity(int _index_backgroundOpacity) {
		this._index_backgroundOpacity = _index_backgroundOpacity;
	}



	public int get_index_textHColor() {
		return _index_textHColor;
	}



	public void set_index_textHColor(int _index_textHColor) {
		this._index_textHColor = _index_textHColor;
	}



	public int get_index_textHOpacity() {
		return _index_textHOpacity;
	}



	public void set_index_textHOpacity(int _index_textHOpacity) {
		this._index_textHOpacity = _index_textHOpacity;
	}



	/**
	 * Sets the name read back by getFontFamily; nothing here checks it against _index_fontFamily.
	 */
	public void setFontFamily(String _fontFamilySelected) {
		this._fontFamilySelected = _fontFamilySelected;
	}



	/*       ------------------------------------------------------------------------------------------------------------------------
	 * 		|OVERRIDES
	 * 		 ------------------------------------------------------------------------------------------------------------------------
	 */
	@Override
	public int getBackgroundColor() {
		// Reads the background color array directly, so the index must lie between 0 and the array
		// length minus 1.
		return _arrayBackgroundColors[_index_backgroundColor];
	}



	@Override
	public float getBackgroundOpacity() {
		// For example, if the selected background opacity entry is 75, checkOpacity returns 0.75f;
		// an entry of 30 returns 0.0f.
		return checkOpacity(_arrayBackgroundOpacity[_index_backgroundOpacity]);
	}




	@Override
	public int getTextColor() {
		return _arrayTextColors[_index_textColor];
	}



	@Override
	public float getTextOpacity() {
		
		return checkOpacity(_arrayTextOpacity[_index_textOpacity]);
	}




	@Override
	public float getTextSize() {
		// An entry such as "1.5" yields 1.5f; a non-numeric entry throws NumberFormatException
		// from Float.parseFloat.
		return Float.parseFloat(_arrayTextSize[_index_textSize]);
	}



	@Override
	public String getFontFamily() {
		return _fontFamilySelected;
	}



	@Override
	public int getEdgeType() {
		// Unlike the color getters, this returns the stored edge-type index with no array lookup.
		return get_index_edgeType();
	}



	@Override
	public int getEdgeColor() {
		return _arrayEdgeColors[_index_edgeColor];
	}



	@Override
	public int getTextHighlightColor() {
		return _arrayTHColors[_index_textHColor];
	}



	@Override
	public float getTextHighlightOpacity() {
		// Looks up the index in the array loaded from the background opacity resource, then
		// converts the percentage to a fraction.
		return checkOpacity(_arrayTHOpacity[_index_textHOpacity]);
	}

	
	/*       ------------------------------------------------------------------------------------------------------------------------
	 * 		|PRIVATE METHODS
	 * 		 ------------------------------------------------------------------------------------------------------------------------
	 */

	private float checkOpacity(int value)
	{
		float opacity;
		
		// Exact matches only: 25→0.25f, 50→0.5f, 75→0.75f, 100→1.0f.
		switch( value )
		{
			case OPACITY_25:
				opacity = 0.25f;
				break;
			case OPACITY_50:
				opacity = 0.5f;
				break;
			case OPACITY_75:
				opacity = 0.75f;
				break;
			case OPACITY_100:
				opacity = 1.0f;
				break;
			// Any unlisted percentage, including 0, becomes fully transparent.
			default:
				opacity = 0.0f;
				break;
		}
		
		return opacity;
	}
}
