/*
 * Lets the user submit a coupon code over app.rtmApi and shows the server's verdict. A tap on the
 * button sends CsActivateCoupon with the typed code, disables the button, shows a wait toast and
 * hides the keyboard. onApiMessage is subscribed to rtmApi messages from onResume to onPause. When
 * it receives ScActivateCouponRsp, it re-enables the button and toasts success or failure together
 * with the returned code.
 */
package z.adv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import z.adv.srv.Api

class CouponsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_coupons, container, false)


        val btnActivate = view.findViewById<Button>(R.id.btn_activate)
        btnActivate.setBackgroundResourceAntibug(R.drawable.bg_btn_primary)
        btnActivate.setOnClickListener {
            // The code is sent exactly as typed, including empty text; nothing is validated here.
            val couponCode = view.findViewById<EditText>(R.id.input_coupon_code).text.toString()

            // The button is re-enabled when ScActivateCouponRsp arrives, whatever its result, or on
            // the next resume; until then duplicate submissions are blocked.
            btnActivate.isEnabled = false
            app.rtmApi.send(Api.ApiCmdCode.CmdCsActivateCoupon, Api.CsActivateCoupon.newBuilder()
                    .setCode(couponCode)
                    .build())

            Toast.makeText(btnActivate.context, R.string.generic_pleaseWaitALittle_button, Toast.LENGTH_SHORT).show()

            activity?.hideKeyboard()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Subscribing here and unsubscribing in onPause keeps messages from reaching a paused
        // fragment.
        app.rtmApi.onMessage += this::onApiMessage
        // A response that came while paused was missed, so the button is enabled for another try.
        view!!.findViewById<Button>(R.id.btn_activate).isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        app.rtmApi.onMessage -= this::onApiMessage
    }

    /**
     * Messages of any type other than ScActivateCouponRsp are ignored.
     */
    private fun onApiMessage(m: Any) {
        val ctx = context!!
        when (m) {
            is Api.ScActivateCouponRsp -> {
                val btnActivate = view!!.findViewById<Button>(R.id.btn_activate)
                btnActivate.isEnabled = true

                if (m.success) {
                    // The toast text is the localized message, a CRLF, then the coupon code echoed
                    // in the response.
                    Toast.makeText(ctx, resources.getString(R.string.Subscription_couponActivated_popup) + "\r\n" + m.code, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(ctx, resources.getString(R.string.Subscription_errorCouponWasNotActivated_popup) + "\r\n" + m.code, Toast.LENGTH_LONG).show()
                }
            }

        }
    }

}
