/*
 * Keeps one WebSocket to AdvConstants.rtmApiUrl, reopening it after close or failure while
 * allowed, and adds ordered delivery on top. Outgoing protobuf messages are wrapped in ApiPacket,
 * numbered, and cached for up to MaxAgeToRedeliverMs. Each is followed by a delivery-control frame
 * with its number, and the cache is resent whenever a socket opens. Incoming frames are either
 * delivery-control frames, marked by two leading zero bytes, or ApiPackets whose body is parsed by
 * code. A parsed body waits in lastMsg and reaches onMessage only when a higher order number
 * arrives; socket callbacks go through mainLoopPost and ignore any socket but currentWebSocket.
 */
package z.adv.srv

import com.google.protobuf.MessageLite
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.slf4j.LoggerFactory
import z.adv.AdvConstants
import z.adv.mainLoopPost
import z.adv.srv.Api.ApiCmdCode
import z.adv.srv.Api.ApiPacket
import z.adv.srv.Api.ScActivateCouponRsp
import z.adv.srv.Api.ScBindAgentRsp
import z.adv.srv.Api.ScConsumePurchase
import z.adv.srv.Api.ScCreateInvoiceRsp
import z.adv.srv.Api.ScCurrentBanner
import z.adv.srv.Api.ScEncapMsg
import z.adv.srv.Api.ScGetGoodsRsp
import z.adv.srv.Api.ScGetInvoicesRsp
import z.adv.srv.Api.ScGetMarketingParams
import z.adv.srv.Api.ScGetStoreOptionsRsp
import z.adv.srv.Api.ScInvoiceChanged
import z.adv.srv.Api.ScSendLogs
import z.adv.srv.Api.ScSubDataUpdate
import z.adv.srv.Api.ScSupportChatChanged
import z.adv.srv.Api.ScSupportGetMessagesRsp
import z.adv.srv.Api.ScTableServicePrice
import z.adv.srv.delivercontrol.Delivercontrol.DcMessageNumber
import z.adv.srv.delivercontrol.Delivercontrol.DcServerInfo
import z.adv.utils.SimpleEvent

/*
   DeliverControl packet header has fixed length
*/

@Suppress("EXPERIMENTAL_API_USAGE")
class RtmApi(private val woken: String) {

    /**
     * DcHeaderLen counts the bytes before the delivery-control code: two zero marker bytes and a
     * byte that must be 1. MaxAgeToRedeliverMs is how old a cached sent message may get before
     * clearOldSent drops it.
     */
    companion object {
        var DcHeaderLen = 3
            private set
        var MaxAgeToRedeliverMs = 8000
            private set
    }

    /**
     * Fires with the parsed body object once its order number is confirmed, or at once for
     * ScInvalidToken; every firing happens inside a mainLoopPost block.
     */
    val onMessage = SimpleEvent<Any>() // packet type - proto body type mapped in onRecv
    /**
     * Fires CONNECTED after the current socket opens and its cache is resent, and DISCONNECTED
     * when that socket closes or fails.
     */
    val onConnectionStateChanged = SimpleEvent<ConnectionState>()
    /**
     * Gates the per-message debug logs for sending and buffering.
     */
    private var trace = false
    /**
     * True only between the current socket's onOpen and its death or stop; while false, send
     * caches without writing.
     */
    private var isOpened = false
    private var currentWebSocket: WebSocket? = null
    /**
     * Counts opens since the last successful onOpen; it picks both the connect timeout and the
     * reconnect delay.
     */
    private var failedConseqConnects = 0
    /**
     * Cleared by stop and checked again before each scheduled reopen, so a stop cancels a pending
     * reconnect.
     */
    private var allowReconnect = true

    /**
     * Sent as attn and incremented on every open; start does not reset it.
     */
    private var openAttemptNumber = 0L

    private var lastMsg: Any? = null // last received msg, delivered when its order number arrives
    private var lastMn = 0L  // last number in packet order. zero means we play queue from the begin
    /**
     * Server id from the last DcServerInfo; a change resets lastMn so numbering restarts.
     */
    private var curServerStateId = ""
    data class SentMsg(val bytes: ByteString, val number: Long, val at: Long) // sent to websocket is same as deliver-control order number
    /**
     * Kept in send-time order, which lets clearOldSent drop expired entries from the front.
     */
    private val sentCache = mutableListOf<SentMsg>() // we keep it and resend on reconnect
    /**
     * Incremented before use, so the first message after start is number 1.
     */
    private var sentNumber = 0L // last used delivery control number for message

    enum class ConnectionState { DISCONNECTED, CONNECTED }
    
    /**
     * Opens the first socket, clears ordering state and the send cache, and subscribes to host
     * changes, which stop removes again.
     */
    fun start() {
	LoggerFactory.getLogger(RtmApi::class.java.name).debug("start")
	// A stop before this start cleared it.
	allowReconnect = true
	openWebSocket()
	curServerStateId = ""
	lastMn = 0L
	lastMsg = null
	failedConseqConnects = 0
	sentNumber = 0L
	sentCache.clear()
        AdvConstants.onHostChanged.plusAssign(::onHostChanged)
    }

    fun stop() {
	LoggerFactory.getLogger(RtmApi::class.java.name).debug("stop")
	AdvConstants.onHostChanged.minusAssign(::onHostChanged)
	// With allowReconnect false and currentWebSocket null, the old socket's close callbacks fail
	// the identity check in socketGoneDeadInMainThread and schedule no reopen; the send cache
	// stays until the next start.
	allowReconnect = false
	currentWebSocket?.close(1000, "from stop")
	currentWebSocket = null
	isOpened = false
    }

    /**
     * Serialises on the calling thread, then numbers and caches on the main loop so numbers follow
     * one order; with no open socket the message waits in sentCache and goes out in onOpen if
     * still young enough.
     */
    fun send(code: ApiCmdCode, obj: Any) {
        if (obj !is MessageLite) {
            throw Exception("obj is not MessageLite. code " + code)
        }
	val body = obj.toByteString()
	val bytes = ApiPacket.newBuilder()
		.setCode(code)
		.setBody(body)
		.build()
		.toByteArray()
        val bs = bytes.toByteString()

	mainLoopPost {
	    clearOldSent()
	    sentNumber++
	    val msg = SentMsg(bs, sentNumber, System.currentTimeMillis())
	    sentCache += msg
	    val ws = currentWebSocket
	    if (ws != null && isOpened) {
		sendWs(ws, msg)
	    } else {
		if (trace) {
		    LoggerFactory.getLogger(RtmApi::class.java.name).debug("buffer send #" + msg.number + " len " + msg.bytes.size)
		}
	    }
	}
    }

    private fun sendWs(ws: WebSocket, msgData: SentMsg) {
	if (trace) {
	    LoggerFactory.getLogger(RtmApi::class.java.name).debug("sendWs to " + ws.hashCode() + " #" + msgData.number + " len " + msgData.bytes.size)
	}
	// Each body frame is followed by a frame carrying its number; a resend after reconnect repeats
	// both frames.
	ws.send(msgData.bytes)
	ws.send(makeDcNumberMessage(msgData.number).toByteString())
    }
   
    /**
     * Relies on append order: once the oldest entry is young enough, every later one is too.
     */
    private fun clearOldSent() {
	// Example: an entry cached at t=0 survives a check at t=8000, since 8000 is not above 8000,
	// but is dropped at t=8001.
	while (sentCache.size > 0 && System.currentTimeMillis() - sentCache[0].at > MaxAgeToRedeliverMs) {
	    sentCache.removeAt(0)
	}
    }

    /**
     * Builds a frame that onRecv classifies as delivery control: bytes 0, 0 and 1 form the header,
     * byte 2 at index DcHeaderLen is the code handleDcMessage reads as DcMessageNumber, and the
     * serialized DcMessageNumber follows.
     */
    private fun makeDcNumberMessage(number: Long): ByteArray {
	ByteArrayOutputStream().use { ms ->
	    // Write header
	    ms.write(0) 
	    ms.write(0) 
	    ms.write(1) 
	    ms.write(2) 
	    DcMessageNumber.newBuilder()
		.setNumber(number)
		.build()
		.writeTo(ms)
	    return ms.toByteArray()
	}
    }


    private fun onRecv(webSocket: WebSocket, bytes: ByteString) {
	val ba = bytes.toByteArray()

	// Frames at least DcHeaderLen long starting with two zero bytes are delivery control; every
	// other frame, including one shorter than the header, goes to ApiPacket.parseFrom.
	if (ba.size >= DcHeaderLen && ba[0] == 0.toByte() && ba[1] == 0.toByte()) { //delivery control
	    if (ba[2] == 1.toByte()) {
		 handleDcMessage(webSocket, ba, DcHeaderLen)
	    } else {
		LoggerFactory.getLogger(RtmApi::class.java.name).error("invalid message. header " + ba[0] + " " + ba[1] + " " + ba[2] + ". size " + ba.size)
	    }
	} else {
	    // no DC 
	    val pak = ApiPacket.parseFrom(ba)
	    onRecvApiPacket(webSocket, pak)
	}
    }

    private fun onRecvApiPacket(webSocket: WebSocket, pak: ApiPacket) {

	// Maps each listed code to its generated body class; unlisted codes are logged and dropped
	// before any body parsing.
	val bodyClass = when(pak.code){
	    ApiCmdCode.CmdScServerTime -> Api.ScServerTime::class.java
	    ApiCmdCode.CmdScEncapMsg -> ScEncapMsg::class.java
	    ApiCmdCode.CmdScShowText -> Api.ScShowText::class.java
	    ApiCmdCode.CmdScHeroMoveHint -> Api.ScHeroMoveHint::class.java
	    ApiCmdCode.CmdScSimpleEvent -> Api.ScSimpleEvent::class.java
	    ApiCmdCode.CmdScShouldLeaveTable -> Api.ScShouldLeaveTable::class.java
	    ApiCmdCode.CmdScHeroPrefold -> Api.ScHeroPrefold::class.java
	    ApiCmdCode.CmdScInvalidToken -> Api.ScInvalidToken::class.java
	    ApiCmdCode.CmdScRacNotOwned -> Api.ScRacNotOwned::class.java
	    ApiCmdCode.CmdScRacAiRegPending -> Api.ScRacAiRegPending::class.java
	    ApiCmdCode.CmdScSubDataUpdate -> ScSubDataUpdate::class.java
	    ApiCmdCode.CmdScSupportGetMessagesRsp -> ScSupportGetMessagesRsp::class.java
	    ApiCmdCode.CmdScSupportChatChanged -> ScSupportChatChanged::class.java
	    ApiCmdCode.CmdScActivateCouponRsp -> ScActivateCouponRsp::class.java
	    ApiCmdCode.CmdScGetGoodsRsp -> ScGetGoodsRsp::class.java
	    ApiCmdCode.CmdScCreateInvoiceRsp -> ScCreateInvoiceRsp::class.java
	    ApiCmdCode.CmdScInvoiceChanged -> ScInvoiceChanged::class.java
	    ApiCmdCode.CmdScGetInvoicesRsp -> ScGetInvoicesRsp::class.java
	    ApiCmdCode.CmdScBindAgentRsp -> ScBindAgentRsp::class.java
	    ApiCmdCode.CmdScGetStoreOptionsRsp -> ScGetStoreOptionsRsp::class.java
	    ApiCmdCode.CmdScConsumePurchase -> ScConsumePurchase::class.java
	    ApiCmdCode.CmdScGetMarketingParams -> ScGetMarketingParams::class.java
	    ApiCmdCode.CmdScTableServicePrice -> ScTableServicePrice::class.java
	    ApiCmdCode.CmdScSendLogs -> ScSendLogs::class.java
	    ApiCmdCode.CmdScCurrentBanner -> ScCurrentBanner::class.java

            else -> {
		LoggerFactory.getLogger(RtmApi::class.java.name).debug("unknown msg code " + pak.code)
		return
	    }
        }

	// Calls the static parseFrom(byte[]) of the chosen class by reflection, hence the null
	// receiver; a malformed body makes invoke throw.
	val parseFrom = bodyClass.getMethod("parseFrom", ByteArray::class.java);
	val body = parseFrom.invoke(null, pak.body.toByteArray())
	
	// ScEncapMsg carries another code and body; these are rebuilt as an ApiPacket and run through
	// this method again, so nested wrappers unwrap recursively and the wrapper is never stored.
	// forNumber gives null for numbers the enum lacks.
	if (body is Api.ScEncapMsg) {
	    val msg = body.msg
	    val code = ApiCmdCode.forNumber(msg.code)
	    if (code != null) {
		val pak = ApiPacket.newBuilder().setCode(code).setBody(msg.body).build()
		onRecvApiPacket(webSocket, pak)
	    } else {
		LoggerFactory.getLogger(RtmApi::class.java.name).info("ignore ScEncapMsg with unknown code " + msg.code)
	    }
	    return
	}

	// Runs on the main loop, only for the current socket. The body waits in lastMsg for its
	// DcMessageNumber; a second body arriving first replaces it. ScInvalidToken is also emitted at
	// once.
	mainLoopPost {
	    if (webSocket == currentWebSocket) {
		lastMsg = body
		if (body is Api.ScInvalidToken) {
		    onMessage(body)
		}
	    }
	}
    }

    private fun openWebSocket() {

	aboutReconnectInterval()
	// Pre-increment: the first five consecutive attempts get a 2 s connect timeout, the sixth and
	// later 10 s, until onOpen resets the count.
	val connectTimeout = if ((++failedConseqConnects) <= 5) 2L else 10L
	
	// A new client per attempt; the 10 s ping interval lets OkHttp detect a silent connection and
	// report onFailure.
	val client = OkHttpClient.Builder()
		.connectTimeout(connectTimeout, TimeUnit.SECONDS)
		.pingInterval(10, TimeUnit.SECONDS)
		.build()
	
	openAttemptNumber++
	
	val q = linkedMapOf(
		"appId" to 9,
		"woken" to woken,
		"mn" to lastMn,
		"vc" to 9,
		"vn" to "adv-1.0.9",
		"attn" to "" + openAttemptNumber,
		"ash" to "ASH_PLACEHOLDER",
		"eoqs" to ""
	    ).entries.map{it.key + "=" + URLEncoder.encode("" + it.value, Charsets.UTF_8.name())}.joinToString("&")

	// Query values are URL-encoded in UTF-8 and joined in linkedMapOf insertion order; mn carries
	// lastMn, the last order number delivered here.
	val url = AdvConstants.rtmApiUrl + "?" + q

	val request = Request.Builder()
		.url(url)
		.build()

	// Callbacks run on OkHttp threads; each state change is posted to the main loop and compared
	// with currentWebSocket there, so events from a replaced socket leave current state alone.
	val wsNew = object : WebSocketListener() {
	    override fun onOpen(webSocket: WebSocket, response: Response) {
		LoggerFactory.getLogger(javaClass.name).info("open " + webSocket.hashCode())
		mainLoopPost {
		    if (webSocket == currentWebSocket) {
			isOpened = true
			failedConseqConnects = 0
			// Drops expired entries, then resends every remaining cached message with its number,
			// since sends to the earlier socket may not have arrived.
			clearOldSent()
			sentCache.forEach {
			    sendWs(webSocket, it)
			}
			onConnectionStateChanged(ConnectionState.CONNECTED)
		    } else {
			LoggerFactory.getLogger(javaClass.name).error("WTF. onOpen. webSocket !== currentWebSocket. ignore. ws " + webSocket.hashCode() + " vs curws " + currentWebSocket?.hashCode())
		    }
		}
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                LoggerFactory.getLogger(javaClass.name).error("WTF. onMessageTxt: " + text)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                onRecv(webSocket, bytes)
            }
            // onClosing and onClosed both report the same socket; the first report clears
            // currentWebSocket, so the second fails the identity check.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosing(webSocket, code, reason)
		socketGoneDead("onClosing: " + code + " " + reason, webSocket)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
		socketGoneDead("onClosed: " + code + " " + reason, webSocket)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
		LoggerFactory.getLogger(javaClass.name).error("onFailure " + webSocket.hashCode(), t)
		socketGoneDead("onFailure", webSocket)
            }
        }
	currentWebSocket = client.newWebSocket(request, wsNew)
	LoggerFactory.getLogger(RtmApi::class.java.name).debug("openWebSocket " + (currentWebSocket?.hashCode() ?: 0) + " url " + AdvConstants.rtmApiUrl)
    }

    private fun socketGoneDead(ctx: String, webSocket: WebSocket) {
	mainLoopPost {
	    socketGoneDeadInMainThread(ctx, webSocket)
	}
    }

    private fun socketGoneDeadInMainThread(ctx: String, webSocket: WebSocket) {
	LoggerFactory.getLogger(RtmApi::class.java.name).debug("socketGoneDead " + ctx + " " + webSocket.hashCode())
	// Only the current socket's death disconnects and reconnects; stale reports such as the second
	// close callback are ignored, and logged only when another socket is already current.
	if (webSocket === currentWebSocket) {
	    onConnectionStateChanged(ConnectionState.DISCONNECTED)
	    webSocket.close(1000, "from socketGoneDead")
	    currentWebSocket = null
	    isOpened = false
	    if (allowReconnect) {
		// Reopen at once for the first five consecutive failures and after 5 s from then on; for
		// example failedConseqConnects 6 gives mainLoopPost(5000).
		val timeout = if (failedConseqConnects <= 5) 0L else 5L
		aboutReconnectInterval()
		// allowReconnect is checked again when the delay ends because stop may run in between.
		mainLoopPost(timeout * 1000) { if (allowReconnect) openWebSocket() }
	    }
	} else {
	    if (currentWebSocket != null) {
		LoggerFactory.getLogger(RtmApi::class.java.name).error("WTF. socketGoneDead. webSocket !== currentWebSocket. ignore. ws " + webSocket.hashCode() + " vs curws " + (currentWebSocket?.hashCode() ?: 0))
	    }
	}
    }

    private fun aboutReconnectInterval() {
    }

    /**
     * offset points at the delivery-control code and the rest of the frame is the protobuf body.
     * Code 2 confirms an order number, code 1 reports the server state id, anything else is
     * logged.
     */
    private fun handleDcMessage(webSocket: WebSocket, ba: ByteArray, offset: Int) {
	val dcCode = ba[offset + 0]
	val pak = ba.sliceArray(offset+1..(ba.size-1))
	if (dcCode == 2.toByte()) {
	    val dcMsg = DcMessageNumber.parseFrom(pak)
	    mainLoopPost {
		if (webSocket == currentWebSocket) {
		    // Only a number above lastMn releases the pending body, so repeated numbers are
		    // ignored. Example: lastMn 4 and number 7 give gap 3, logged as an error, then lastMn
		    // becomes 7 and lastMsg is emitted.
		    if (dcMsg.number > lastMn) {
			val dif = dcMsg.number - lastMn
			LoggerFactory.getLogger(RtmApi::class.java.name).debug("new mn " + dcMsg.number + " gap " + dif)
			if (dif > 1) {
			    LoggerFactory.getLogger(RtmApi::class.java.name).error("big gap new " + dcMsg.number + " prev mn " + lastMn)
			}
			lastMn = dcMsg.number
			val msg = lastMsg
			lastMsg = null
			if (msg != null) {
			    onMessage(msg)
			} else {
			    LoggerFactory.getLogger(RtmApi::class.java.name).error("WTF. lastMsg is null for mn " + lastMn)
			}
		    } else {
			LoggerFactory.getLogger(RtmApi::class.java.name).debug("ignore mn " + dcMsg.number + " when lastMn " + lastMn)
		    }
		}
	    }
	} else if (dcCode == 1.toByte()) {
	    val dcMsg = DcServerInfo.parseFrom(pak)
	    mainLoopPost {
		if (webSocket == currentWebSocket) {
		    LoggerFactory.getLogger(RtmApi::class.java.name).debug("dcMsg.serverStateId " + dcMsg.serverStateId)
		    // A different server state id restarts numbering: lastMn returns to 0 and the pending
		    // body is dropped, so any positive number from the new server is accepted next.
		    if (dcMsg.serverStateId != curServerStateId) {
			LoggerFactory.getLogger(RtmApi::class.java.name).debug("reset mn to zero new server " + dcMsg.serverStateId + " old server " + curServerStateId)
			curServerStateId = dcMsg.serverStateId
			lastMn = 0L
			lastMsg = null
		    }
		}
	    }
	} else {
	    LoggerFactory.getLogger(RtmApi::class.java.name).error("unknown dc code " + dcCode)
	}
    }

     /**
      * Only closes the socket; its close callbacks then run socketGoneDeadInMainThread, which
      * reconnects while allowed, and openWebSocket reads AdvConstants.rtmApiUrl again.
      */
     private fun onHostChanged() {
	currentWebSocket?.close(1000, "onHostChangedTo" + AdvConstants.host)
     }

}
