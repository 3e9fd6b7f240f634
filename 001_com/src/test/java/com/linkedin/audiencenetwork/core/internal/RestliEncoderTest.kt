/*
 * Checks RestliEncoder. Objects become (k:v,...), arrays become List(...) and an empty array
 * List(). A space becomes +, while commas and parentheses are percent-encoded.
 */
package com.linkedin.audiencenetwork.core.internal

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class RestliEncoderTest {
    @Test
    fun encodesObjectsListsAndEscapesSeparators() {
        val json = Json.parseToJsonElement("""{"a b":"x,y","l":[1,"(c)"],"o":{"k":true}}""")
        assertEquals("(a+b:x%2Cy,l:List(1,%28c%29),o:(k:true))", RestliEncoder.getEncodedValue(json))
        assertEquals("List()", RestliEncoder.getEncodedValue(Json.parseToJsonElement("[]")))
    }
}
