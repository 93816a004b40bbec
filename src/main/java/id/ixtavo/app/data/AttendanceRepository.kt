/*
 * Wraps a Retrofit client for an attendance service and keeps its bearer token in a SessionStore,
 * which login and verify fill and logout clears. Each public suspend function builds a request,
 * runs it through call, and usually returns one field of the response. call turns HTTP errors into
 * ApiException. Clock-in and clock-out upload a JPEG selfie with location, timestamp, mock flag
 * and device ID as multipart parts.
 */
package id.ixtavo.app.data

import android.content.Context
import android.location.Location
import android.os.Build
import android.provider.Settings
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AttendanceRepository(private val context: Context) {
    val session = SessionStore(context)
    private val api: ApiService

    /**
     * The interceptor reads session.token on every request, so a token saved or cleared later
     * applies to the next call without rebuilding the client.
     */
    init {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .apply { session.token?.let { header("Authorization", "Bearer $it") } }
                    .build()
                chain.proceed(request)
            }.build()
        // baseUrl is read only once, here, so changing the system property after construction does
        // not affect this repository.
        api = Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }

    /**
     * On success the returned token is stored before the user is returned, so requests made after
     * this are sent with it.
     */
    suspend fun login(email: String, password: String, turnstile: String?): User {
        val r = call { api.login(LoginRequest(email, password, Build.MODEL, turnstile)) }
        session.token = r.token; return r.user
    }

    /**
     * The password fills both password arguments of the request. Only the server's message is
     * returned and no token is stored; verify does that.
     */
    suspend fun register(name: String, email: String, password: String, turnstile: String?) =
        call { api.register(RegisterRequest(name, email, password, password, turnstile)) }.message

    suspend fun verify(email: String, otp: String): User {
        val r = call { api.verifyRegistration(VerifyOtpRequest(email, otp)) }
        session.token = r.token; return r.user
    }

    suspend fun forgot(email: String, turnstile: String?) =
        call { api.forgot(ForgotRequest(email, turnstile)) }.message

    suspend fun reset(email: String, otp: String, password: String) =
        call { api.reset(ResetRequest(email, otp, password, password)) }.message

    suspend fun dashboard(year: Int? = null, month: Int? = null) =
        call { api.dashboard(year, month) }

    suspend fun shifts() = call { api.shifts() }.shifts
    suspend fun profile() = call { api.profile() }.user
    /**
     * runCatching swallows any failure of the server call, so the local token is cleared either
     * way.
     */
    suspend fun logout() { runCatching { api.logout() }; session.token = null }
    suspend fun changePassword(old: String, new: String) =
        call { api.changePassword(ChangePasswordRequest(old, new, new)) }.message

    suspend fun updateProfile(name: String, phone: String, photo: File?): ProfileResponse {
        fun rb(value: String) = value.toRequestBody("text/plain".toMediaType())
        // A null photo gives a null part, which Retrofit leaves out of the multipart body.
        val part = photo?.let { MultipartBody.Part.createFormData("photo", it.name, it.asRequestBody("image/jpeg".toMediaType())) }
        return call { api.updateProfile(rb(name), rb(phone), part) }
    }

    suspend fun attendance(file: File, location: Location, clockIn: Boolean): AttendanceResponse {
        fun rb(value: String) = value.toRequestBody("text/plain".toMediaType())
        val selfie = MultipartBody.Part.createFormData("selfie", file.name, file.asRequestBody("image/jpeg".toMediaType()))
        // Reports whether the location came from a mock provider
        val mockFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)!!
        // Order is latitude, longitude, accuracy, current UTC instant in ISO-8601, mock flag as
        // "1" or "0", then device ID; the indices below depend on it.
        val parts = arrayOf(rb(location.latitude.toString()), rb(location.longitude.toString()),
            rb(location.accuracy.toString()), rb(Instant.now().toString()), rb(if (mockFlag) "1" else "0"), rb(deviceId))
        return call {
            if (clockIn) api.clockIn(selfie, parts[0], parts[1], parts[2], parts[3], parts[4], parts[5])
            else api.clockOut(selfie, parts[0], parts[1], parts[2], parts[3], parts[4], parts[5])
        }
    }

    // Turns HTTP errors into ApiException carrying the server's "message" field when present
    private suspend fun <T> call(block: suspend () -> T): T = try { block() } catch (e: HttpException) {
        // Takes the first "message" string value from the error body, so a body
        // {"message":"Invalid OTP"} yields "Invalid OTP". An empty or unmatched body falls back to
        // text holding the status code, such as 422.
        val message = Regex(""""message"\s*:\s*"([^"]+)"""").find(e.response()?.errorBody()?.string().orEmpty())
            ?.groupValues?.get(1) ?: "Permintaan gagal (${e.code()})"
        // Only HttpException is converted; network and parsing errors reach the caller unchanged.
        throw ApiException(message)
    }

    companion object {
        /** The API's base URL: a run points it elsewhere with the system property ixtavo.api.url. */
        val baseUrl: String get() = System.getProperty("ixtavo.api.url") ?: "https://attendance.example/api/v1/"
    }
}
