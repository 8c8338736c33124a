/*
 * Shows the inherited text-appearance tuning screen and only adds the action bar setup after the
 * base onCreate.
 */
package z.adv

import android.os.Bundle

class TuneTextAppearanceActivity : TuneTextAppearanceActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureActionBarForNztPoker()
    }
}
