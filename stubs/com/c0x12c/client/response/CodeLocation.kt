// Stand-in for the host app's wire type: lines of a file that an answer cites.
package com.c0x12c.client.response

data class CodeLocation(
    val file: String = "",
    val startLine: Int = 1,
    val endLine: Int = 1,
    val label: String = "",
)
