// Stand-in for the host platform: JSON tree helpers.
package com.intellij.webcore.util

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object JsonUtil {
  @JvmStatic
  fun getChildAsArray(obj: JsonObject, name: String): JsonArray? = obj.get(name) as? JsonArray

  @JvmStatic
  fun getChildAsString(obj: JsonObject, name: String): String? =
    obj.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

  @JvmStatic
  fun getChildAsStringList(obj: JsonObject, name: String): List<String>? =
    getChildAsArray(obj, name)?.filter { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.map { it.asString }
}
