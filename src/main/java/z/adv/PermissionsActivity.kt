/*
 * Holds the user on this screen until the app may draw overlays. On creation it checks the overlay
 * permission, and either moves on to EntryActivity at once or, after a delayed post of 1000
 * through mainLoopPost, asks for it with request code 5000. Each result for that code is checked
 * again, so the request repeats for as long as it is refused.
 */
package z.adv

import android.content.Intent
import android.os.Bundle

import z.adv.app.OverlayPermission

class PermissionsActivity : BaseActivity() {
    companion object {
        private const val REQUEST_CODE_OVERLAY_PERMISSION = 5000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)

        if (OverlayPermission().isOverlayAllowed(applicationContext)) {
            whenPermissionsAcquired()
        }
        else {
            mainLoopPost(1000) {
                OverlayPermission().requestPermission(this, REQUEST_CODE_OVERLAY_PERMISSION)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            if (OverlayPermission().isOverlayAllowed(applicationContext)) {
                whenPermissionsAcquired()
            }
            else {
                mainLoopPost(1000) {
                    OverlayPermission().requestPermission(this, REQUEST_CODE_OVERLAY_PERMISSION)
                }
            }
        }
    }

    private fun whenPermissionsAcquired() {
        startActivity(Intent(this, EntryActivity::class.java))
        // Finishing drops this screen from the back stack, so Back from EntryActivity does not
        // return here.
        finish()
    }
}
