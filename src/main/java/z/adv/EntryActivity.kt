package z.adv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import z.adv.app.OverlayPermission
import z.adv.app.UokenStore
import z.adv.auth.AuthActivity
import z.adv.databinding.ActivityEntryBinding
import z.adv.srv.HttpApi
import z.adv.srv.HttpApi.GenWoken2Result
import z.adv.tabs.TabsActivity

class EntryActivity : BaseActivity() {

    private lateinit var binding: ActivityEntryBinding
    private var nbNetFails = 0

    companion object {
        fun openEntryActivitySingle(context: Context) {
            Intent(context, EntryActivity::class.java).apply {
                // Clears the whole task so the entry screen becomes its only activity and the
                // start-up flow runs again.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }.run {
                context.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (App.instance.started) {
            // An already started app opened again from the launcher on top of its own task: drop
            // this duplicate and leave the existing screen showing.
            if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action == Intent.ACTION_MAIN) {
                finish()
                return
            } else {
                LoggerFactory.getLogger(EntryActivity::class.java.name).info("RARE. App.instance.started but not launcher")
                startActivity(Intent(this, TabsActivity::class.java))
                finish()
                return
            }
        }

        binding = ActivityEntryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Reset so the status text starts with the first-attempt message.
        nbNetFails = 0
        binding.statusText.text = ""
        binding.tvSupportContact.configureSupportLinkWhenNoNetwork(this)

        // overlay permission
        OverlayPermission().let {
            if (!it.isOverlayAllowed(applicationContext)) {
                // Finished after starting so going back does not return to the entry screen.
                startActivity(Intent(this, PermissionsActivity::class.java)).also { finish() }
                return
            }
            App.instance.canDrawOverlay = true
        }

        // A stored uoken allows signing in without the login screen; without one the user must log
        // in.
        UokenStore.getInstance().getUoken(this)?.let {
            loginWithUoken(it)
        } ?: run {
            gotoLoginActivity()
        }

        // Hidden until a server failure, and shown then only when allowHostSelection is set.
        binding.openHostSelection.makeShowOrGone(false)
        binding.openHostSelection.setOnClickListener {
            startActivity(Intent(this, HostSelectionActivity::class.java))
        }
        configureActionBarForNztPoker()
    }

    private fun gotoLoginActivity() {
        startActivity(Intent(this, AuthActivity::class.java))
        finish()
    }

    private fun loginWithUoken(uoken: String) {
        binding.statusText.text = if(nbNetFails ==0) resources.getString(R.string.Register_firstReconnectHasBegun_textLabel) else resources.getString(R.string.Register_reconnectNumberXHasBegun_textLabel, nbNetFails)
        HttpApi.getInstance().generateWoken2(uoken, 9, "ash_1bf564034db4dc5b4c9f9f46d4159b0b46c78710")
            .enqueue(object : Callback<GenWoken2Result> {
                override fun onFailure(call: Call<GenWoken2Result>, t: Throwable) {
                    onServerFailureWhenLoginWithUoken(uoken)
                }

                override fun onResponse(
                    call: Call<GenWoken2Result>,
                    response: Response<GenWoken2Result>
                ) {
                    if (response.isSuccessful) {
                        val result = response.body()
                        if (result == null) {
                            LoggerFactory.getLogger(javaClass.name).error("WTF. generateWoken response body is null.")
                            onServerFailureWhenLoginWithUoken(uoken)
                        } else {
                            // The app is started with the returned woken and uid before any tab
                            // screen opens.
                            App.instance.startIfNotYet(applicationContext, result.woken, result.uid)
                            val openTabs = Intent(this@EntryActivity, TabsActivity::class.java)
                            startActivity(openTabs)
                            finish()
                        }
                    } else {
                        // 5xx responses are retried like network failures; any other unsuccessful
                        // code, for example 401 or 404, sends the user to log in.
                        if(response.code() / 100 == 5) {
                            onServerFailureWhenLoginWithUoken(uoken)
                        } else {
                            gotoLoginActivity()
                        }
                    }
                }
            })
    }

    private fun onServerFailureWhenLoginWithUoken(uoken: String) {
        nbNetFails++
        binding.openHostSelection.makeShowOrGone(AdvConstants.allowHostSelection)
        binding.statusText.text = resources.getText(R.string.Register_reconnectFailTryingAgain_textLabel)
        // Retries every second with no limit until this screen is destroyed; nbNetFails only feeds
        // the status text.
        mainLoopPost(1000L) {
            if (!isDestroyed) loginWithUoken(uoken)
        }
    }
}
