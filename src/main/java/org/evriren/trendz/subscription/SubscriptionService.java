/*
 * Contract for reading subscription state, requesting a recheck, and stopping checks.
 */
package org.evriren.trendz.subscription;

public interface SubscriptionService {

    SubscriptionState getSubscriptionState(String jwtToken);

    void triggerCheck(String jwtToken);

    void stop();

}
