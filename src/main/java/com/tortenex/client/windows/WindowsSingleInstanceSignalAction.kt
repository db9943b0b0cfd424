/*
 * Actions a single-instance signal can carry. fromWireName matches the exact, case-sensitive wire
 * name and returns null for anything else.
 */
package com.tortenex.client.windows

public enum class WindowsSingleInstanceSignalAction(
    public val wireName: String,
) {
    Activate("activate"),
    Terminate("terminate"),
    ;

    public companion object {
        public fun fromWireName(value: String): WindowsSingleInstanceSignalAction? =
            entries.firstOrNull { action -> action.wireName == value }
    }
}
