/*
 * Declares a Retrofit interface of suspend GET calls whose `{placeholders}` are filled from the
 * matching `@Path` arguments and resolved against the Retrofit base URL. Most calls parse the body
 * into a Gson `JsonElement` and leave mapping to callers, while `getImageBin` keeps the raw body.
 * Each call returns a `Response`, so HTTP error statuses arrive as values rather than exceptions.
 */
package data.remote

import com.google.gson.JsonElement
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiService {

    /**
     * For example, lang "en" and id "42" give Services.svc/json/1.2/en/dosage/42, with each value
     * URL-encoded as a single path segment.
     */
    @GET("Services.svc/json/1.2/{lang}/dosage/{id}")
    suspend fun getDosage(
        @Path("lang") lang: String,
        @Path("id") id: String,
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/specialtopic/{id}")
    suspend fun getSpecialTopic(
        @Path("lang") lang: String,
        @Path("id") id: String,
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/topic/{id}")
    suspend fun getTopic(
        @Path("lang") lang: String,
        @Path("id") id: String,
    ): Response<JsonElement>

    /**
     * Unlike the other JSON calls, this path is not under Services.svc/json/1.2, so it resolves
     * elsewhere under the same base URL.
     */
    @GET("ver/{lang}/body-areas")
    suspend fun getBodyAreas(
        @Path("lang") lang: String,
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/dosagetable/{ageGroup}")
    suspend fun getDosageTable(
        @Path("lang") lang: String,
        @Path("ageGroup") ageGroup: String
    ): Response<JsonElement>

    /**
     * The trailing slash is part of the relative path, so the request URL ends with "/".
     */
    @GET("Services.svc/json/1.2/{lang}/firstaidtable/")
    suspend fun getFirstAidTable(
        @Path("lang") lang: String,
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/parentadvice/{id}")
    suspend fun getParentAdvice(
        @Path("lang") lang: String,
        @Path("id") id: String,
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/topictable/{ageGroup}")
    suspend fun getTopicTable(
        @Path("lang") lang: String,
        @Path("ageGroup") ageGroup: String
    ): Response<JsonElement>

    /**
     * Returns the unparsed `ResponseBody` so binary content skips JSON conversion, and a "/"
     * inside fileName is encoded rather than splitting the path.
     */
    @GET("image-bin/{publicKey}/{lang}/{fileName}")
    suspend fun getImageBin(
        @Path("publicKey") publicKey: String,
        @Path("lang") lang: String,
        @Path("fileName") fileName: String,
    ): Response<ResponseBody>

    @GET("Services.svc/json/1.2/{lang}/supplementaltable/{ageGroup}")
    suspend fun getSupplementalTable(
        @Path("lang") lang: String,
        @Path("ageGroup") ageGroup: String
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/image/{id}")
    suspend fun getImage(
        @Path("lang") lang: String,
        @Path("id") id: String,
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/category1")
    suspend fun getCategories(
        @Path("lang") lang: String,
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/bodyarea1")
    suspend fun getBodyAreaList(
        @Path("lang") lang: String,
    ): Response<JsonElement>

    @GET("Services.svc/json/1.2/{lang}/parentadvicetable")
    suspend fun getParentAdviceTable(
        @Path("lang") lang: String,
    ): Response<JsonElement>
}
