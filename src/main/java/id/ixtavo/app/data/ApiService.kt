/*
 * Declares the Retrofit endpoints for authentication, profile, dashboard, shifts, attendance and
 * password change. Every method is a suspend function, so it must be called from a coroutine, and
 * it returns the parsed response body directly. Paths are relative, so they resolve against the
 * base URL set when Retrofit builds the service. JSON endpoints take a request object through
 * @Body. The profile update, clock-in and clock-out instead send multipart forms whose text fields
 * are RequestBody parts.
 */
package id.ixtavo.app.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): MessageResponse

    @POST("auth/register/verify")
    suspend fun verifyRegistration(@Body body: VerifyOtpRequest): AuthResponse

    @POST("auth/forgot-password")
    suspend fun forgot(@Body body: ForgotRequest): MessageResponse

    @POST("auth/reset-password")
    suspend fun reset(@Body body: ResetRequest): MessageResponse

    @POST("auth/logout")
    suspend fun logout(): MessageResponse

    @GET("profile")
    suspend fun profile(): ProfileResponse

    /**
     * The photo defaults to null, and Retrofit omits a null part, so name and phone can be updated
     * without uploading a photo.
     */
    @Multipart
    @POST("profile")
    suspend fun updateProfile(
        @Part("name") name: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part photo: MultipartBody.Part? = null
    ): ProfileResponse

    /**
     * Retrofit drops null query parameters, so calling this with no arguments sends neither year
     * nor month.
     */
    @GET("dashboard")
    suspend fun dashboard(@Query("year") year: Int? = null, @Query("month") month: Int? = null): DashboardResponse

    @GET("shifts")
    suspend fun shifts(): ShiftsResponse

    @Multipart
    @POST("attendance/clock-in")
    suspend fun clockIn(
        @Part selfie: MultipartBody.Part,
        @Part("latitude") latitude: RequestBody,
        @Part("longitude") longitude: RequestBody,
        @Part("accuracy") accuracy: RequestBody,
        @Part("captured_at") capturedAt: RequestBody,
        @Part("is_mock") isMock: RequestBody,
        @Part("device_id") deviceId: RequestBody
    ): AttendanceResponse

    /**
     * This takes the same parts as clockIn, so a change to one form's fields usually needs the
     * same change in the other.
     */
    @Multipart
    @POST("attendance/clock-out")
    suspend fun clockOut(
        @Part selfie: MultipartBody.Part,
        @Part("latitude") latitude: RequestBody,
        @Part("longitude") longitude: RequestBody,
        @Part("accuracy") accuracy: RequestBody,
        @Part("captured_at") capturedAt: RequestBody,
        @Part("is_mock") isMock: RequestBody,
        @Part("device_id") deviceId: RequestBody
    ): AttendanceResponse

    @PUT("profile/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): MessageResponse
}
