// Stand-in for the host app's JSON helper: a Jackson 3 mapper that knows Kotlin classes.
package com.c0x12c.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

object Json {
    val mapper: ObjectMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
