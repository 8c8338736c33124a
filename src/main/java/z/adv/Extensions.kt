/*
 * Gathers app-wide Kotlin helpers that other screens call directly: formatting of dates, crypto
 * amounts and HTML, view visibility and keyboard control, main-thread posting, labels and icons
 * for payment methods, rooms and contacts, download URLs, and package and process checks. The
 * top-level values are shared process-wide; `_mainActivityClass` and `fbGlobalLogger` are
 * `lateinit` and must be assigned before they are read, or Kotlin throws. The download URL
 * builders share `commonDownloadUrlsParams` and `LandingParam`, and the contact functions feed
 * stored user data through `filterContacts`.
 */
package z.adv

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson

import java.math.BigDecimal
import java.net.URLEncoder
import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Locale

import kotlin.random.Random

import org.json.JSONException
import org.json.JSONObject

import z.adv.app.InvoiceConstants
import z.adv.app.PlayBilling
import z.adv.srv.Api
import z.adv.srv.Api.AdvRoom.*
import z.adv.srv.Api.ContactType.*
import z.adv.utils.QRCodeHelper
import z.adv.utils.setPrimaryClipboardClip

/**
 * Read-only view of `_mainActivityClass`; reading it before that field is set throws
 * `UninitializedPropertyAccessException`.
 */
val mainActivityClass: Class<out BaseActivity> get() = _mainActivityClass
lateinit var _mainActivityClass: Class<out BaseActivity>

lateinit var fbGlobalLogger: AppEventsLogger

val GSON = Gson()

/**
 * One handler bound to the main looper, so blocks posted through `mainLoopPost` run on the UI
 * thread whatever thread calls them.
 */
private val mainLoopHandler = Handler(Looper.getMainLooper())

/**
 * Both wrappers run the block at once and unconditionally, so code wrapped in them always
 * executes.
 */
fun ifFbSdk(block: () -> Unit) { block() }
fun ifAppsflyerSdk(block: () -> Unit) { block() }

/**
 * API 24 and later use compact mode, which separates block elements with single line breaks; older
 * devices fall back to the deprecated one-argument parser.
 */
fun String.toHtmlSpanned(): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }

/**
 * `GONE` frees the view's layout space, while `makeShowOrInvis` below keeps the space with
 * `INVISIBLE`.
 */
fun View.makeShowOrGone(show: Boolean) {
    this.visibility = if (show) View.VISIBLE else View.GONE
}

fun View.makeShowOrInvis(show: Boolean) {
    this.visibility = if (show) View.VISIBLE else View.INVISIBLE
}

fun mainLoopPost(block: () -> Unit) {
    mainLoopHandler.post { block() }
}

/**
 * The delay is in milliseconds, and the block still runs on the main thread.
 */
fun mainLoopPost(delay: Long, block: () -> Unit) {
    mainLoopHandler.postDelayed({ block() }, delay)
}

val AppCompatActivity.app: App get() = App.instance

/**
 * Gives every object, not just activities, a shortcut to the `App.instance` singleton.
 */
val Any.app: App get() = App.instance

/**
 * Also recreates the value when the key maps to a stored null, because `get` returns null for both
 * a missing key and a null value.
 */
inline fun<K, V> MutableMap<K, V>.getOrCreate(key: K, defaultValue: (K) -> V): V {
    var o = this.get(key)
    if (o == null) {
        o = defaultValue(key)
        this[key] = o
    }
    return o as V
}

/**
 * Each helper receives a lambda that builds a `DateFormat` from the value passed as the locale
 * argument; the LONG or SHORT styles decide how much of the date and time appears.
 */
private val DateFmtHelper_YMDHM = DateFmtHelper { DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, it) }
private val DateFmtHelper_YMDHMS = DateFmtHelper { DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, it) }
private val DateFmtHelper_YMD = DateFmtHelper { DateFormat.getDateInstance(DateFormat.LONG, it) }
private val DateFmtHelper_YMD_short = DateFmtHelper { DateFormat.getDateInstance(DateFormat.SHORT, it) }

/**
 * Eighteen optional digits on each side of the point, with no grouping, so trailing zeros are
 * dropped: 1.50 formats as "1.5".
 */
private val decFormatCrypto = DecimalFormat(("#".repeat(18) + '.' + "#".repeat(18)))

fun Long.toStrYMDHM() = DateFmtHelper_YMDHM.format(this)
fun Long.toStrYMDHMS() = DateFmtHelper_YMDHMS.format(this)

fun Long.toStrYMD() = DateFmtHelper_YMD.format(this)
fun Long.toStrYMD_short() = DateFmtHelper_YMD_short.format(this)

/**
 * Only the language code is checked, so any region of Chinese, such as zh-TW, counts.
 */
fun isChineseUser(): Boolean {
    val locale = Locale.getDefault()
    return (locale.language == "zh")
}

fun Resources.getPayMethodLabel(methodId: Long): String {
    val resId = when (methodId) {
        InvoiceConstants.METHOD_ID_EBGO -> R.string.payMethod_WeChat
        InvoiceConstants.METHOD_ID_BITAPS_BTC -> R.string.payMethod_BTC
        InvoiceConstants.METHOD_ID_BITAPS_ETH -> R.string.payMethod_ETH
        InvoiceConstants.METHOD_ID_EBGO_UNIONPAY -> R.string.payMethod_UnionPay
        else -> 0
    }
    return if(resId == 0) "TODO method $methodId" else getString(resId)
}

/**
 * Digits beyond the eighteenth decimal place are rounded by `DecimalFormat`'s default half-even
 * mode, and the separator follows the default locale.
 */
fun BigDecimal.toCryptoFormat(): String = decFormatCrypto.format(this)!!

fun Resources.getRoomLabel(room: Api.AdvRoom): String {
    val resId = when (room) {
        AdvRoomPokerMaster -> R.string.roomName_PokerMaster
        AdvRoomPPP -> R.string.roomName_PPP
        AdvRoomUPoker -> R.string.roomName_UPoker
        AdvRoomPbr -> R.string.roomName_Pbr
        AdvRoomPka -> R.string.roomName_Pka
        AdvRoomWmx -> R.string.roomName_Wmx
        AdvRoomFip -> R.string.roomName_Fip
        AdvRoomRdp -> R.string.roomName_Rdp
        AdvRoomWep -> R.string.roomName_Wep
        AdvRoomPtm -> R.string.roomName_Ptm
        AdvRoomPap -> R.string.roomName_Pap
        else -> 0
    }
    return if(resId == 0) "TODO room $room" else getString(resId)
}

private var LandingParam = "landing"

/**
 * `rnd` is drawn anew on each call, so two URLs built one after the other never share the same
 * query string.
 */
private fun commonDownloadUrlsParams() =
    "appId=9" +
    "&fromApp=${URLEncoder.encode("adv-1.0.9", Charsets.UTF_8.name())}" +
    "&ash=ash_1bf564034db4dc5b4c9f9f46d4159b0b46c78710" +
    "&rnd=${Random.nextDouble()}"

val downloadAppLatestLandingUrl get() = AdvConstants.webBaseUrl + "download/latest?$LandingParam&${commonDownloadUrlsParams()}"

fun getDownloadRoomLatestLandingUrl(room: Api.AdvRoom): String {
    // Drops the "AdvRoom" prefix from the enum name and lowercases the rest, so `AdvRoomPPP`
    // becomes "ppp".
    val roomName = room.toString().substring("AdvRoom".length).toLowerCase()
    return AdvConstants.webBaseUrl + "download/room_latest?room=${URLEncoder.encode(roomName, Charsets.UTF_8.name())}&$LandingParam&${commonDownloadUrlsParams()}"
}


/**
 * The QR image is generated with a margin of 2; the title falls back to the encoded value when
 * none is given.
 */
fun showQrCodeWithCopyBtn(context: Context, qrCodeValue: String, title: String? = null) {
    val qrBitmap = QRCodeHelper(context, qrCodeValue).setMargin(2).generate()
    val imgView = ImageView(context).apply {
        setImageBitmap(qrBitmap)
    }
    val dialog = AlertDialog.Builder(context)
        .setTitle(title ?: qrCodeValue)
        .setView(imgView)
        .setNegativeButton(R.string.generic_copy) {
            // Copies the raw value rather than the image, and the dialog closes after the tap as
            // `AlertDialog` buttons do.
            dialog: DialogInterface,
            _:Int ->
                setPrimaryClipboardClip(context, qrCodeValue)
        }
        .setPositiveButton(R.string.generic_close, null)
        .create()
    dialog.show()
}

fun Context.longToastRes(strResId: Int) = Toast.makeText(this, strResId, Toast.LENGTH_LONG).apply { show() }

/**
 * Returns true only when some activity can handle the view intent; otherwise it logs the URL, and
 * when `toastIfNotOpened` is set it copies the URL to the clipboard and tells the user so.
 */
fun Context.openUrl(url: String, toastIfNotOpened: Boolean = true): Boolean {
    val uri = Uri.parse(url)
    val i = Intent(Intent.ACTION_VIEW, uri)
    if (i.resolveActivity(packageManager) != null) {
        startActivity(i)
        return true
    }
    Context::class.java.name.logError("Extensions.openUrl fail. url [$url]")
    if (toastIfNotOpened) {
        setPrimaryClipboardClip(this, url)
        Toast.makeText(this, resources.getString(R.string.generic_didCopy_arg, url), Toast.LENGTH_SHORT).show()
    }
    return false
}

/**
 * Returns false when the package is not installed or has no signer, and compares only the first
 * signer against the expected certificate.
 */
fun Context.checkAdvRepackedPackageSignature(targetPkgName: String): Boolean {

    // API 28 replaced `GET_SIGNATURES` with `GET_SIGNING_CERTIFICATES`, and the matching
    // `PackageInfo` field is read further down.
    val flags = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }

    val targetPkgInfo: PackageInfo = try {
        applicationContext.packageManager.getPackageInfo(targetPkgName, flags)
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    } ?: return false

    val targetSig: android.content.pm.Signature? = targetPkgInfo.run {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            signingInfo.apkContentsSigners.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            signatures.firstOrNull()
        }
    }

    // Logs the signer's hex character form, which is the same text compared in the return below.
    targetSig?.let { s ->
        s.toChars().let { chars -> "sign: ${String(chars)}" }.let { Context::class.java.name.logGlobalInfo(it) }
    }

    // signing certificate the repacked package must carry
    val expectedSig =
        "3082031d30820205a00302010202047d169868300d06092a864886f70d01010b0500303f310b30090603550406130" +
        "25255310a3008060355040813016e310a3008060355040713016e310a3008060355040a13017a310c300a06035504031303612075301e" +
        "170d3138303931323036303532305a170d3433303930363036303532305a303f310b3009060355040613025255310a30080603550408" +
        "13016e310a3008060355040713016e310a3008060355040a13017a310c300a0603550403130361207530820122300d06092a864886f7" +
        "0d01010105000382010f003082010a0282010100b3242b166521a94fe3298a9754b6ab741e22f14b80131c1562abec4c5771fa96c905" +
        "2dfa606a92f13f1eaf6f7d48922ba5f8c27b7f111f3faa5b7e05ce7ef1b46d1deb97b829faf756d71f502e8bb9c1e443b2f385ffcf68d" +
        "8578d08e4c58f4dbd1011c4af7cb6f590f5c2abd922ada63a335617a2a127b814d0ac319a3fe1857e81c51b3f91df8d4ac685c260dc6a" +
        "bd4f2f648215456a4d6bb8b0a2d46a04bd9de4cda0342e6c9b04935d4942795ef66327fbbd312f67208b602fc3b80e3f12ac135b828e5f" +
        "70572522a0b9647e26ea45cbf8bfb383f030cc739aef5234f964b91e50c3d53012ed8069fa8c06a0fd40547e6d6112827ac7b0e3ff552" +
        "c0347330203010001a321301f301d0603551d0e041604146ad34bf922957360935f048a83a1095b22be5b99300d06092a864886f70d01" +
        "010b05000382010100130aef5ff223fb17b22e1302a7da998dc944ac95f126313825d9583a622df494c29dbd75bae497f2976d6d8128" +
        "6adecdea5a6b79622f53e48b4bf0cdfa98b7002cf99aff6f4f957b3b961edc3385b73d72edb1916d7285d1aa3ab3542431c9e13d2652" +
        "9be2532ce65fd718556bdc0d9b08027c01174e95cf534f0ff5f7b0e8142b0542f8b8f243709250aa3ffdab3f79ca214eb6ecad627d5a" +
        "510e3755577193ca3a754df8e7289597dd85e5c1090f14e5e9318ecd5c738b43b2362791c059a007084f149541381355a8c57d2d5158" +
        "87b24364eaaca92705e49abe218e33de1fe598ddcd669a8a6d595553d5057ba1769b67efc0d4a9eb0d361d4e6743733109"

    // `toChars` renders the certificate bytes as lowercase hex characters, so a null signer
    // compares as false.
    return expectedSig == targetSig?.let { String(it.toChars()) }
}


fun Activity.hideKeyboard() {
    // Does nothing when no view has focus, because the window token comes from the focused view.
    currentFocus?.let { view ->
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

val Any.playBilling: PlayBilling get() = app.playBilling

/**
 * Only the third part counts: with this build at 9, "1.0.10" gives true, "2.0.5" gives false, and
 * "1.2" or "1.0.x" give false.
 */
fun isAnotherVersionNewer(anotherVersion: String): Boolean {
    // the third dot-separated part is compared with this build's patch number
    val versionParts = anotherVersion.split('.')
    if (versionParts.size < 3) {
        return false
    }
    val thisVer = 9
    val otherVersion = versionParts[2].toIntOrNull()
    return if (otherVersion != null) thisVer < otherVersion else false
}

/**
 * Each value is converted by `JSONObject.wrap`, and any key whose `put` throws is skipped without
 * a trace, so the result can hold fewer keys than the bundle.
 */
fun bundleToJson(bundle: Bundle?): JSONObject? {
    if (bundle == null) {
        return null
    }
    val json = JSONObject()
    for (key in bundle.keySet()) {
        try {
            json.put(key, JSONObject.wrap(bundle.get(key)))
        } catch (e: JSONException) {
        }

    }
    return json
}


/**
 * A secondary process named like "package:suffix" does not match, and a null process name also
 * yields false.
 */
fun Application.isMainProcess(): Boolean = (this.packageName == this.getProcessName())


/**
 * @return the process name of the myPid process which can also include a full package name, or null otherwise.
 */
fun Application.getProcessName(): String? {
    val myPid = android.os.Process.myPid()
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Scans the running app processes for the entry whose pid equals this process's.
    for (processInfo in am.runningAppProcesses) {
        if (processInfo.pid == myPid) {
            return processInfo.processName
        }
    }
    return null
}

/**
 * A blank hero name, whether empty or whitespace, falls back to the numeric `heroId`.
 */
fun Api.RacDesc.toHumanId(): String =
    heroName.let {
        if (it.isBlank()) heroId.toString() else it
    }

fun getContactsForLoggedInUser(scope: String): List<Api.Contact> {
    // The cast throws when no `ContactsData` entry is stored under that class name.
    val userData = App.instance.userData.targetByClassName[Api.ContactsData::class.java.name] as Api.ContactsData
    return filterContacts(userData.contactsList, scope)
}

fun filterContacts(raw: List<Api.Contact>, scope: String): List<Api.Contact> {
    val locale = Locale.getDefault()
    // A contact passes when the requested scope is ANY or the contact lists that scope or ANY, and
    // when its languages include the locale's language code or ANY; under a "zh" locale, a contact
    // listing only "en" is dropped.
    return raw.filter { c ->
        val passedScope = (scope == ContactScope.ANY) || c.scopesList.contains(scope) || (c.scopesList.contains(ContactScope.ANY))
        val passedLang = (c.langsList.contains(locale.language) || c.langsList.contains(ContactLang.ANY))
        passedScope && passedLang
    }.toList()
}

/**
 * Contact types without a dedicated drawable get the generic black icon.
 */
fun getContactTypeIcon(m: Api.ContactType): Int =
    when (m) {
        Telegram -> R.drawable.ic_msngr_tg_180
        Wechat -> R.drawable.ic_msngr_wechat_180
        WhatsApp -> R.drawable.ic_msngr_whatsapp_180
        Skype -> R.drawable.ic_msngr_skype_180
        Api.ContactType.Facebook -> R.drawable.ic_msngr_fb_180
        Web -> R.drawable.ic_web_180
        else -> R.drawable.ic_black_180
    }

val isHideAllContacts: Boolean get() {
    return false
}

val isWsp: Boolean get() {
    return false
}
