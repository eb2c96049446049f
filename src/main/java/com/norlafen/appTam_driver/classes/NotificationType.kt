package com.norlafen.appTam_driver.classes

/**
 * The in-app notifications that NotificationCenter carries; each name is its broadcast action.
 */
enum class NotificationType {
    newOrder,
    newChatMessage,
    newOffer,
    location,
    CloseStoreActivity,
    closeChatActivity,
    OpenOrdersActivity,
    reloadOrdersData,
    userAcceptOffer,
    userLoggedOut,
    categoriesLoaded
}
