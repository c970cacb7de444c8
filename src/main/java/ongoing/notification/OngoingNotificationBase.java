/*
 * Empty abstract class; it declares no fields or methods.
 */
package ongoing.notification;

abstract public class OngoingNotificationBase {
}
