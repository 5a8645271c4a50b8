/*
 * Builds a statistics report for a console command. The handler treats its plugin receiver as a
 * BotStatsPlugin and, inside one transaction block, reads totals and leaderboards for messages,
 * commands, inline queries and chosen inline results over the plugin's duration, plus unique
 * users. Those values are bound by name into the configurable FreeMarker-style message, and the
 * rendered text goes to info.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginCommand
import com.github.dorbelia.botkit.plugin.template
import kotlinx.serialization.Serializable

class StatsConsoleCommand(private val config: Config) : PluginCommand {

    override val description = "Shows bot stats"

    override suspend fun Plugin.handle(name: String, args: String) {
        // The cast throws ClassCastException when the command runs on any other plugin type.
        val botStats = this as BotStatsPlugin

        botStats.transaction {
            val messagesCount = Messages.count(botStats.duration)
            val commandsCount = Commands.count(botStats.duration)
            val inlineQueryCount = InlineQueries.count(botStats.duration)
            val chosenInlineResultCount = ChosenInlineResults.count(botStats.duration)
            // Commands ask for 20 leaderboard entries and the others for 5; the default message
            // never prints messagesLeaderboard.
            val commandsLeaderboard = Commands.leaderboard(botStats.duration, 20)
            val messagesLeaderboard = Messages.leaderboard(botStats.duration, 5)
            val inlineQueryLeaderboard = InlineQueries.leaderboard(botStats.duration, 5)
            val chosenInlineResultLeaderboard = ChosenInlineResults.leaderboard(botStats.duration, 5)
            val uniqueUsers = uniqueUsers(botStats.duration)
            // Each key becomes a template variable, so renaming one breaks any message that
            // references it.
            val text = config.message.template(
                "messagesCount" to messagesCount,
                "commandsCount" to commandsCount,
                "inlineQueryCount" to inlineQueryCount,
                "chosenInlineResultCount" to chosenInlineResultCount,
                "commandsLeaderboard" to commandsLeaderboard,
                "messagesLeaderboard" to messagesLeaderboard,
                "inlineQueryLeaderboard" to inlineQueryLeaderboard,
                "chosenInlineResultLeaderboard" to chosenInlineResultLeaderboard,
                "uniqueUsers" to uniqueUsers
            )
            botStats.info(text)
        }
    }

    /**
     * In the default message, ${"$"} yields a literal dollar so Kotlin does not interpolate it.
     * Each section appears only when its count is above zero. A leaderboard of pairs ("/start",
     * 12), ("/help", 3) renders as "1. /start - 12" and "2. /help - 3" on separate lines, since
     * <#sep> adds the newline only between entries.
     */
    @Serializable
    data class Config(
        val name: String = "botstats",
        val message: String =
            """
            Weekly statistics
            ${"$"}{uniqueUsers} unique users
            ${"$"}{commandsCount} commands executed<#if (inlineQueryCount > 0)>
            ${"$"}{inlineQueryCount} inline queries</#if><#if (chosenInlineResultCount > 0)>
            ${"$"}{chosenInlineResultCount} chosen inline results</#if><#if (commandsCount > 0)>

            Most used commands
            <#list commandsLeaderboard as command>${"$"}{command?index + 1}. ${"$"}{command.first} - ${"$"}{command.second}<#sep>
            </#list></#if><#if (inlineQueryCount > 0)>

            Most used queries
            <#list inlineQueryLeaderboard as queries>${"$"}{queries?index + 1}. ${"$"}{queries.first} - ${"$"}{queries.second}<#sep>
            </#list></#if><#if (chosenInlineResultCount > 0)>

            Most chosen results
            <#list chosenInlineResultLeaderboard as result>${"$"}{result?index + 1}. ${"$"}{result.first} - ${"$"}{result.second}<#sep>
            </#list></#if>"""
            .trimIndent()
    )
}
