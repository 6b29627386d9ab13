package com.tm.monitoring

import sdk.core.data.DataProvider

/**
 * Hands the SDK's events on to the data provider, as the policy allows.
 */
class EventRouter(private val provider: DataProvider) {
    private var policy = Policy.DEFAULT

    fun applyPolicy(policy: Policy) {
        this.policy = policy
    }

    fun stop() {
        policy = Policy.RESTRICTED
    }
}
