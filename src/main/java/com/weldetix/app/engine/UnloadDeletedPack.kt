/*
 * Forwards the deleted pack's id to the manager's unloadPack.
 */
package com.weldetix.app.engine

/**
 * 从内存中卸载被删除的 voice pack
 */
internal suspend fun unloadDeletedPack(manager: SherpaTtsManager, deletedPackId: String) {
    manager.unloadPack(deletedPackId)
}
