/*
 * Lets the user tune how hint text looks: its size and style through two seek bars and its color
 * through a color picker, with an example TextView that previews the result. onCreate loads the
 * stored settings into textAppearance and hooks every control to userChangedSettings. onResume
 * then pushes the stored values back into the controls. Each user change reads all three controls,
 * writes them into the same textAppearance object, saves it through PrefsStore and re-applies it
 * to the preview, so textAppearance must be loaded in onCreate before onResume runs.
 */
package z.adv

import android.graphics.Typeface
import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView

import com.rarepebble.colorpicker.ColorPickerView

import z.adv.app.AdvTextAppearanceSettings
import z.adv.app.PrefsStore
import z.adv.app.applyTo

abstract class TuneTextAppearanceActivityBase : BaseActivity() {
  private lateinit var textAppearance: AdvTextAppearanceSettings

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_tune_text_appearance)
    textAppearance = PrefsStore.instance.getHintTextAppearance(this)

    val onSeekBarChangeListener = object :  SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // onResume sets the bars in code, and that also fires this callback. Without this check,
        // setting the size bar would save while the style bar still held its old value.
        if (fromUser) {
          userChangedSettings()
        }
      }
      override fun onStartTrackingTouch(seekBar: SeekBar?) { }
      override fun onStopTrackingTouch(seekBar: SeekBar?) { }
    }

    findViewById<SeekBar>(R.id.seekBarTextSize).setOnSeekBarChangeListener(onSeekBarChangeListener)
    findViewById<SeekBar>(R.id.seekBarTextStyle).setOnSeekBarChangeListener(onSeekBarChangeListener)

    findViewById<ColorPickerView>(R.id.colorPicker).addColorObserver { userChangedSettings() }
  }

  override fun onResume() {
    super.onResume()

    val exampleTextView = findViewById<TextView>(R.id.tvExample)
    textAppearance.applyTo(exampleTextView)
    // The size bar shows the size minus the offset that userChangedSettings adds back
    findViewById<SeekBar>(R.id.seekBarTextSize).progress =
      (textAppearance.sizeSp - TEXT_SIZE_SEEK_BAR_OFFSET).toInt()
    // indexOf gives -1 for a style not in STYLES, and this is coerced to 0. So an unknown style
    // shows as NORMAL.
    findViewById<SeekBar>(R.id.seekBarTextStyle).progress = STYLES.indexOf(textAppearance.style).coerceAtLeast(0)
    findViewById<ColorPickerView>(R.id.colorPicker).color = textAppearance.color
  }

  override fun onPause() {
    super.onPause()

  }

  private fun userChangedSettings() {
    // A progress of 14 gives 14 + 10 = 24sp.
    textAppearance.sizeSp = findViewById<SeekBar>(R.id.seekBarTextSize).progress.toFloat() +
      TEXT_SIZE_SEEK_BAR_OFFSET
    // The progress is clamped to 0..STYLES.size-1, so the index always falls inside STYLES.
    textAppearance.style = STYLES[findViewById<SeekBar>(R.id.seekBarTextStyle).progress.coerceAtLeast(0)
      .coerceAtMost(STYLES.size - 1)]
    val cv = findViewById<ColorPickerView>(R.id.colorPicker)
    textAppearance.color = cv.color
    PrefsStore.instance.setHintTextAppearance(this, textAppearance)
    textAppearance.applyTo(findViewById(R.id.tvExample))
  }

  companion object {
    /**
     * This can only be assigned inside this class. The same value both subtracts in onResume and
     * adds here, so the two stay symmetric.
     */
    var TEXT_SIZE_SEEK_BAR_OFFSET = 10
      private set
    val STYLES = arrayOf(Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC)
  }
}
