/*
 * Renders a string as a QR code bitmap: zxing encodes it into a bit matrix with a quiet-zone
 * margin, 4 unless setMargin changes it, and each cell becomes a black or white pixel.
 */
package z.adv.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class QRCodeHelper(private val context: Context, private val value: String) {
    private var margin = 4

    /**
     * Returns this so the margin can be chained before generate.
     */
    fun setMargin(margin: Int): QRCodeHelper {
        this.margin = margin
        return this
    }

    /**
     * A square bitmap half the screen width wide.
     */
    fun generate(): Bitmap {
        val size = context.resources.displayMetrics.widthPixels / 2
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to margin))
        // Pixels are row-major: index i is column i % width and row i / width, so with width 540,
        // i = 541 is cell (1, 1).
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
