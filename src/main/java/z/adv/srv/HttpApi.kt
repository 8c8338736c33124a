/*
 * Retrofit interface for the app's REST backend, covering log upload, registration with SMS
 * confirmation, token generation and a contacts download. Callers get it through
 * Factory.getInstance, which keeps one client per configured base URL. Each method returns a Call
 * that the caller must execute or enqueue. Gson turns JSON responses into the nested result
 * classes. The regId returned by regBegin is the value that regConfirmSms and regSendSms take, and
 * the uoken from regConfirmSms or generateUoken is what generateWoken2 takes.
 */
package z.adv.srv

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import z.adv.AdvConstants
import z.adv.mainLoopPost

interface HttpApi {

    companion object Factory {

        /**
         * Both fields are guarded by synchronized(this) in getInstance and start null, so the
         * first call always builds a client.
         */
        private var apiInstance: HttpApi? = null
        private var instanceUrl: String? = null

        fun getInstance(): HttpApi {
            synchronized(this) {
                val restApiBaseUrl = AdvConstants.restApiBaseUrl

                // Rebuild the client whenever the configured base URL changes
                if (instanceUrl != restApiBaseUrl) {
                    // The instance is assigned before the URL, so if create throws, instanceUrl
                    // keeps its old value and the next call tries again.
                    apiInstance = create(restApiBaseUrl)
                    instanceUrl = restApiBaseUrl
                }

                // This cannot be null, because instanceUrl only changes together with a successful
                // assignment to apiInstance.
                return apiInstance!!
            }
        }

        /**
         * The callback executor only affects enqueue callbacks; a synchronous execute() still
         * returns on the calling thread.
         */
        private fun create(restApiBaseUrl: String): HttpApi =
            Retrofit.Builder()
                .baseUrl(restApiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks on the main thread, as Retrofit gives them on Android.
                .callbackExecutor { mainLoopPost(it::run) }
                .build()
                .create(HttpApi::class.java)

    }

    /**
     * The auth token goes in the query string and the log file is sent as a single multipart part;
     * the reply is read as a JSON boolean.
     */
    @Multipart
    @POST("upload/logs")
    fun upload(@Query("auth") auth: String, @Part file: MultipartBody.Part): Call<Boolean>

    data class RegBeginResult(val regId: String)

    // The password goes in the form body, never in the URL.
    @FormUrlEncoded
    @POST("reg/begin")
    fun regBegin(@Query("phone")phone: String,
                 @Field("password")password: String,
                 @Query("isEmail")isEmail: Boolean,
                 @Query("agentId")agentId: Long = 0,
                 @Query("appId")appId: Int = 9,
                 @Query("ash")ash: String = "YOUR_APP_ASH",
                 @Query("vc")vc: Int = 9): Call<RegBeginResult>

    /**
     * uoken is nullable, so callers must handle a response that has no token.
     */
    data class RegConfirmSmsResult(val correct: Boolean, val expired: Boolean, val uoken: String?)

    /**
     * There is no body; regId and code are both sent as query parameters.
     */
    @POST("reg/confirmsms")
    fun regConfirmSms(@Query("regId")regId: String,
                      @Query("code")code: String): Call<RegConfirmSmsResult>

    @POST("reg/sendsms")
    fun regSendSms(@Query("regId")regId: String): Call<Boolean>


    @FormUrlEncoded
    @POST("token/generateuoken")
    fun generateUoken(@Query("login")login: String,
                      @Field("password")password: String,
                      @Query("appId")appId: Int = 9,
                      @Query("ash")ash: String = "YOUR_APP_ASH",
                      @Query("vc")vc: Int = 9): Call<String>

    data class GenWoken2Result(val woken: String, val uid: Long)

    @POST("token/generatewoken2")
    fun generateWoken2(@Query("uoken") uoken: String,
                       @Query("appId") appId: Int = 9,
                       @Query("ash") ash: String = "YOUR_APP_ASH",
                       @Query("vc") vc: Int = 9): Call<GenWoken2Result>

    /**
     * The contacts endpoint below returns a raw body, not this class.
     */
    data class GetContactsResult(val contacts: List<Api.Contact>)

    /**
     * ResponseBody skips Gson, so the caller reads the bytes itself and must close the body.
     */
    @GET("contacts/getcontactspbbase64")
    fun getContactsPbBase64(@Query("appId") appId: Int = 9,
                            @Query("ash") ash: String = "YOUR_APP_ASH",
                            @Query("vc") vc: Int = 9): Call<ResponseBody>

}
