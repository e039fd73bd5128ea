/*
 * Defines the values a caption renderer reads: colors, opacities, size, font family and edge type.
 * It also groups enums of fixed choices for those values. ClosedCaptionColor resolves its color
 * resources when the enum is first used. The other enums carry constant opacity fractions, edge
 * codes, size multipliers and font family names.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public interface IClosedCaptionStyle {

	public int getBackgroundColor();

	public float getBackgroundOpacity();

	public int getTextColor();

	public float getTextOpacity();

	public float getTextSize();

	public String getFontFamily();

	public int getEdgeType();

	public int getEdgeColor();

	public int getTextHighlightColor();

	public float getTextHighlightOpacity();

	public enum ClosedCaptionColor
	{
		/**
		 * Each constant reads its color through BaseApplication's context during enum
		 * initialization, so the first use of ClosedCaptionColor needs that context to exist.
		 */
		WHITE(R.color.white),
		CYAN(R.color.CC_cyan_color),
		BLUE(R.color.blue),
		GREEN(R.color.green),
		YELLOW(R.color.yellow),
		MAGENTA(R.color.CC_magenta_color),
		RED(R.color.red),
		BLACK(R.color.black);

		int _color;

		private ClosedCaptionColor(int colorResource)
		{
			_color = BaseApplication.getAppContext().getResources().getColor(colorResource);
		}

		public int getColor()
		{
			return _color;
		}
	}

	public enum ClosedCaptionOpacity
	{
		/**
		 * Fractions in the same 0–1 range that checkOpacity produces from percentages.
		 */
		FULL(1.000f),
		PARTIAL_75(0.75f),
		PARTIAL_50(0.50f),
		PARTIAL_25(0.25f),
		TRANSPARENT(0.000f);

		float _opacity;

		private ClosedCaptionOpacity(float opacity)
		{
			_opacity = opacity;
		}

		public float getOpacity()
		{
			return _opacity;
		}
	}

	public enum ClosedCaptionEdgeType
	{
		/**
		 * Integer codes 0, 1 and 2 are returned by getType.
		 */
		NONE(0),
		OUTLINE(1),
		DROPSHADOW(2);

		int _type;

		private ClosedCaptionEdgeType(int type)
		{
			_type = type;

		}

		public int getType()
		{
			return _type;
		}

	}

	public enum ClosedCaptionFontSize
	{
		/**
		 * Scale factors: VERYLARGE doubles NORMAL, and VERYSMALL is a quarter of it.
		 */
		VERYSMALL(0.25f),
		SMALL(0.5f),
		NORMAL(1.0f),
		LARGE(1.25f),
		VERYLARGE(2.0f);

		float _size;

		private ClosedCaptionFontSize(float size)
		{
			_size = size;
		}

		public float getValue()
		{
			return _size;
		}
	}

	public enum ClosedCaptionFontStyle
	{
		/**
		 * Labels are font family names, returned unchanged by getLabel.
		 */
		NORMAL("normal"),
		SERIF("serif"),
		SANS_SERIF("sans-serif"),
		SANS_SERIF_CONDENSED("sans-serif-condensed"),
		MONOSPACE("monospace");

		private String _label;

		private ClosedCaptionFontStyle(String type)
		{
			_label = type;
		}

		public String getLabel()
		{
			return _label;
		}
	}
}
