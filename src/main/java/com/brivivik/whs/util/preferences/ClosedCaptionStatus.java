/*
 * Holds caption-style index selections and resolves them into values named "ToExample", which are
 * used to draw a sample caption. The constructors load seven resource arrays, and each ToExample
 * getter reads the entry at its stored index. Opacity percentages go through checkOpacity to
 * become fractions. Unlike the style class, it has no text-opacity setting and reads text sizes as
 * integers from a different resource. The font family is a string kept apart from its index.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class ClosedCaptionStatus{

	/*     	 ------------------------------------------------------------------------------------------------------------------------
	 * 		|CONSTANTS
	 * 		 ------------------------------------------------------------------------------------------------------------------------
	 */
	private static final int	OPACITY_25						= 25;
	/**
	 * Together with OPACITY_25, these are the only percentages that checkOpacity turns into a
	 * non-zero fraction.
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
	 * Integer sizes from pref_cc_array_text_size, returned unchanged by getTextSizeToExample with
	 * no parsing.
	 */
	private int[]				_arrayTextSize;
	private int[]				_arrayEdgeColors;
	private int[]				_arrayBackgroundColors;
	private int[]				_arrayBackgroundOpacity;
	private int[]				_arrayTHColors;
	/**
	 * Filled from the background opacity resource, so highlight opacity and background opacity
	 * share the same table.
	 */
	private int[]				_arrayTHOpacity;
	
	/**
	 * Indexes into the arrays above, with no range check; an out-of-range value throws
	 * ArrayIndexOutOfBoundsException only when the matching ToExample getter runs.
	 */
	private int					_index_fontFamily;
	private int					_index_textSize;
	private int					_index_textColor;
	private int					_index_edgeType;
	private int					_index_edgeColor;
	private int					_index_backgroundColor;
	private int					_index_backgroundOpacity;
	private int					_index_textHColor;
	private int					_index_textHOpacity;
	
	
	/**
	 * Returned by getFontFamily, and null until setFontFamily is called.
	 */
	private String				_fontFamilySelected;
	


	/*       ------------------------------------------------------------------------------------------------------------------------
	 * 		|PUBLIC METHODS
	 * 		 ------------------------------------------------------------------------------------------------------------------------
	 */	
	
	public ClosedCaptionStatus()										
	{
		// With this constructor every index stays 0, so each ToExample getter returns the first
		// array entry.
		_arrayTextColors 		= BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_color);
		_arrayTextSize 			= BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_size);
		_arrayEdgeColors 		= BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_edge_color);
		_arrayBackgroundColors 	= BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_color);
		_arrayBackgroundOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
		_arrayTHColors 			= BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_highlight_color);
		_arrayTHOpacity 		= BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
	
	}
	

	
	/**
	 * There is no text-opacity argument, so the argument order differs from the style class
	 * constructor after textColor.
	 */
	public ClosedCaptionStatus(int fontFamily, int textSize, int textColor, int edgeType, int edgeColor, int backgroundColor, int backgroundOpacity, int textHColor, int textHOpacity)												
	{
		this._index_fontFamily 					= fontFamily;
		this._index_textSize 					= textSize;
		this._index_textColor 					= textColor;
		this._index_edgeType 					= edgeType;
		this._index_edgeColor 					= edgeColor;
		this._index_backgroundColor 			= backgroundColor;
		this._index_backgroundOpacity 			= backgroundOpacity;
		this._index_textHColor 					= textHColor;
		this._index_textHOpacity 				= textHOpacity;
		
		// Resources are read after the indexes are stored, and need BaseApplication's context to
		// exist.
		_arrayTextColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_color);
		_arrayTextSize = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_size);
		_arrayEdgeColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_edge_color);
		_arrayBackgroundColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_color);
		_arrayBackgroundOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
		_arrayTHColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_highlight_color);
		_arrayTHOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
		
	}
	

	/**
	 * Plain accessors: the setters do not validate, and each index must fit the length of its
	 * resource array.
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



	public void setFontFamily(String _fontFamilySelected) {
		this._fontFamilySelected = _fontFamilySelected;
	}


	/**
	 * Returns the stored name, not a lookup by _index_fontFamily.
	 */
	public String getFontFamily() {
		return _fontFamilySelected;
	}
	
	
	public int getTextColorToExample()
	{
		return _arrayTextColors[_index_textColor];
	}

	public int getTextSizeToExample()
	{
		// For example, with _index_textSize 2 this returns the third integer in the text size
		// resource.
		return _arrayTextSize[_index_textSize];
	}

	public int getEdgeColorToExample()
	{
		return _arrayEdgeColors[_index_edgeColor];
	}

	public int getBackgroundColorToExample()
	{
		return _arrayBackgroundColors[_index_backgroundColor];
	}

	public float getBackgroundOpacityToExample()
	{
		// Percentage entries become fractions; an entry of 50 returns 0.5f.
		return checkOpacity(_arrayBackgroundOpacity[_index_backgroundOpacity]);
	}

	public int getTextHColorToExample()
	{
		return _arrayTHColors[_index_textHColor];
	}

	public float getTextHOpacityToExample()
	{
		// Looks up the index in the background opacity table, because _arrayTHOpacity was loaded
		// from that resource.
		return checkOpacity(_arrayTHOpacity[_index_textHOpacity]);
	}

	public int getEdgeTypeToExample()
	{
		// Returns the stored index directly, not an array entry.
		return get_index_edgeType();
	}

	
	/*       ------------------------------------------------------------------------------------------------------------------------
	 * 		|PRIVATE METHODS
	 * 		 ------------------------------------------------------------------------------------------------------------------------
	 */

	private float checkOpacity(int value)
	{
		float opacity;
		
		// Exact matches only: 25, 50, 75 and 100 map to 0.25f, 0.5f, 0.75f and 1.0f.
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
			// Any other percentage, including 0, yields a fully transparent 0.0f.
			default:
				opacity = 0.0f;
				break;
		}
		
		return opacity;
	}
}
