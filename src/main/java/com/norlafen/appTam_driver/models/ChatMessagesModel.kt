/*
 * Wraps a list of Message records under a single data field.
 */
package com.norlafen.appTam_driver.models

data class ChatMessagesModel(val data: List<Message>)
