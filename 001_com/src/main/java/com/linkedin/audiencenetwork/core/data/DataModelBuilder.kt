package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A builder interface for constructing instances of [DataModel].
 */
public interface DataModelBuilder {
    /**
     * Constructs a [DataModel] instance from an org.json.JSONArray object.
     * @param response An org.json.JSONArray object containing the data to use for building the DataModel.
     */
    public fun build(response: JSONArray): DataModel?

    /**
     * Constructs a [DataModel] instance from an org.json.JSONObject object.
     * @param response An org.json.JSONObject object containing the data to use for building the DataModel.
     */
    public fun build(response: JSONObject): DataModel?

    /**
     * Constructs a [DataModel] instance with the data provided to the builder.
     */
    public suspend fun build(): DataModel?

    /**
     * Constructs a [DataModel] instance with Rest.li encoding with the data provided to the builder.
     */
    public suspend fun buildWithRestLiEncoding(): DataModel?
}
