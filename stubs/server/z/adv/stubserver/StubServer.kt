// Stands in for the app's backend: REST under /api/ and the /Adv WebSocket, over TLS on 127.0.0.1.
package z.adv.stubserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType
import com.google.protobuf.Message
import com.google.protobuf.MessageLite
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.slf4j.LoggerFactory
import z.adv.srv.Api
import z.adv.srv.Api.ApiCmdCode
import z.adv.srv.Shared.NamedObjects
import z.adv.srv.delivercontrol.Delivercontrol.DcMessageNumber
import z.adv.srv.delivercontrol.Delivercontrol.DcServerInfo

class StubServer {
    companion object {
        private const val DayMs = 24 * 3600 * 1000L

        /** Low bit: straddle; the rest: the big blind in cents. */
        fun encodeMaxLimit(bbCents: Long, straddle: Boolean) = bbCents * 2 + (if (straddle) 1 else 0)
    }

    private class User(val login: String, val password: String, val uid: Long) {
        var serviced: Api.AdvRoom? = null
        val racs = mutableListOf<Api.RacDesc>()
        var sub: Api.UserSubData = Api.UserSubData.getDefaultInstance()
        val purchases = mutableMapOf<String, String>()
        val out = mutableListOf<ByteString>()
        var ws: WebSocket? = null
        var lastIn = 0L
    }

    private class Reg(val regId: String, val login: String, val password: String, val code: String, val till: Long, val agentId: Long)

    private val log = LoggerFactory.getLogger(StubServer::class.java.name)
    private val lock = Any()
    private val gson = Gson()
    private val random = SecureRandom()
    private val server = MockWebServer()
    private val stateId = UUID.randomUUID().toString()
    private val users = mutableMapOf<String, User>()
    private val regs = mutableMapOf<String, Reg>()
    private val uokens = mutableMapOf<String, User>()
    private val wokens = mutableMapOf<String, User>()
    private var version = 0L
    private val uploadDir by lazy { Files.createTempDirectory("adv-stub-uploads").toFile() }

    private val data = StubServer::class.java.getResourceAsStream("data.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
    private val rooms = data["rooms"].asJsonArray.map { Api.AdvRoom.valueOf(it.asString) }
    private val global = fill(Api.GlobalData.newBuilder(), data["global"].asJsonObject).build()
    private val contacts = fill(Api.ContactsData.newBuilder(), data["contacts"].asJsonObject).build()
    private val store = fill(Api.ScGetStoreOptionsRsp.newBuilder(), data["store"].asJsonObject).build()

    /** How long a registration code stays valid. */
    var codeTtlMs = 10 * 60 * 1000L

    /** Files received by upload/logs, in arrival order. */
    val uploads = mutableListOf<File>()

    val hostAndPort get() = "localhost:${server.port}"

    fun start() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(StubTls.trust()).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = rest(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        log.info("stub server at $hostAndPort")
    }

    fun shutdown() {
        server.shutdown()
    }

    /** The oldest request not taken yet, with the URL it came to; null when none is left. */
    fun takeRequest(): RecordedRequest? = server.takeRequest(0, TimeUnit.SECONDS)

    fun addUser(login: String, password: String) {
        synchronized(lock) { newUser(login, password) }
    }

    /** The latest registration code for a login or a regId. */
    fun codeFor(loginOrRegId: String): String? = synchronized(lock) {
        regs.values.lastOrNull { it.regId == loginOrRegId || it.login == loginOrRegId }?.code
    }

    /** The agent a registration for a login or a regId came with. */
    fun agentFor(loginOrRegId: String): Long? = synchronized(lock) {
        regs.values.lastOrNull { it.regId == loginOrRegId || it.login == loginOrRegId }?.agentId
    }

    fun giveAccount(login: String, room: Api.AdvRoom, heroId: Long, heroName: String) {
        synchronized(lock) {
            val u = users.getValue(login)
            u.racs += Api.RacDesc.newBuilder().setRoom(room).setHeroId(heroId).setHeroName(heroName).build()
            update(u, NamedObjects.NaoUserRacsData)
        }
    }

    fun giveSubscription(login: String, paidTill: Long, trialTill: Long, bbCents: Long, straddle: Boolean) {
        synchronized(lock) { setSub(users.getValue(login), paidTill, trialTill, encodeMaxLimit(bbCents, straddle)) }
    }

    /** Queues a packet for the user, numbered; sent at once when connected. */
    fun send(login: String, packet: Api.ApiPacket) {
        synchronized(lock) { enqueue(users.getValue(login), packet) }
    }

    fun send(login: String, code: ApiCmdCode, msg: MessageLite) {
        send(login, apiPacket(code, msg))
    }

    private fun newUser(login: String, password: String) = User(login, password, 1000L + users.size).also { users[login] = it }

    private fun newToken(map: MutableMap<String, User>, u: User) = UUID.randomUUID().toString().also { map[it] = u }

    private fun json(o: Any?) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(o))

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private fun rest(r: RecordedRequest): MockResponse {
        return synchronized(lock) {
            val url = r.requestUrl!!
            fun q(name: String) = url.queryParameter(name) ?: ""
            // A form field of the body, such as the password.
            fun field(name: String) = url.newBuilder().encodedQuery(r.body.clone().readUtf8()).build().queryParameter(name) ?: ""
            when (url.encodedPath) {
                "/api/reg/begin" -> if (users.containsKey(q("phone"))) status(409) else {
                    val reg = Reg(UUID.randomUUID().toString(), q("phone"), field("password"),
                        (100000 + random.nextInt(900000)).toString(), System.currentTimeMillis() + codeTtlMs, q("agentId").toLongOrNull() ?: 0L)
                    regs[reg.regId] = reg
                    json(mapOf("regId" to reg.regId))
                }
                "/api/reg/sendsms" -> {
                    val reg = regs[q("regId")]
                    reg?.let { log.info("registration code for ${it.login} (regId ${it.regId}): ${it.code}") }
                    json(reg != null)
                }
                "/api/reg/confirmsms" -> {
                    val reg = regs[q("regId")] ?: return status(404)
                    when {
                        System.currentTimeMillis() > reg.till -> json(mapOf("correct" to false, "expired" to true))
                        reg.code != q("code") || users.containsKey(reg.login) -> json(mapOf("correct" to false, "expired" to false))
                        else -> {
                            regs.remove(reg.regId)
                            json(mapOf("correct" to true, "expired" to false, "uoken" to newToken(uokens, newUser(reg.login, reg.password))))
                        }
                    }
                }
                "/api/token/generateuoken" ->
                    users[q("login")]?.takeIf { it.password == field("password") }?.let { json(newToken(uokens, it)) } ?: status(401)
                "/api/token/generatewoken2" ->
                    uokens[q("uoken")]?.let { json(mapOf("woken" to newToken(wokens, it), "uid" to it.uid)) } ?: status(401)
                "/api/contacts/getcontactspbbase64" -> MockResponse().setBody(Base64.getEncoder().encodeToString(contacts.toByteArray()))
                "/api/upload/logs" -> if (!wokens.containsKey(q("auth"))) status(401) else {
                    val boundary = r.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
                    MultipartReader(r.body, boundary).use { reader ->
                        while (true) {
                            val part = reader.nextPart() ?: break
                            uploads += File(uploadDir, "upload-${uploads.size + 1}").also { it.writeBytes(part.body.readByteArray()) }
                        }
                    }
                    log.info("upload from ${wokens.getValue(q("auth")).login}: ${uploads.lastOrNull()}")
                    json(true)
                }
                "/Adv" -> MockResponse().withWebSocketUpgrade(Conn(wokens[q("woken")], q("mn").toLongOrNull() ?: 0L, q("attn") == "1"))
                else -> status(404)
            }
        }
    }

    /** One WebSocket; [fresh] is a new client (its first attempt), which restarts its numbering. */
    private inner class Conn(val user: User?, val mn: Long, val fresh: Boolean) : WebSocketListener() {
        private var pending: Api.ApiPacket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                val u = user
                if (u == null) {
                    webSocket.send(apiPacket(ApiCmdCode.CmdScInvalidToken, Api.ScInvalidToken.getDefaultInstance()).toByteArray().toByteString())
                    return
                }
                u.ws = webSocket
                webSocket.send(dc(1, DcServerInfo.newBuilder().setServerStateId(stateId).build()))
                if (fresh) u.lastIn = 0L else u.out.forEachIndexed { i, p -> if (i + 1 > mn) transmit(webSocket, p, i + 1L) }
                push(u, ApiCmdCode.CmdScServerTime, Api.ScServerTime.newBuilder().setTime(System.currentTimeMillis()).build())
                update(u, *NamedObjects.values())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(lock) {
                val u = user ?: return
                val b = bytes.toByteArray()
                if (b.size >= 4 && b[0] == 0.toByte() && b[1] == 0.toByte() && b[2] == 1.toByte()) {
                    val n = DcMessageNumber.parseFrom(b.copyOfRange(4, b.size)).number
                    val p = pending
                    pending = null
                    if (p != null && n > u.lastIn) {
                        u.lastIn = n
                        handle(u, p)
                    }
                } else {
                    pending = Api.ApiPacket.parseFrom(b)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            detach(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            detach(webSocket)
        }

        private fun detach(webSocket: WebSocket) {
            synchronized(lock) {
                if (user != null && user.ws === webSocket) user.ws = null
            }
        }
    }

    private fun handle(u: User, p: Api.ApiPacket) {
        val b = p.body
        when (p.code) {
            ApiCmdCode.CmdCsToggleAppService -> Api.CsToggleAppService.parseFrom(b).let {
                u.serviced = if (it.started == 1) it.room else null
                update(u, NamedObjects.NaoServicedAppsSet)
            }
            ApiCmdCode.CmdCsUnbindRac -> Api.CsUnbindRac.parseFrom(b).let { m ->
                u.racs.removeAll { it.room == m.room && it.heroId == m.heroId }
                update(u, NamedObjects.NaoUserRacsData)
            }
            ApiCmdCode.CmdCsGetStoreOptions -> push(u, ApiCmdCode.CmdScGetStoreOptionsRsp, store)
            ApiCmdCode.CmdCsActivateCoupon -> push(u, ApiCmdCode.CmdScActivateCouponRsp, Api.ScActivateCouponRsp.newBuilder()
                .setSuccess(false).setCode(Api.CsActivateCoupon.parseFrom(b).code).build())
            ApiCmdCode.CmdCsUnconsumedProductDetected -> Api.CsUnconsumedProductDetected.parseFrom(b).let {
                u.purchases[it.purchaseToken] = it.storeSku
                push(u, ApiCmdCode.CmdScConsumePurchase, Api.ScConsumePurchase.newBuilder().setPurchaseToken(it.purchaseToken).build())
            }
            ApiCmdCode.CmdCsDidConsumePurchase -> {
                val sku = u.purchases.remove(Api.CsDidConsumePurchase.parseFrom(b).purchaseToken)
                val product = data["store"].asJsonObject["products"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["sku"].asString == sku }
                if (product != null) {
                    val paidTill = maxOf(System.currentTimeMillis(), u.sub.paidTill) + product["days"].asLong * DayMs
                    setSub(u, paidTill, u.sub.trialTill, encodeMaxLimit(product["bb_cents"].asLong, product["straddle"].asBoolean))
                }
            }
            ApiCmdCode.CmdCsRoomData -> push(u, ApiCmdCode.CmdScSimpleEvent, Api.ScSimpleEvent.newBuilder()
                .setCode(Api.ScSimpleEventCode.EvtAiNotAvailableForTheTable).build())
            else -> log.info("ignored ${p.code} from ${u.login}")
        }
    }

    private fun setSub(u: User, paidTill: Long, trialTill: Long, maxLimitEnc: Long) {
        u.sub = Api.UserSubData.newBuilder().setPaidTill(paidTill).setTrialTill(trialTill).setMaxLimitEnc(maxLimitEnc).build()
        update(u, NamedObjects.NaoUserSubData)
    }

    private fun objects(u: User): Map<NamedObjects, MessageLite> = mapOf(
        NamedObjects.NaoServicedAppsSet to Api.ServicedAppsSet.newBuilder().addAllRooms(listOfNotNull(u.serviced)).build(),
        NamedObjects.NaoGlobalData to global,
        NamedObjects.NaoUserRacsData to Api.UserRacsData.newBuilder().addAllRacs(u.racs).build(),
        NamedObjects.NaoUserSubData to u.sub,
        NamedObjects.NaoUserBasicData to Api.UserBasicData.newBuilder().setPhone(u.login).build(),
        NamedObjects.NaoUserAgentBindingData to Api.UserAgentBindingData.getDefaultInstance(),
        NamedObjects.NaoUserAccessibleRooms to Api.UserAccessibleRoomsData.newBuilder().addAllRooms(rooms).build(),
        NamedObjects.NaoUserFuelData to Api.UserFuelPbData.newBuilder().setFuel("0").build(),
        NamedObjects.NaoContactsData to contacts,
    )

    private fun update(u: User, vararg names: NamedObjects) = objects(u).filterKeys { it in names }.forEach { (name, obj) ->
        push(u, ApiCmdCode.CmdScSubDataUpdate, Api.ScSubDataUpdate.newBuilder()
            .setName(name.name).setData(obj.toByteString()).setVersion(++version).build())
    }

    private fun apiPacket(code: ApiCmdCode, msg: MessageLite) =
        Api.ApiPacket.newBuilder().setCode(code).setBody(msg.toByteString()).build()

    private fun push(u: User, code: ApiCmdCode, msg: MessageLite) = enqueue(u, apiPacket(code, msg))

    /** Numbers the packet for its user and sends it now if the user is connected. */
    private fun enqueue(u: User, p: Api.ApiPacket) {
        u.out += p.toByteArray().toByteString()
        u.ws?.let { transmit(it, u.out.last(), u.out.size.toLong()) }
    }

    private fun transmit(ws: WebSocket, p: ByteString, number: Long) {
        ws.send(p)
        ws.send(dc(2, DcMessageNumber.newBuilder().setNumber(number).build()))
    }

    private fun dc(code: Int, msg: MessageLite) = (byteArrayOf(0, 0, 1, code.toByte()) + msg.toByteArray()).toByteString()

    /** Builds a message from the data file, by proto field names; keys that are no field are skipped. */
    private fun <B : Message.Builder> fill(b: B, json: JsonObject): B {
        for ((key, value) in json.entrySet()) {
            val f = b.descriptorForType.findFieldByName(key) ?: continue
            for (e: JsonElement in if (f.isRepeated) value.asJsonArray.toList() else listOf(value)) {
                val v: Any = when (f.javaType) {
                    JavaType.MESSAGE -> fill(b.newBuilderForField(f), e.asJsonObject).build()
                    JavaType.ENUM -> f.enumType.findValueByName(e.asString)
                    JavaType.LONG -> e.asLong
                    JavaType.INT -> e.asInt
                    JavaType.BOOLEAN -> e.asBoolean
                    else -> e.asString
                }
                if (f.isRepeated) b.addRepeatedField(f, v) else b.setField(f, v)
            }
        }
        return b
    }
}
