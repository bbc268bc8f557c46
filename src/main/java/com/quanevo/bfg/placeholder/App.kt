/*
 * Keeps the Application in a static for getApp, which throws until onCreate has run, and loads the
 * nativegame library as the process starts.
 */
package com.quanevo.bfg.placeholder

import android.app.Application

class App : Application() {
    companion object {
        private lateinit var m_app: App

        @JvmStatic
        fun getApp(): App {
            return m_app
        }
    }

    override fun onCreate() {
        super.onCreate()
        m_app = this
        // the game's engine, which answers every external fun
        System.loadLibrary("nativegame")
    }
}
