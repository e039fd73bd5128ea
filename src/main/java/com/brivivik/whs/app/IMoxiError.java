package com.brivivik.whs.app;

import android.content.Context;

import java.util.List;

/**
 * An error code with a description and an ordered list of replacement params.
 */
public interface IMoxiError {
  int getErrorCode();
  void setErrorCode( int errorCode );

  String getErrorString();
  String getErrorString(Context context);

  void setErrorDescription( String errorDescription );

  void setErrorDescription(int errorDescription );

  /**
   * Returns a list of error params.  The order they were added is preserved with getErrorParams and addErrorParam methods.
   * @return List<Object>
   */
  List<Object> getErrorParams();

  /**
   * Adds an error param element at the end of the params list.
   * @param errorParam
   */
  void addErrorParam( String errorParam );

  /**
   * Adds an error param element at the end of the param list.
   * @param resId The resource ID of the string to add.
   */
  void addErrorParamResId( int resId );

  /**
   * Returns a specific error param.
   * @param key key of a Map.Entry param
   * @return String representing the replacement parameter or null if no param has that key
   */
  String getErrorParam( String key );
}
