/*
 * Keeps the latest copy of each of nine protobuf objects pushed by the server through rtmApi. The
 * constructor subscribes to rtmApi and seeds every class with an empty default. Each
 * ScSubDataUpdate is mapped from its name to a message class, parsed by reflection, stored, then
 * announced through onChange; close detaches the subscription.
 */
package z.adv.app

import com.google.protobuf.ByteString
import z.adv.srv.Api
import z.adv.srv.RtmApi
import z.adv.srv.Shared
import z.adv.utils.SimpleEvent
import org.slf4j.LoggerFactory

class UserData(
    private val rtmApi: RtmApi
) {
    val onChange = SimpleEvent<Any>()

    private val targets = mutableMapOf<String, Any>()
    internal val targetByClassName = mutableMapOf<String, Any>()
    private val versions = mutableMapOf<String, Long>()

    /**
     * Looks up by the fully qualified class name of T; because T is reified, a class that was
     * never registered gives a null that fails the cast and throws.
     */
    inline fun <reified T: Any> TargetOf(): T {
        return getTargetByClassName()[T::class.java.name] as T
    }

    /**
     * A public inline function cannot reach the internal map directly, so TargetOf reads it
     * through this public getter.
     */
    fun getTargetByClassName(): Map<String, Any> {
        return targetByClassName
    }

    init {
        rtmApi.onMessage += ::onRtmApiMessage

        addDefault(
            Api.ServicedAppsSet.newBuilder().build()
        )

        addDefault(
            Api.GlobalData.newBuilder().build()
        )

        addDefault(
            Api.UserRacsData.newBuilder().build()
        )

        addDefault(
            Api.UserSubData.newBuilder().build()
        )

        addDefault(
            Api.UserBasicData.newBuilder().build()
        )

        addDefault(
            Api.UserAgentBindingData.newBuilder().build()
        )

        addDefault(
            Api.UserAccessibleRoomsData.newBuilder().build()
        )

        // Fuel starts as the string "0" rather than an empty value, unlike the other defaults.
        addDefault(
            Api.UserFuelPbData.newBuilder().setFuel("0").build()
        )

        addDefault(
            Api.ContactsData.newBuilder().build()
        )
    }

    fun close() {
        rtmApi.onMessage -= ::onRtmApiMessage
    }

    private fun addDefault(target: Any) {
        // Keyed the same way as in handle, so the first update for a class replaces this default.
        targetByClassName[target::class.java.name] = target
    }

    private fun onRtmApiMessage(msg: Any) {
        when(msg) {
            is Api.ScSubDataUpdate -> handle(msg)
        }
    }

    private fun handle(msg: Api.ScSubDataUpdate) {
        val name = msg.name
        val data = msg.data
        val version = msg.version

        // msg.name is compared to the string form of each NamedObjects constant; for example, a
        // name equal to NaoUserFuelData.toString() selects UserFuelPbData. Unknown names are
        // logged and dropped without touching any map or firing onChange.
        val classObject = when(name) {
            Shared.NamedObjects.NaoServicedAppsSet.toString() -> Api.ServicedAppsSet::class.java
            Shared.NamedObjects.NaoGlobalData.toString() -> Api.GlobalData::class.java
            Shared.NamedObjects.NaoUserRacsData.toString() -> Api.UserRacsData::class.java
            Shared.NamedObjects.NaoUserSubData.toString() -> Api.UserSubData::class.java
            Shared.NamedObjects.NaoUserBasicData.toString() -> Api.UserBasicData::class.java
            Shared.NamedObjects.NaoUserAgentBindingData.toString() -> Api.UserAgentBindingData::class.java
            Shared.NamedObjects.NaoUserAccessibleRooms.toString() -> Api.UserAccessibleRoomsData::class.java
            Shared.NamedObjects.NaoUserFuelData.toString() -> Api.UserFuelPbData::class.java
            Shared.NamedObjects.NaoContactsData.toString() -> Api.ContactsData::class.java
            else -> {
                val log = LoggerFactory.getLogger(UserData::class.java.name)
                log.debug("unknown msg domain ${name}")
                return
            }
        }

        // parseFrom is static on generated protobuf classes, so invoke takes null as the receiver;
        // a malformed payload throws before any map changes.
        val parseFrom = classObject.getMethod("parseFrom", ByteString::class.java)
        val parseRes = parseFrom.invoke(null, data)

        // targets is keyed by server name, targetByClassName by class name so TargetOf() finds the new
        // value.
        targets[name] = parseRes
        targetByClassName[classObject.name] = parseRes
        versions[name] = version

        // Listeners run after all maps are updated, so reading TargetOf() inside a handler sees this
        // value.
        onChange(parseRes)
    }
}
