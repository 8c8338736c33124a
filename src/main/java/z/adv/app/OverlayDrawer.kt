package z.adv.app

import android.content.Context
import kotlin.math.floor
import z.adv.App
import z.adv.checkAdvRepackedPackageSignature
import z.adv.app
import z.adv.srv.Api
import z.adv.srv.RtmApi
import z.adv.utils.localizeBackendString

class OverlayDrawer(private val contextProvider: () -> Context, private val rtmApi: RtmApi, private val om: Overlays) {
    private val context get() = contextProvider()

    fun start() {
        rtmApi.onMessage += ::onRtmApiMessage
        rtmApi.onConnectionStateChanged += ::onRtmApiConnectionStateChanged

        app.userData.onChange += ::userDataChange
    }

    fun stop() {
        rtmApi.onMessage -= ::onRtmApiMessage
        rtmApi.onConnectionStateChanged -= ::onRtmApiConnectionStateChanged

        app.userData.onChange -= ::userDataChange
    }

    private fun onRtmApiMessage(msg: Any) {
        if (!App.instance.canDrawOverlay) return

        when (msg) {
            is Api.ScHeroPrefold -> table { it.decision = context.getString(z.adv.R.string.decision_prefold) }
            is Api.ScHeroMoveHint -> table {
                var text = msg.text
                if (msg.v2) {
                    text = when (msg.actionType) {
                        Api.PokerActionType.FOLD -> context.getString(z.adv.R.string.PokerActionType_FOLD)
                        Api.PokerActionType.CHECK -> context.getString(z.adv.R.string.PokerActionType_CHECK)
                        Api.PokerActionType.CALL -> context.getString(z.adv.R.string.PokerActionType_CALL)
                        Api.PokerActionType.BET -> context.getString(z.adv.R.string.PokerActionType_BET)
                        Api.PokerActionType.RAISE -> context.getString(z.adv.R.string.PokerActionType_RAISE)
                        Api.PokerActionType.ALLIN -> context.getString(z.adv.R.string.PokerActionType_ALLIN)
                        else -> context.getString(z.adv.R.string.PokerActionType_UNKNOWN)
                    }
                    if (msg.displayCents != 0L) {
                        val displayCents = msg.displayCents / 100.0
                        val displayCentsFormatted = if (displayCents != floor(displayCents)) {
                            "%.2f".format(displayCents)
                        } else {
                            displayCents.toLong().toString()
                        }
                        text = "$text $displayCentsFormatted"
                    }
                }

                if (msg.lowQuality) {
                    text += "\n(*${context.getString(z.adv.R.string.decision_lowQuality)}*)"
                }

                it.decision = text
            }
            is Api.ScSimpleEvent -> {
                when (msg.code) {
                    Api.ScSimpleEventCode.EvtAiNotAvailableForYourGameAccount -> table { it.aiNotConnected() }
                    Api.ScSimpleEventCode.EvtTransOnUnsupportedTableType -> table { it.unsupportedTable(context.getString(z.adv.R.string.aiError_UnsupportedGameType)) }
                    Api.ScSimpleEventCode.EvtAiDoesNotSupportTheTable -> table { it.unsupportedTable(context.getString(z.adv.R.string.aiError_AICanNotPlayTheTable)) }
                    Api.ScSimpleEventCode.EvtAiNotAvailableForTheTable -> table { it.aiNotConnected() }
                    Api.ScSimpleEventCode.EvtAiLoginIncorrect -> table { it.aiNotConnected() }
                    Api.ScSimpleEventCode.EvtAiConnectFailed -> table { it.aiNotConnected() }
                    Api.ScSimpleEventCode.EvtAiTransportFailureAfterLogin -> table { it.aiNotConnected() }
                    Api.ScSimpleEventCode.EvtTransOnTableOpened -> table {
                        it.clearDecision()
                        it.clearTableLifespanErrors()
                    }
                    Api.ScSimpleEventCode.EvtTransOnHandStarted -> table { it.clearDecision() }
                    Api.ScSimpleEventCode.EvtWaitingForHeroCards -> table { it.toggleWaitingForHeroCards(true) }
                    Api.ScSimpleEventCode.EvtTransOnDelayedHeroCards -> table { it.toggleWaitingForHeroCards(false) }
                    Api.ScSimpleEventCode.EvtInvalidHeroNameOnHandStart -> table { it.invalidHeroName() }
                    Api.ScSimpleEventCode.EvtAiHandStarted -> table { it.showThinking() }
                    Api.ScSimpleEventCode.EvtTransOnHeroTimeToAct -> table { it.showThinking() }
                    Api.ScSimpleEventCode.EvtAiHeroDecisionSolvingStarted -> table { it.showThinking() }
                    Api.ScSimpleEventCode.EvtHeroActed -> table { it.clearDecision() }
                    Api.ScSimpleEventCode.EvtErrPlayerActedHastly -> table { it.errPlayerActedHastly() }
                    Api.ScSimpleEventCode.EvtErrAiSolvingTimeout -> table { it.aiLag() }
                    Api.ScSimpleEventCode.EvtTransOnHandFinish -> table { it.clearDecision() }
                    Api.ScSimpleEventCode.EvtTransOnLeaveTable -> table {
                        it.clearDecision()
                        it.clearTableLifespanErrors()
                    }
                    Api.ScSimpleEventCode.EvtErrAiHandChangedWhileSolving2 -> table { it.aiLag() }
                    Api.ScSimpleEventCode.EvtLicenseErrorFordbiddenTableLimit -> table { it.licenseErrorForbiddenTableLimit() }
                    Api.ScSimpleEventCode.EvtErrHandPriceUnknown -> table { it.errHandPriceUnknown() }
                    Api.ScSimpleEventCode.EvtErrNotEnoughFuelForHand -> table { it.errNotEnoughFuelForHand() }
                    else -> {}
                }
            }
            is Api.ScShowText -> {
                val text = localizeBackendString(context, msg.text)
                global { it.showText(text) }
            }
            is Api.ScShouldLeaveTable -> {
                TODO_localize("ScShouldLeaveTable.reason")
                table { it.shouldLeaveTable(msg.reason) }
            }
            is Api.ScRacNotOwned -> global { it.showText(context.getString(z.adv.R.string.backendError_AnotherUserPlaysYourGameAccount)) }
            is Api.ScRacAiRegPending -> global { it.showText(context.getString(z.adv.R.string.backendMessage_AISetupForYourGameAccountIsPending)) }
            is Api.ScTableServicePrice -> table { it.tableServicePrice(msg) }
        }
    }

    private fun onRtmApiConnectionStateChanged(connectionState: RtmApi.ConnectionState) {
        status { it.cloudDisconnected = (connectionState == RtmApi.ConnectionState.DISCONNECTED) }
    }

    private fun userDataChange(msg: Any) {
        when (msg) {
            is Api.ServicedAppsSet -> status {
                if (msg.roomsCount > 0) {
                    val room = msg.getRooms(0)
                    it.serviceOn = !checkIfNeedReinstall(room)
                } else {
                    it.serviceOn = false
                }
            }
        }
    }

    // True when the room's installed app is not the repacked build with the expected signature
    private fun checkIfNeedReinstall(room: Api.AdvRoom): Boolean {
        val packageName = when (room) {
            Api.AdvRoom.AdvRoomPokerMaster -> "com.illuminate.vpoker"
            Api.AdvRoom.AdvRoomPPP -> "com.lein.pppoker.android"
            Api.AdvRoom.AdvRoomUPoker -> "com.zharev.upoker"
            Api.AdvRoom.AdvRoomPbr -> "com.kpgame.PokerBros"
            Api.AdvRoom.AdvRoomPka -> "com.pokergame.pkw"
            Api.AdvRoom.AdvRoomWmx -> "com.winamax.winajseu"
            else -> ""
        }
        return !App.instance.context.checkAdvRepackedPackageSignature(packageName)
    }

    private fun table(user: (Overlays.TableViewState) -> Unit) = om.tableView.changeState(user)
    private fun global(user: (Overlays.GlobalViewState) -> Unit) = om.globalView.changeState(user)
    private fun status(user: (Overlays.StatusViewState) -> Unit) = om.statusView.changeState(user)
}
