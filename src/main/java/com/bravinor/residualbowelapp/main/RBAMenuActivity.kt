package com.bravinor.residualbowelapp.main

import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.models.Tutorial

/*
This class provides the menu items.
 */
open class RBAMenuActivity : RBATutorialActivity(), MainMenuFragment.MainMenuFragmentListener {

    /**
     * The layout must hold a MainMenuFragment at main_menu_fragment or the cast throws. The menu
     * starts hidden each time the activity becomes visible.
     */
    override fun onStart() {
        super.onStart()
        val fragment = supportFragmentManager.findFragmentById(R.id.main_menu_fragment)
        val mainMenuFragment = fragment as MainMenuFragment
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.hide(mainMenuFragment)
        fragmentTransaction.commit()
    }

    override fun onResume() {
        supportFragmentManager.popBackStack() // pop the menu transaction, if any, when the activity resumes.
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (Tutorial.inTutorial) {
            menuInflater.inflate(R.menu.tutorial_exit_menu, menu)
        }
        else {
            menuInflater.inflate(R.menu.main_menu, menu)
        }
        return true // returning true so the menu is shown.
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var bHandled = true

        when (item.itemId) {
            // The exit item does nothing outside the tutorial.
            R.id.exit_tutorial_button -> {
                if (Tutorial.inTutorial) {
                    exitTutorial()
                }
            }
            R.id.main_menu_button -> {
                // from here, I push the menu fragment on top of the stack.
                val inputMethodManager : InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0) // hide the keyboard before showing the menu.
                supportFragmentManager.popBackStack() // pop the previous menu transaction so menus don't pile up.
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.addToBackStack("menuFragment") // popping the back stack removes the menu again.
                fragmentTransaction.setReorderingAllowed(true)
                // Each press puts a new MainMenuFragment instance in the container.
                fragmentTransaction.replace(R.id.main_menu_fragment, MainMenuFragment::class.java, null)
                fragmentTransaction.commit()
            }
            else -> {
                bHandled = super.onOptionsItemSelected(item)
            }
        }
        return bHandled
    }

    /**
     * This always pops the top back stack entry, whichever fragment asks.
     */
    override fun fragmentDismiss(fragment: Fragment) { // remove fragment from back stack, which removes from view completely.
        supportFragmentManager.popBackStack()
    }
}
