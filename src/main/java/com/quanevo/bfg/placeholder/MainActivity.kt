package com.quanevo.bfg.placeholder

import androidx.fragment.app.FragmentActivity

// The launcher: the activity that the engine hands to the helpers.
class MainActivity : FragmentActivity()
