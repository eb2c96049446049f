// Stand-in for Skate's startSkating extension: a navigator for this activity's fragments.
package na.komi.skate.core.extension

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import na.komi.skate.core.Skate

fun FragmentActivity.startSkating(savedInstanceState: Bundle?): Skate =
    Skate().apply { setFragmentManager(supportFragmentManager) }
