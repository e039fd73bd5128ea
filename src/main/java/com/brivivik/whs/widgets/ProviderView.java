/*
 * Shows a content provider either as its cached icon or, when no icon is cached, as its name. In
 * the mobile-custom case it shows a fixed logo and hides the name. Otherwise the view registers
 * with the shared ImageCache, looks up the PROVIDER_ICON bitmap by provider id and toggles between
 * image and text. When the cache reports a change through imageChanged, the view repeats the
 * lookup. Registration happens in setProviderInfo and on attach, and removal happens on detach.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

public class ProviderView extends LinearLayout implements IImageChangeListener
{
  private static final String TAG = ProviderView.class.getSimpleName();

  private ImageView _providerImage;
  private TextView _providerText;
  /**
   * Cache key for every lookup and the value getImageId reports; null until setProviderInfo runs.
   */
  private String _providerId;
  private String _providerName;

  public ProviderView(Context context)
  {
    super(context);
    init(context);
  }

  public ProviderView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  public ProviderView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context)
  {
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // attachToRoot is true, so the layout becomes this view's child and the returned view is this,
    // which is why the findViewById calls below search the inflated children.
    View view = layoutInflater.inflate(R.layout.provider_item, this, true);

    _providerImage = (ImageView) view.findViewById(R.id.ProviderImage);
    _providerText = (TextView) view.findViewById(R.id.ProviderName);
  }

  public void setProviderInfo(String providerId, String providerName)
  {
    _providerId = providerId;
    _providerName = providerName;

    if (LogManager.isDebug()) Log.d(TAG, "setProviderId: " + _providerId);

    if (BaseApplication.isMobileCustom())
    {
      // Mobile custom build - always use the logo and no name
      _providerImage.setImageBitmap(
          BitmapFactory.decodeResource(BaseApplication.getAppContext().getResources(), R.drawable.splash_main_logo));
      _providerImage.setVisibility(VISIBLE);
      // INVISIBLE keeps the text's space in the layout, so the row keeps its size.
      _providerText.setVisibility(View.INVISIBLE);
    }
    else
    {
      // Registering before the lookup lets an icon that arrives later reach this view through
      // imageChanged.
      addListener();

      // Try to get the image if it is already cached, otherwise show provider text
      Bitmap bitmap = ImageCache.getInstance().getBitmap(_providerId, ImageCache.ImageType.PROVIDER_ICON);
      bindProvider(bitmap);
      // The name is set even when an icon is found, so it is ready if a later rebind shows text.
      _providerText.setText(providerName);
    }
  }

  /**
   * Repeats the cache lookup with the current id, so it only finds an icon after setProviderInfo
   * has set one.
   */
  @Override public void imageChanged()
  {
    if (LogManager.isDebug()) Log.d(TAG, "imageChanged: " + _providerId);

    // If the image still does not exist, show provider text, otherwise show provider image
    Bitmap bitmap = ImageCache.getInstance().getBitmap(_providerId, ImageCache.ImageType.PROVIDER_ICON);
    bindProvider(bitmap);
  }

  /**
   * A null bitmap shows the name and a non-null one shows the icon; both swaps use INVISIBLE
   * rather than GONE, so the row's size does not depend on which is shown.
   */
  private void bindProvider(Bitmap bitmap)
  {
    if (LogManager.isDebug()) Log.d(TAG, "bindProvider: " + _providerId);

    if (bitmap != null)
    {
      _providerText.setVisibility(View.INVISIBLE);
      _providerImage.setVisibility(VISIBLE);
      _providerImage.setImageBitmap(bitmap);
    }
    else
    {
      _providerText.setVisibility(VISIBLE);
      _providerImage.setVisibility(View.INVISIBLE);
    }
  }

  @Override protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    // Skipped in the layout editor's preview, where the cache singleton is not touched.
    if (!isInEditMode())
    {
      addListener();
    }
  }

  private synchronized void addListener()
  {
    ImageCache.getInstance().addListener(this);
  }

  @Override protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();

    if (!isInEditMode())
    {
      // Pairs with the registration on attach, so a detached view is no longer called back.
      ImageCache.getInstance().removeListener(this);
    }
  }

  @Override public String getImageId()
  {
    // Null until setProviderInfo has been called.
    return _providerId;
  }

  @Override public ImageCache.ImageType getImageType()
  {
    return ImageCache.ImageType.PROVIDER_ICON;
  }
}
