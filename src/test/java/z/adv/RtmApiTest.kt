/*
 * Drives the real-time channel, RtmApi, in three ways: against the app's test server, where a
 * packet sent and one received must each arrive once; frame by frame against a local TLS
 * WebSocket, checking which incoming packets are delivered under the delivery-control frames and
 * what the client sends, resends and puts in its connection URL; and through a sub-data update
 * that must become the typed user-data object. The server tests call connected() first, which
 * signs a user in, launches the app and waits until its user data has loaded.
 */
package z.adv

import com.google.protobuf.MessageLite
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import z.adv.srv.Api
import z.adv.srv.Api.ApiCmdCode
import z.adv.srv.RtmApi
import z.adv.srv.delivercontrol.Delivercontrol.DcMessageNumber
import z.adv.srv.delivercontrol.Delivercontrol.DcServerInfo

class RtmApiTest : AppTest() {
    /** One server side of a WebSocket the test drives frame by frame. */
    private class Peer : WebSocketListener() {
        /**
         * Queues, because OkHttp calls these listeners on its own threads while the test blocks on
         * take() for the socket and each client frame.
         */
        val ws = LinkedBlockingQueue<WebSocket>()
        val frames = LinkedBlockingQueue<ByteString>()
        override fun onOpen(webSocket: WebSocket, response: Response) { ws += webSocket }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes }
        /**
         * Answers the client's close with 1000 so the close handshake finishes from the server
         * side.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    /**
     * Builds a delivery-control frame: the bytes 0, 0, 1 and the code, then the message; number(1)
     * gives 0, 0, 1, 2 followed by the encoded DcMessageNumber, and code 1 carries a server state
     * id.
     */
    private fun dc(code: Int, msg: MessageLite) = (byteArrayOf(0, 0, 1, code.toByte()) + msg.toByteArray()).toByteString()
    private fun number(n: Long) = dc(2, DcMessageNumber.newBuilder().setNumber(n).build())
    private fun state(id: String) = dc(1, DcServerInfo.newBuilder().setServerStateId(id).build())
    /**
     * A plain API packet with no such prefix: an ApiPacket with code CmdScServerTime whose body is
     * an ScServerTime holding t.
     */
    private fun time(t: Long) = Api.ApiPacket.newBuilder().setCode(ApiCmdCode.CmdScServerTime)
        .setBody(Api.ScServerTime.newBuilder().setTime(t).build().toByteString()).build().toByteArray().toByteString()
    private fun roomData(room: String) = Api.CsRoomData.newBuilder().setRoom(room).build()

    private fun connected(): String {
        val login = signedInUser()
        launch()
        idleUntil("the user's objects") { app.started && app.userData.TargetOf<Api.ContactsData>().contactsCount > 0 }
        return login
    }

    @Test
    fun packetsSentAcrossReconnectReachEachSideOnce() {
        val login = connected()
        val times = mutableListOf<Long>()
        val events = mutableListOf<Api.ScSimpleEvent>()
        app.rtmApi.onMessage += {
            if (it is Api.ScServerTime) times += it.time
            if (it is Api.ScSimpleEvent) events += it
        }
        AdvConstants.changeHost(server.hostAndPort)
        app.rtmApi.send(ApiCmdCode.CmdCsRoomData, roomData("AdvRoomPPP"))
        server.send(login, ApiCmdCode.CmdScServerTime, Api.ScServerTime.newBuilder().setTime(12345).build())
        idleUntil("the stand-in's answer") { events.isNotEmpty() && 12345L in times }
        server.giveAccount(login, Api.AdvRoom.AdvRoomPPP, 5, "hero")
        idleUntil("a later update") { app.userData.TargetOf<Api.UserRacsData>().racsCount == 1 }
        // Waiting for a later update first leaves time for any duplicate to show up; single() and
        // the count of 1 then show neither packet came twice.
        assertEquals(Api.ScSimpleEventCode.EvtAiNotAvailableForTheTable, events.single().code)
        assertEquals(1, times.count { it == 12345L })
    }

    @Test
    fun deliveryControlFrameByFrame() {
        val peers = CopyOnWriteArrayList<Peer>()
        // Each upgrade request appends a new Peer, so peers[i] is the server side of connection i
        // + 1.
        val mock = tlsServer { MockResponse().withWebSocketUpgrade(Peer().also { peers += it }) }
        AdvConstants.changeHost("localhost:${mock.port}")
        val rtm = RtmApi("w1")
        val got = mutableListOf<Long>()
        rtm.onMessage += { got += (it as Api.ScServerTime).time }
        try {
            rtm.start()
            idleUntil("a connection") { peers.size == 1 }
            val s = peers[0].ws.take()
            // Only the packet followed by its number is delivered.
            listOf(state("A"), time(1), time(2), number(1)).forEach { s.send(it) }
            idleUntil("number 1") { got.size == 1 }
            assertEquals(listOf(2L), got)
            // A number already seen delivers nothing.
            listOf(time(3), number(1), time(4), number(2)).forEach { s.send(it) }
            idleUntil("number 2") { got.size >= 2 }
            assertEquals(listOf(2L, 4L), got)
            // A new server state restarts numbering.
            listOf(state("B"), time(5), number(1)).forEach { s.send(it) }
            idleUntil("number 1 of state B") { got.size >= 3 }
            assertEquals(listOf(2L, 4L, 5L), got)

            rtm.send(ApiCmdCode.CmdCsRoomData, roomData("r1"))
            // The client follows its own packet with a number frame, so two frames are awaited:
            // the packet, then number 1.
            idleUntil("the client's packet") { peers[0].frames.size >= 2 }
            assertEquals(roomData("r1").toByteString(), Api.ApiPacket.parseFrom(peers[0].frames.take().toByteArray()).body)
            assertEquals(number(1), peers[0].frames.take())

            s.close(1000, "bye")
            rtm.send(ApiCmdCode.CmdCsRoomData, roomData("r2"))
            idleUntil("the resent packets") { peers.size == 2 && peers[1].frames.size >= 4 }
            val resent = peers[1].frames.toList()
            // The new connection gets r1 again, though the first peer received it, then r2, each
            // followed by its number, 1 and 2.
            assertEquals(listOf(roomData("r1").toByteString(), number(1), roomData("r2").toByteString(), number(2)),
                listOf(Api.ApiPacket.parseFrom(resent[0].toByteArray()).body, resent[1], Api.ApiPacket.parseFrom(resent[2].toByteArray()).body, resent[3]))
            val first = mock.takeRequest().requestUrl!!
            val second = mock.takeRequest().requestUrl!!
            // mn is 0 on the first connection and 1 on the second, equal to the last number
            // received (number 1 of state B); attn goes 1, then 2.
            assertEquals(listOf("0", "1"), listOf(first.queryParameter("mn"), first.queryParameter("attn")))
            assertEquals(listOf("1", "2"), listOf(second.queryParameter("mn"), second.queryParameter("attn")))

            // Started again after a stop, it still reconnects when the server drops it.
            rtm.stop()
            rtm.start()
            idleUntil("a new connection") { peers.size == 3 }
            peers[2].ws.take().close(1000, "bye")
            idleUntil("a reconnect") { peers.size == 4 }
        } finally {
            rtm.stop()
            mock.shutdown()
        }
    }

    @Test
    fun subDataUpdateBecomesTypedObjectAndUnknownNameIsIgnored() {
        val login = connected()
        val changes = mutableListOf<Any>()
        app.userData.onChange += { changes += it }
        val ghost = Api.UserRacsData.newBuilder().addRacs(Api.RacDesc.newBuilder().setHeroName("ghost")).build()
        // Sent under a name the client does not know, this racs list with a hero named ghost must
        // change nothing.
        server.send(login, ApiCmdCode.CmdScSubDataUpdate, Api.ScSubDataUpdate.newBuilder()
            .setName("NaoSomethingNew").setData(ghost.toByteString()).setVersion(1000).build())
        server.giveAccount(login, Api.AdvRoom.AdvRoomPPP, 5, "hero")
        idleUntil("the accounts update") { changes.isNotEmpty() }
        val racs = changes.single() as Api.UserRacsData
        assertEquals("hero", racs.racsList.single().heroName)
        // The object passed to onChange is the very instance user data now holds.
        assertSame(racs, app.userData.TargetOf<Api.UserRacsData>())
    }
}
