/*
 * Holds text that deliver writes to the printer; clear and setText change it under the same lock,
 * and a null text makes deliver write nothing.
 */
package app.pending;

import delivery.PendingDelivery;
import output.JsonErrorMapper;

/**
 * A {@link PendingDelivery} that will write text when delivered.
 */
public class PendingText extends PendingDelivery {
  private String text;

  public PendingText(String str) {
    this.text = str;
  }

  @Override
  public synchronized void deliver(JsonErrorMapper printer, String callback) {
    if (text == null) {
      return;
    }
    printer.writeText(text);
  }

  public synchronized void clear() {
    this.text = null;
  }

  public synchronized void setText(String text) {
    this.text = text;
  }
}
