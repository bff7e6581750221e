package app.dalvezo

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Streaming

/**
 * Content-sync server (base URL = ac_env.json apiServerBase). Both calls take the
 * "Bearer <token>" authorization header and hand back the raw body.
 */
interface DALVEZOService {

    /**
     * The app listing of the client: {data:{...app.json...}}.
     */
    @GET("app/{client_id}")
    fun getApp(
        @Header("Authorization") auth: String,
        @Path("client_id") clientId: String
    ): Call<ResponseBody>

    /**
     * A zip of the cc/<L>/ tree that takes content version verId to version targetId.
     */
    @Streaming
    @GET("ver/{target_id}/partial/{ver_id}")
    fun getPartialZip(
        @Header("Authorization") auth: String,
        @Path("target_id") targetId: String,
        @Path("ver_id") verId: String
    ): Call<ResponseBody>
}
