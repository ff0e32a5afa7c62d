// Stand-in for the host app's skill type: a text an agent loads when a message matches its triggers.
package com.c0x12c.ai.session

data class SessionSkill(
    val id: String,
    val label: String,
    val body: String,
    val toolNames: List<String>,
    val triggers: Regex,
)
