/*
 * Declares an empty abstract base type for ongoing notifications.
 */
package ongoing.notification;

abstract public class OngoingNotificationBase2 {
}
