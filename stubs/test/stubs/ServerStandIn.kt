// Stand-in for the app's servers, which can't be had here: the API (/server/v2/...) and the status
// server (/v1/status/config.json), on okhttp3's MockWebServer at 127.0.0.1. It keeps users, sessions
// by cookie with their locale and push token, and the password resets it was asked for.
package stubs

import java.net.InetAddress
import java.util.UUID
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Answers each request from its path: the client finds its session through the SESSION cookie. A
 * uilocale call with basic credentials matching a stored user and a non-blank reCAPTCHA token
 * creates a session and sets that cookie. Later cookie-only calls update that session's locale or
 * push token. Unknown paths give 404, and a missing session gives 401.
 */
class ServerStandIn : Dispatcher() {
    class User(val password: String, val loginMethod: String = "emailAndPassword")
    class Session(val email: String, val captchaPlatform: String?) {
        var locale: String? = null
        var pushToken: String? = null
    }

    val users = mutableMapOf<String, User>()
    val sessions = mutableMapOf<String, Session>()
    /** Each reset asked for a known email, with its reCAPTCHA platform. */
    val passwordResets = mutableListOf<Pair<String, String?>>()
    /** The body the status server gives, or null for no answer (503). */
    var statusConfig: String? = null
    private val server = MockWebServer().also { it.dispatcher = this }
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start() = apply { server.start(InetAddress.getLoopbackAddress(), 0) }

    fun stop() = server.shutdown()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val session = request.getHeader("Cookie")?.split("; ")?.firstOrNull { it.startsWith("SESSION=") }
            ?.let { sessions[it.removePrefix("SESSION=")] }
        val captchaToken = request.getHeader("X-HON-RECAPTCHA-TOKEN").orEmpty()
        val platform = request.getHeader("X-HON-RECAPTCHA-PLATFORM-SOURCE")
        val body = request.body.readUtf8()
        val pathEmail = path.split("/").getOrNull(4).orEmpty()
        return when {
            path == "/v1/status/config.json" -> statusConfig?.let { json(it) } ?: status(503)
            path.endsWith("/loginMethod") -> users[pathEmail]
                ?.let { json("""{"data":{"loginMethod":"${it.loginMethod}"}}""") } ?: status(404)
            path == "/server/v2/users/current.json" -> session?.let { json("""{"data":{"email":"${it.email}"}}""") } ?: status(401)
            path == "/server/v2/users/uilocale.json" -> {
                val locale = JSONObject(body).getString("locale")
                val authorization = request.getHeader("Authorization")
                if (authorization == null) {
                    session?.let { it.locale = locale; status(200) } ?: status(401)
                } else {
                    val email = users.keys.firstOrNull { authorization == Credentials.basic(it, users[it]!!.password) }
                    if (email == null || captchaToken.isBlank()) return status(401)
                    val id = UUID.randomUUID().toString()
                    sessions[id] = Session(email, platform).also { it.locale = locale }
                    status(200).setHeader("Set-Cookie", "SESSION=$id; Path=/")
                }
            }
            path == "/server/v2/push-notifications/tokens.json" -> session?.let {
                it.pushToken = JSONObject(body).getString("token")
                json("""{"data":{"token":"${it.pushToken}","platform":"android"}}""")
            } ?: status(401)
            path.endsWith("/forgotpassword") && captchaToken.isNotBlank() && users.containsKey(pathEmail) -> {
                passwordResets += pathEmail to platform
                status(200)
            }
            else -> status(404)
        }
    }
}
