package com.velvetro.acframework

import android.app.Application

/** The application class named in the manifest; view models reach the app's context and files through it. */
class ACApplication : Application()
