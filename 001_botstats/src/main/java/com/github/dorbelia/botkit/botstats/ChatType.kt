/*
 * Three chat categories, stored as an enumeration column when commands are recorded.
 */
package com.github.dorbelia.botkit.botstats

enum class ChatType {
    PRIVATE,
    GROUP,
    CHANNEL
}
