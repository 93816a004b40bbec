// Stand-in for the app's API server (the REST API under /api/v1/ that ApiService calls), which
// cannot be had here. State lives in memory, loaded from seed.json beside this file; every answer
// is computed from the request and that state. Start it alone with the command in the README.
package stubs.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import id.ixtavo.app.data.Attendance
import id.ixtavo.app.data.AttendanceLocation
import id.ixtavo.app.data.CalendarDay
import id.ixtavo.app.data.Shift
import id.ixtavo.app.data.Summary
import id.ixtavo.app.data.User
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.MultipartReader
import okio.buffer
import okio.source

private class Account(
    val id: Long, var name: String, val email: String, var password: String, var phone: String?,
    val shift: Shift?, var verified: Boolean, var otp: String? = null, var photoPath: String? = null,
)

private class Record(val id: Long, val userId: Long, val shift: Shift, val workDate: LocalDate, val clockIn: ZonedDateTime) {
    var clockOut: ZonedDateTime? = null
    val lateMinutes = Duration.between(workDate.atTime(LocalTime.parse(shift.starts_at)).atZone(clockIn.zone), clockIn).toMinutes()
        .takeIf { it > shift.grace_minutes } ?: 0
    val overtimeMinutes: Long
        get() {
            val end = workDate.plusDays(if (shift.crosses_midnight) 1 else 0).atTime(LocalTime.parse(shift.ends_at)).atZone(clockIn.zone)
            val over = clockOut?.let { Duration.between(end, it).toMinutes() } ?: 0
            return if (over >= shift.minimum_overtime_minutes) over else 0
        }
    val status get() = if (lateMinutes > 0) "late" else "on_time"
}

private class Reply(val code: Int, val body: Any)

class ApiServer(seed: File = File("stubs/api/seed.json"), private val mail: PrintStream = System.out) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val seedJson = JsonParser.parseString(seed.readText()).asJsonObject
    private val zone = ZoneId.of(seedJson["timezone"]?.asString ?: "Asia/Jakarta")
    private val shifts = seedJson["shifts"].asJsonArray.map { gson.fromJson(it, Shift::class.java) }
    private val locations = seedJson["locations"].asJsonArray.map { gson.fromJson(it, AttendanceLocation::class.java) }
    private val accounts = seedJson["users"].asJsonArray.map { it.asJsonObject }.map { u ->
        Account(u["id"].asLong, u["name"].asString, u["email"].asString, u["password"].asString, u["phone"]?.asString,
            shifts.firstOrNull { it.id == u["shift_id"]?.asLong }, verified = true)
    }.toMutableList()
    private val records = mutableListOf<Record>()
    private val tokens = mutableMapOf<String, Account>()
    private val files = mutableMapOf<String, ByteArray>()
    private val random = SecureRandom()
    private val http = HttpServer.create()

    init {
        for (a in seedJson["attendances"].asJsonArray.map { it.asJsonObject }) {
            val account = accounts.first { it.id == a["user_id"].asLong }
            val day = LocalDate.parse(a["work_date"].asString)
            records += Record(records.size + 1L, account.id, account.shift!!, day, day.atTime(LocalTime.parse(a["clock_in"].asString)).atZone(zone))
                .apply { clockOut = a["clock_out"]?.let { day.atTime(LocalTime.parse(it.asString)).atZone(zone) } }
        }
        http.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
    }

    /** The base URL the app takes, ending with /api/v1/. */
    lateinit var url: String
        private set

    fun start(port: Int = 0): ApiServer {
        http.bind(InetSocketAddress("127.0.0.1", port), 0)
        http.start()
        url = "http://127.0.0.1:${http.address.port}/api/v1/"
        return this
    }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path.startsWith("/storage/")) {
            val bytes = files[path.removePrefix("/storage/")]
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            return
        }
        val reply = try {
            route(exchange, "${exchange.requestMethod} ${path.removePrefix("/api/v1/")}")
        } catch (e: Refusal) {
            Reply(e.code, mapOf("message" to e.message))
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private class Refusal(val code: Int, message: String) : Exception(message)

    private fun refuse(message: String): Nothing = throw Refusal(422, message)

    private fun route(exchange: HttpExchange, route: String): Reply {
        val json = { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }
        when (route) {
            "POST auth/login" -> return json().let { body ->
                val account = accounts.firstOrNull { it.email == body.text("email") && it.password == body.text("password") && it.verified }
                    ?: refuse("Email atau password salah.")
                signIn(account)
            }
            "POST auth/register" -> {
                val body = json()
                val (name, email, password) = listOf("name", "email", "password").map { body.text(it) }
                if (name.isBlank() || email.isBlank() || password.isBlank()) refuse("Nama, email, dan password wajib diisi.")
                if (accounts.any { it.email == email }) refuse("Email sudah terdaftar.")
                checkPassword(password, body.text("password_confirmation"))
                accounts += Account(accounts.maxOf { it.id } + 1, name, email, password, null, null, verified = false)
                return sendOtp(email)
            }
            "POST auth/register/verify" -> return json().let { body -> signIn(withOtp(body).apply { verified = true }) }
            "POST auth/forgot-password" -> return sendOtp(json().text("email"))
            "POST auth/reset-password" -> {
                val body = json()
                val account = withOtp(body)
                checkPassword(body.text("password"), body.text("password_confirmation"))
                account.password = body.text("password")
                return message("Password berhasil diubah. Silakan masuk.")
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = tokens[token] ?: throw Refusal(401, "Unauthenticated.")
        return when (route) {
            "POST auth/logout" -> { tokens.remove(token); message("Berhasil keluar.") }
            "GET profile" -> Reply(200, mapOf("user" to user(account)))
            "POST profile" -> {
                val parts = parts(exchange)
                account.name = parts["name"]?.second?.decodeToString() ?: account.name
                account.phone = parts["phone"]?.second?.decodeToString() ?: account.phone
                parts["photo"]?.let { (fileName, bytes) ->
                    account.photoPath = "profile-photos/${UUID.randomUUID()}.${fileName.substringAfterLast('.', "jpg")}"
                    files[account.photoPath!!] = bytes
                }
                Reply(200, mapOf("user" to user(account), "message" to "Profil berhasil diperbarui."))
            }
            "PUT profile/password" -> {
                val body = json()
                if (body.text("current_password") != account.password) refuse("Password lama salah.")
                checkPassword(body.text("password"), body.text("password_confirmation"))
                account.password = body.text("password")
                message("Password berhasil diubah.")
            }
            "GET shifts" -> Reply(200, mapOf("shifts" to shifts))
            "POST attendance/clock-in", "POST attendance/clock-out" -> clock(account, parts(exchange), route.endsWith("in"))
            "GET dashboard" -> dashboard(account, exchange.requestURI.query.orEmpty())
            else -> throw Refusal(404, "Tidak ditemukan.")
        }
    }

    private fun JsonObject.text(name: String) = this[name]?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun message(text: String) = Reply(200, mapOf("message" to text))

    private fun checkPassword(password: String, confirmation: String) {
        if (password.length < 8) refuse("Password minimal 8 karakter.")
        if (password != confirmation) refuse("Konfirmasi password tidak sama.")
    }

    private fun signIn(account: Account): Reply {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = account
        // Tokens never lapse here, whatever expires_in_days says: an entry leaves the tokens map
        // only on logout.
        return Reply(200, mapOf("token" to token, "token_type" to "Bearer", "expires_in_days" to 30, "user" to user(account)))
    }

    private fun sendOtp(email: String): Reply {
        val account = accounts.firstOrNull { it.email == email } ?: refuse("Email tidak terdaftar.")
        account.otp = "%06d".format(random.nextInt(1_000_000))
        // The code is only printed to the mail stream, standard output by default, and is not sent
        // to the address the reply names.
        mail.println("OTP untuk $email: ${account.otp}")
        return message("Kode OTP telah dikirim ke $email.")
    }

    private fun withOtp(body: JsonObject): Account {
        val account = accounts.firstOrNull { it.email == body.text("email") }
        if (account?.otp == null || account.otp != body.text("otp")) refuse("Kode OTP salah.")
        account.otp = null
        return account
    }

    private fun user(a: Account) = User(a.id, a.name, a.email, a.phone, a.photoPath, null, a.shift)

    private fun parts(exchange: HttpExchange): Map<String, Pair<String, ByteArray>> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) refuse("Data formulir tidak valid.")
        val result = mutableMapOf<String, Pair<String, ByteArray>>()
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val field = { key: String -> Regex("""$key="([^"]*)"""").find(disposition)?.groupValues?.get(1) }
                result[field("name") ?: continue] = (field("filename") ?: "") to part.body.readByteArray()
            }
        }
        return result
    }

    /** Whole meters on the great circle between two points. */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return (2 * 6_371_000 * asin(sqrt(h))).roundToInt()
    }

    /** Today's record, or a night shift's record still open from yesterday. */
    private fun current(account: Account, now: ZonedDateTime) = records.lastOrNull {
        it.userId == account.id && (it.workDate == now.toLocalDate() ||
            it.shift.crosses_midnight && it.clockOut == null && it.workDate == now.toLocalDate().minusDays(1))
    }

    private fun clock(account: Account, parts: Map<String, Pair<String, ByteArray>>, clockIn: Boolean): Reply {
        val text = { name: String -> parts[name]?.second?.decodeToString().orEmpty() }
        if (parts["selfie"]?.second?.isNotEmpty() != true) refuse("Foto selfie wajib diunggah.")
        if (text("is_mock") == "1") refuse("Lokasi palsu terdeteksi. Matikan aplikasi lokasi palsu.")
        val lat = text("latitude").toDoubleOrNull() ?: refuse("Lokasi tidak valid.")
        val lon = text("longitude").toDoubleOrNull() ?: refuse("Lokasi tidak valid.")
        val nearest = locations.minByOrNull { distance(lat, lon, it.latitude, it.longitude) - it.radius_meters }
            ?: refuse("Belum ada lokasi absensi.")
        val meters = distance(lat, lon, nearest.latitude, nearest.longitude)
        if (meters > nearest.radius_meters) refuse("Anda berada $meters m dari ${nearest.name} (radius ${nearest.radius_meters} m).")
        val now = ZonedDateTime.now(zone).withNano(0)
        val record = current(account, now)
        if (clockIn) {
            val shift = account.shift ?: refuse("Shift belum diatur.")
            if (record != null) refuse("Anda sudah absen masuk hari ini.")
            val created = Record(records.size + 1L, account.id, shift, now.toLocalDate(), now)
            records += created
            val text = if (created.lateMinutes > 0) "Absen masuk tercatat, terlambat ${created.lateMinutes} menit." else "Absen masuk tercatat, tepat waktu."
            return Reply(200, mapOf("message" to text, "attendance" to attendance(created)))
        }
        if (record == null) refuse("Anda belum absen masuk hari ini.")
        if (record.clockOut != null) refuse("Anda sudah absen pulang hari ini.")
        record.clockOut = now
        val overtime = record.overtimeMinutes.takeIf { it > 0 }?.let { ", lembur $it menit" } ?: ""
        return Reply(200, mapOf("message" to "Absen pulang tercatat$overtime.", "attendance" to attendance(record)))
    }

    private fun attendance(r: Record) = Attendance(r.id, r.workDate.toString(), r.clockIn.toOffsetDateTime().toString(),
        r.clockOut?.toOffsetDateTime()?.toString(), r.status, r.lateMinutes.toDouble(), r.overtimeMinutes.toDouble())

    private fun dashboard(account: Account, query: String): Reply {
        val now = ZonedDateTime.now(zone).withNano(0)
        val params = query.split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val month = YearMonth.of(params["year"]?.toIntOrNull() ?: now.year, params["month"]?.toIntOrNull() ?: now.monthValue)
        val mine = records.filter { it.userId == account.id && YearMonth.from(it.workDate) == month }
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val calendar = mine.map {
            CalendarDay(it.workDate.toString(), it.status, it.clockIn.format(hhmm), it.clockOut?.format(hhmm), it.shift.name,
                it.shift.starts_at, it.shift.ends_at, it.lateMinutes.toInt(), it.overtimeMinutes.toInt())
        }
        val summary = Summary(mine.size, mine.count { it.status == "on_time" }, mine.count { it.status == "late" }, mine.sumOf { it.overtimeMinutes }.toInt())
        return Reply(200, mapOf("user" to user(account), "server_time" to now.toOffsetDateTime().toString(),
            "today" to current(account, now)?.let(::attendance), "location" to locations.firstOrNull(), "locations" to locations,
            "summary" to summary, "calendar" to calendar))
    }
}

/** Starts the stand-in alone: arguments [port] [seed file]. */
fun main(args: Array<String>) {
    val server = ApiServer(File(args.getOrElse(1) { "stubs/api/seed.json" })).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("API stand-in at ${server.url}")
}
