// Stand-in for the Skate fragment navigator (na.komi.skate): shows and hides fragments in one container through the FragmentManager.
package na.komi.skate.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class Skate {
    private var fragmentManager: FragmentManager? = null
    private var container = 0
    private var mode = STANDARD
    private val placed = ArrayList<Fragment>()

    infix fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    infix fun setContainer(containerId: Int) {
        container = containerId
    }

    infix fun setMode(mode: Int) {
        this.mode = mode
    }

    /** Shows [fragment]; in SINGLETON mode every other fragment in the container is hidden. */
    infix fun to(fragment: Fragment) = operate {
        if (mode == SINGLETON) manager.fragments.filter { it !== fragment && it.id == container }.forEach { hide(it) }
        show(fragment)
    }

    /** Runs [block]'s hides and shows as one transaction. */
    fun operate(block: Operation.() -> Unit) {
        val manager = checkNotNull(fragmentManager) { "Skate has no FragmentManager" }
        val transaction = manager.beginTransaction()
        Operation(manager, transaction).block()
        transaction.commit()
    }

    inner class Operation internal constructor(internal val manager: FragmentManager, private val transaction: FragmentTransaction) {

        fun hide(fragment: Fragment) {
            if (fragment.isIn(manager)) transaction.hide(fragment)
        }

        /**
         * Adds [fragment] to the container the first time, shows it afterwards. In SINGLETON mode it is
         * the one fragment shown, and the one of its class: an earlier one of that class is removed.
         */
        fun show(fragment: Fragment) {
            if (mode == SINGLETON) placed.filter { it !== fragment }.forEach {
                if (it.javaClass == fragment.javaClass) {
                    if (it.isIn(manager)) transaction.remove(it)
                    placed.remove(it)
                } else hide(it)
            }
            if (fragment.isIn(manager)) transaction.show(fragment) else {
                transaction.add(container, fragment)
                placed.add(fragment)
            }
        }
    }

    // Also true while the fragment's add is still pending.
    @Suppress("DEPRECATION")
    private fun Fragment.isIn(manager: FragmentManager) = fragmentManager === manager

    companion object {
        const val STANDARD = 0
        const val SINGLETON = 1
    }
}
