package z.adv

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.widget.Button
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import z.adv.srv.Api

fun Button.setBackgroundResourceAntibug(resid:Int) {
    // DST mode makes the background tint have no effect on the new resource
    backgroundTintMode = PorterDuff.Mode.DST
    setBackgroundResource(resid)
}

fun AppCompatActivity.configureActionBarForNztPoker() {
    supportActionBar?.apply {
        setDisplayShowTitleEnabled(false)
        setHomeButtonEnabled(true)
        setDisplayHomeAsUpEnabled(true)
        setHomeAsUpIndicator(R.drawable.ic_back_arrow)
    }
}


/**
 * Rooms without a dedicated icon get the generic black icon.
 */
fun getRoomIcon(room: Api.AdvRoom) : Int {
    println(Api.AdvRoom.AdvRoomPPP)
    @DrawableRes val drawableRes = when(room) {
        Api.AdvRoom.AdvRoomPPP -> R.drawable.ic_ppp_180
        Api.AdvRoom.AdvRoomPbr -> R.drawable.ic_pbr_180
        Api.AdvRoom.AdvRoomUPoker -> R.drawable.ic_upo_180
        Api.AdvRoom.AdvRoomWmx -> R.drawable.ic_wmx_180
        else -> R.drawable.ic_black_180
    }
    return drawableRes
}


/**
 * Package name of the room's own client app, or null for rooms not listed here.
 */
fun getRoomAppPackage(room: Api.AdvRoom) : String? {
    return when (room) {
        Api.AdvRoom.AdvRoomPokerMaster -> "com.illuminate.vpoker"
        Api.AdvRoom.AdvRoomPPP -> "com.lein.pppoker.android"
        Api.AdvRoom.AdvRoomUPoker -> "com.zharev.upoker"
        Api.AdvRoom.AdvRoomPbr -> "com.kpgame.PokerBros"
        Api.AdvRoom.AdvRoomPka -> "com.pokergame.pkw"
        Api.AdvRoom.AdvRoomWmx -> "com.winamax.winajseu"
        else -> null
    }
}

/**
 * Overwrites the view's text with the support label and opens GuestSprtActivity on tap, which
 * works without a session.
 */
fun TextView.configureSupportLinkWhenNoNetwork(context: Context) {
    text = context.resources.getString(R.string.support)
    setOnClickListener {
        context.startActivity(Intent(context, GuestSprtActivity::class.java))
    }
}
