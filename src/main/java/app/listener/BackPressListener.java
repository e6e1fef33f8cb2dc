/*
 * Single-method callback run when a back press is handled.
 */
package app.listener;

public interface BackPressListener {
  void handleBack();
}
