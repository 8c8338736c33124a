/*
 * Shows the sign-in landing screen: two buttons open the login and registration activities, an
 * underlined support link gets an enlarged touch area, and a tab strip is tied to a pager filled
 * by AuthScreenSlidePagerAdapter.
 */
package z.adv.auth

import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.TouchDelegate
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import z.adv.BaseActivity
import z.adv.R
import z.adv.configureSupportLinkWhenNoNetwork
import z.adv.login.LoginActivity
import z.adv.register.RegisterActivity
import z.adv.setBackgroundResourceAntibug

class AuthActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)

        supportActionBar?.hide()

        // Adds the underline flag while keeping any flags already set on the text view's paint.
        findViewById<TextView>(R.id.supportTextView).paintFlags = findViewById<TextView>(R.id.supportTextView).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        findViewById<Button>(R.id.logInButton).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        findViewById<Button>(R.id.registerButton).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        findViewById<TextView>(R.id.supportTextView).configureSupportLinkWhenNoNetwork(this)
        expandViewHitArea(findViewById<TextView>(R.id.supportTextView).rootView, findViewById<TextView>(R.id.supportTextView))

        findViewById<Button>(R.id.logInButton).setBackgroundResourceAntibug(R.drawable.bg_btn_primary)

        findViewById<Button>(R.id.registerButton).setBackgroundResourceAntibug(R.drawable.bg_btn_register)

        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        viewPager.adapter = AuthScreenSlidePagerAdapter(this)

        // The mediator creates one tab per pager page; the empty callback leaves each tab without
        // text or icon.
        TabLayoutMediator(findViewById(R.id.tabLayout), findViewById(R.id.viewPager)) { tab, position ->
        }.attach()
    }

    private fun expandViewHitArea(parent: View, child: View) {
        // Posting defers the measurement until after layout, when getHitRect returns real sizes
        // instead of zeros.
        parent.post {
            val rect = Rect()
            val touchableArea = Rect()

            parent.getHitRect(rect)

            child.getHitRect(touchableArea)

            touchableArea.left = 1000
            touchableArea.top = 1000
            // Right and bottom come from the root view's measured size, so the delegated area
            // reaches the root's far edges.
            touchableArea.right = rect.width()
            touchableArea.bottom = rect.height()

            // Touches inside touchableArea on the root view are forwarded to the support text view
            // as if they landed on it.
            parent.touchDelegate = TouchDelegate(touchableArea, child)
        }
    }
}
