package com.brivivik.whs.app;

/**
 * Gates whether new alert dialogs may appear. The constants are notification names and the bundle
 * keys that carry alert data.
 */
public interface IAlertHandler {
  public static final String NOTIFICATION_ALERT_REGISTERED = "notification_alert_registered";
  public static final String NOTIFICATION_ALERT_SHOW = "notification_alert_show";
  public static final String NOTIFICATION_ALERT_BUTTON_PRESSED = "notification_alert_button_pressed";

  /**
   * Sender and receiver match on these string values, so each value must stay exactly as written.
   */
  public static final String NOTIFICATION_ALERT_BUNDLE_ID = "bundle_alert_id";
  public static final String NOTIFICATION_ALERT_BUNDLE_KEY = "bundle_alert_key";
  public static final String NOTIFICATION_ALERT_BUNDLE_STRINGS = "bundle_alert_strings";
  public static final String NOTIFICATION_ALERT_BUNDLE_BUTTON_ID= "bundle_alert_button_id";
  public static final String NOTIFICATION_ALERT_BUNDLE_DISMISS_PREVIOUS = "bundle_alert_dismiss_prevoius";

  /**
   * Enable showing alerts on the device.  If alerts are currently disabled, then no new alert dialogs will showup.
   * @see #isEnabled()
   * @see #disableAlerts()
   */
  void enableAlerts();

  /**
   * Disables the showing of new alerts.  Call this function if it would be a client problem if an alert showed
   * up at this time on the activity you are on.
   * <p>
   * @see #isEnabled()
   * @see #enableAlerts()
   */
  void disableAlerts();

  /**
   * Are alerts currently enabled?
   * <p>
   * @return true if alerts are currently enabled, false otherwise
   * @see #enableAlerts()
   * @see #disableAlerts()
   */
  boolean isEnabled();
}
