/*
 * Maps notification fields to an AlertType whose subclasses each carry a drawable resource for
 * their icon. getAlertType checks insight notifications first, then tablet and terminal states,
 * where the first matching rule wins.
 */
package com.pelvivik.www.honreportingservice.helpers

import com.pelvivik.www.honreportingservice.R

sealed class AlertType(
    open val icon: Int?) {
    class TabletAcknowledged(override val icon: Int = R.drawable.touch_acknowledged) : AlertType (icon)
    class TabletClosed(override val icon: Int = R.drawable.touch_default) : AlertType (icon)
    class TabletNegative(override val icon: Int = R.drawable.touch_alert) : AlertType (icon)
    class TabletPositive(override val icon: Int = R.drawable.touch_positive) : AlertType (icon)
    class TerminalAcknowledged(override val icon: Int = R.drawable.terminal_acknowledged) : AlertType (icon)
    class TerminalClosed(override val icon: Int = R.drawable.terminal_default) : AlertType (icon)
    class TerminalNegative(override val icon: Int = R.drawable.terminal_alert) : AlertType (icon)
    class TerminalPositive(override val icon: Int = R.drawable.terminal_positive) : AlertType (icon)
    class InsightDrop(override val icon: Int = R.drawable.alert) : AlertType (icon)
    class InsightPeak(override val icon: Int = R.drawable.peak) : AlertType (icon)
    /**
     * None passes null, which is why the base icon property is nullable.
     */
    class None : AlertType(null)
}

fun getAlertType(
    open: Boolean?,
    acknowledged: Boolean?,
    positive: Boolean?,
    deviceType: String?,
    insightIconType: String?,
    notificationType: String?
): AlertType {
    return when {
        // An insight notification never reaches the device rules; a null or unknown icon type
        // gives None.
        notificationType == "insight" -> {
            when {
                insightIconType == "drop" -> AlertType.InsightDrop()
                insightIconType == "peak" -> AlertType.InsightPeak()
                else -> AlertType.None()
            }
        }
        // The order sets priority: a tablet with open == false is TabletClosed even when
        // acknowledged is true. Null flags fail both == true and == false, so all-null flags end
        // in None.
        deviceType == "TABLET" && open == false -> AlertType.TabletClosed()
        deviceType == "TABLET" && acknowledged == true -> AlertType.TabletAcknowledged()
        deviceType == "TABLET" && positive == true -> AlertType.TabletPositive()
        deviceType == "TABLET" && positive == false -> AlertType.TabletNegative()
        deviceType == "TERMINAL" && open == false -> AlertType.TerminalClosed()
        deviceType == "TERMINAL" && acknowledged == true -> AlertType.TerminalAcknowledged()
        deviceType == "TERMINAL" && positive == true -> AlertType.TerminalPositive()
        deviceType == "TERMINAL" && positive == false -> AlertType.TerminalNegative()
        else -> AlertType.None()
    }
}
