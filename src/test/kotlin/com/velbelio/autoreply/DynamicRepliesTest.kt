/*
 * Runs the notification service against the reply sources that fetch their answer over the
 * network: a CSV sheet, a configured server and the DeepSeek chat endpoint. One local
 * MockWebServer stands in for all of them over HTTPS. Before each test a fresh certificate for
 * localhost is made and the server presents it. The default HttpsURLConnection socket factory is
 * swapped for one that trusts that certificate, and DeepSeekClient.endpoint is pointed at the
 * server. Both are process-wide, so both are put back after each test. Each test enqueues canned
 * responses, posts notifications, waits for the activity log, then checks what was sent and the
 * request the server recorded.
 */
package com.velbelio.autoreply

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/** Sheets, the own server and DeepSeek, each stood up on this machine over HTTPS. */
class DynamicRepliesTest : ServiceTest() {
    /**
     * Responses are served in the order they are enqueued, and tests tell requests apart only by
     * path.
     */
    private val server = MockWebServer()
    /**
     * Captured at construction so stopLocalHttps can restore it; otherwise later tests would keep
     * trusting only this run's certificate.
     */
    private val defaultSocketFactory: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * The endpoint in effect before the test, restored in stopLocalHttps because the property is
     * global.
     */
    private val realDeepSeek = DeepSeekClient.endpoint

    @Before
    fun startLocalHttps() {
        // The certificate names the canonical host name of localhost, which is the host that
        // server.url puts in its URLs, so hostname verification passes.
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName(InetAddress.getByName("localhost").canonicalHostName)
            .build()
        // false serves TLS directly rather than behind a proxy tunnel.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.start()
        // Any HttpsURLConnection using the default factory from here on trusts only the generated
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        // DeepSeek requests now reach the local server on a chat-completions path.
        DeepSeekClient.endpoint = server.url("/chat/completions").toString()
    }

    @After
    fun stopLocalHttps() {
        // @After runs even when a test fails, so the global factory and endpoint are always
        // restored.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
        DeepSeekClient.endpoint = realDeepSeek
        server.shutdown()
    }

    /**
     * Builds a body with one choice whose message content is text. text is spliced into the JSON
     * unescaped, so it must not contain quotes or backslashes.
     */
    private fun deepSeekAnswer(text: String) =
        MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":"$text"}}]}""")

    /**
     * The business instructions saved here must appear in the system message, and the stored key
     * must come back as a Bearer token.
     */
    private fun enableAi(menuAssistant: Boolean = false) {
        AiSettingsStorage.save(app, AiSettings(enabled = true, menuAssistantEnabled = menuAssistant, businessInstructions = "Tienda de ropa"))
        AiSettingsStorage.saveApiKey(app, "sk-local")
    }

    @Test
    fun sheetAnswersByKeyword() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "SHEET"))
        SpreadsheetStorage.save(app, listOf(SpreadsheetSource(name = "Preguntas", csvUrl = server.url("/preguntas.csv").toString())))
        // A header row followed by keyword,reply rows. The horario reply is quoted because it
        // contains a comma, and it must come back whole.
        server.enqueue(MockResponse().setBody("palabra,respuesta\nprecio,Desde 10\nhorario,\"Lunes a viernes, 9 a 18\"\n"))
        // "horario" inside the message selects the second data row, not precio.
        post("Ana", "¿Qué horario tienen?")
        val entry = awaitLog()
        assertEquals(listOf("Lunes a viernes, 9 a 18"), sentReplies())
        assertEquals(listOf("ENVIADO", "Respuesta de Google Sheets · Preguntas"), listOf(entry.result, entry.reason))
        // Confirms that the sheet was fetched from the configured URL's path.
        assertEquals("/preguntas.csv", server.takeRequest().path)
    }

    @Test
    fun ownServerReplyIsSentWithItsBearerToken() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "SERVER"))
        // The token tok under the header Authorization must reach the server as "Bearer tok".
        IntegrationSettingsStorage.save(
            app,
            IntegrationSettings(serverEnabled = true, serverUrl = server.url("/reply").toString(), serverToken = "tok", serverHeaderName = "Authorization")
        )
        server.enqueue(MockResponse().setBody("""{"reply":"Tu pedido sale hoy"}"""))
        post("Ana López", "¿Cuándo llega mi pedido?")
        assertEquals("Respuesta de Servidor propio", awaitLog().reason)
        assertEquals(listOf("Tu pedido sale hoy"), sentReplies())
        val request = server.takeRequest()
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        // The JSON body carries the sender, the message text and the package that posted the
        // notification.
        assertEquals(listOf("Ana López", "¿Cuándo llega mi pedido?", "com.whatsapp"), listOf(body["sender"], body["message"], body["app"]))
    }

    @Test
    fun deepSeekAnswerIsSent() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "AI"))
        enableAi()
        server.enqueue(deepSeekAnswer("Tenemos camisas desde 10 USD."))
        post("Ana", "¿Tienen camisas?")
        assertEquals("Respuesta de DeepSeek", awaitLog().reason)
        assertEquals(listOf("Tenemos camisas desde 10 USD."), sentReplies())
        val request = server.takeRequest()
        assertEquals("Bearer sk-local", request.getHeader("Authorization"))
        // messages[0] is the system message containing the business instructions, and messages[1]
        // is the customer's text unchanged.
        val messages = JSONObject(request.body.readUtf8()).getJSONArray("messages")
        assertTrue(messages.getJSONObject(0).getString("content").contains("Tienda de ropa"))
        assertEquals("¿Tienen camisas?", messages.getJSONObject(1).getString("content"))
    }

    @Test
    fun menuAssistantAnswersAnInvalidOption() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "MENU"))
        MenuSettingsStorage.save(app, MenuSettings(enabled = true, fallbackEnabled = true))
        enableAi(menuAssistant = true)
        // Opening the menu needs no network, so the DeepSeek answer is enqueued only after this
        // post.
        post("Luis", "menu")
        server.enqueue(deepSeekAnswer("Elige la opción 1 para ver precios."))
        post("Luis", "quiero saber cuánto cuesta")
        // count = 2 waits for both posts to be logged; first() is the newer entry, the invalid
        // option.
        assertEquals("Respuesta de DeepSeek", awaitLog(count = 2).reason)
        assertEquals(listOf("Elige una opción:", "Elige la opción 1 para ver precios."), sentReplies())
        val system = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("messages").getJSONObject(0).getString("content")
        // The system prompt frames the menu and lists option 1 as "key - label: reply". The prompt
        // is passed as the failure message so the whole text shows if the check fails.
        assertTrue(system, system.contains("Actúas como asistente del siguiente menú") && system.contains("1 - Precios: Cuéntanos qué producto te interesa."))
    }

    @Test
    fun failingSourceIsLoggedAsError() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "SERVER"))
        IntegrationSettingsStorage.save(app, IntegrationSettings(serverEnabled = true, serverUrl = server.url("/reply").toString()))
        // A 500 with no body sends nothing and logs an ERROR entry that names the status.
        server.enqueue(MockResponse().setResponseCode(500))
        post("Ana", "hola")
        val entry = awaitLog()
        assertEquals(listOf("ERROR", "Integraciones: Servidor respondió 500"), listOf(entry.result, entry.reason))
        assertEquals(emptyList<String>(), sentReplies())
    }

    @Test
    fun failedDeepSeekCallLogsItsError() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "AI"))
        enableAi()
        // The 401's JSON error message is what the logged reason must end with.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"message":"Clave inválida"}}"""))
        post("Ana", "¿Tienen camisas?")
        assertTrue(awaitLog().reason.endsWith("IA: Clave inválida"))
        assertEquals(emptyList<String>(), sentReplies())
    }
}
