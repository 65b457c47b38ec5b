/*
 * Displays the help layout and adds no behaviour beyond that of the base activity.
 */
package com.zendeza.cykj.activity

import android.os.Bundle
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity

class HelpActivity : IMBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
    }
}
