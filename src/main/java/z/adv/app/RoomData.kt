/*
 * Holds one received message: its room tag and binary payloads.
 */
package z.adv.app

data class RoomData(val room: String, val datas: List<ByteArray>)
