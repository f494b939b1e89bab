/*
 * Holds the read-only VIP state that the screen shows. The defaults describe a member who is not
 * active and has never synced. A second constructor maps another set of names onto the same
 * fields, and an extension copy changes only the busy flag and the message field.
 */
package com.weldetix.app.data

data class VipUiState(
    val isVipActive: Boolean = false,
    val hasEverSynced: Boolean = false,
    val planType: String = "UNACTIVATED",
    val expireAtEpochSec: Long = 0L,
    val badgeLabel: String = "未激活",
    val detailText: String = "首次联网自动赠送 7 天全功能免费会员",
    val xianyuTip: String = "闲鱼搜索「言刻伴读」获取激活码（月卡 ¥5 / 年卡 ¥30）",
    val xianyuUrl: String = "",
    val isBusy: Boolean = false,
    val lastError: String = ""
) {
    /** VipManager's names: isTrial is set once a token exists, daysRemaining is the badge, statusTag the detail. */
    constructor(
        isVipActive: Boolean, isTrial: Boolean, planType: String, expireAtSec: Long,
        daysRemaining: String, statusTag: String, xianyuTip: String, xianyuUrl: String,
    ) : this(
        isVipActive = isVipActive, hasEverSynced = isTrial, planType = planType, expireAtEpochSec = expireAtSec,
        badgeLabel = daysRemaining, detailText = statusTag, xianyuTip = xianyuTip, xianyuUrl = xianyuUrl,
    )
}

/**
 * Named arguments isLoading and syncMessage do not match the member copy, so such calls reach this
 * extension. It then calls the member copy to change only isBusy and lastError. Whatever
 * syncMessage holds, including a message that is not an error, is stored in lastError.
 */
fun VipUiState.copy(isLoading: Boolean, syncMessage: String) = copy(isBusy = isLoading, lastError = syncMessage)
