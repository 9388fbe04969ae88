/*
 * Bodiless activity that both the launcher and widget taps must open.
 */
package me.remem.app

import android.app.Activity

class MainActivity : Activity()
