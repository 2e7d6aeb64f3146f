package spender.core.app.base;

/**
 * A screen that SubscriptionManager.refreshIfStale may refresh the subscription state for.
 */
public interface Refreshable {
}
