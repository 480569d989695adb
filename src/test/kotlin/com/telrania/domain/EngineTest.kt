/*
 * Covers the JSON glue to the native engine: unwrapping its result envelope and round-tripping
 * PlaybackSettings through JSON.
 */
package com.telrania.domain

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @Test fun unwrapReturnsDataOrThrowsTheNativeError() {
        // When ok is true, unwrap returns the data value. Otherwise the error string becomes an
        // IllegalStateException message, even when ok is missing and data is present. With no
        // error given, a fixed message is used.
        assertEquals("[1,2]", (Engine.unwrap("""{"ok":true,"data":[1,2]}""") as JSONArray).toString())
        assertEquals("bad file", assertThrows(IllegalStateException::class.java) { Engine.unwrap("""{"ok":false,"error":"bad file"}""") }.message)
        assertEquals("no ok", assertThrows(IllegalStateException::class.java) { Engine.unwrap("""{"error":"no ok","data":1}""") }.message)
        assertEquals("Native operation failed", assertThrows(IllegalStateException::class.java) { Engine.unwrap("""{"ok":false}""") }.message)
    }

    @Test fun playbackSettingsSurviveJsonAndDefaultMissingKeys() {
        val settings = PlaybackSettings(1.25, -3, 4, 0.5, -120.0, 0.9)
        val json = settings.json()
        // An unset soundfont is written as JSON null, and an empty object reads back as the
        // defaults.
        assertEquals(JSONObject.NULL, json.get("soundfont"))
        assertEquals(settings, PlaybackSettings.from(JSONObject(json.toString())))
        assertEquals(PlaybackSettings(), PlaybackSettings.from(JSONObject()))
    }
}
