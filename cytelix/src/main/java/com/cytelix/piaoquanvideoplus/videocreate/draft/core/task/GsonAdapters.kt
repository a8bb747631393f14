/*
 * Gson adapters. MediaItemEntityAdapter makes each MediaItemEntity come back as the same runtime
 * subclass by storing that subclass's name next to its fields. The Uri pair writes a Uri as its
 * string and parses it back. None of them acts until it is registered on a GsonBuilder.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.task

import android.net.Uri
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** Writes a MediaItemEntity with the name of its class, so that the same subclass is read back. */
class MediaItemEntityAdapter : JsonSerializer<MediaItemEntity>, JsonDeserializer<MediaItemEntity> {
    /**
     * Serializing by the runtime class rather than typeOfSrc writes the subclass's own fields; the
     * class name is then added to the resulting JSON object.
     */
    override fun serialize(src: MediaItemEntity, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        context.serialize(src, src.javaClass).also { it.asJsonObject.addProperty(CLASS, src.javaClass.name) }

    /**
     * Needs the mediaClass property that serialize writes; that class is loaded by name and its
     * fields are read into it.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MediaItemEntity =
        context.deserialize(json, Class.forName(json.asJsonObject.get(CLASS).asString))

    companion object {
        // Saved JSON holds this key, so renaming it stops earlier data from being read back.
        private const val CLASS = "mediaClass"
    }
}

class UriSerializer : JsonSerializer<Uri> {
    /**
     * The whole Uri string is kept, so UriDeserializer's Uri.parse gives back an equal Uri.
     */
    override fun serialize(src: Uri, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = JsonPrimitive(src.toString())
}

class UriDeserializer : JsonDeserializer<Uri> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Uri = Uri.parse(json.asString)
}
