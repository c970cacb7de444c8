package yo.lib.mp.model

import rs.lib.mp.event.EventDispatcher2

/**
 * What the license manager reads from the billing model.
 */
interface IBillingModel {
    var isUnlockedForPeople: Boolean
    var hasUserTriedIntroductorySubscription: Boolean
    var onSubscriptionChange: EventDispatcher2
    var isUnlimitedSubscribed: Boolean
}
