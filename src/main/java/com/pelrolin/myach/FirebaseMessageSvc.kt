package com.pelrolin.myach

import app.host.FirebaseMessageService

/**
 * Service for firebase messages
 */
class FirebaseMessageSvc : FirebaseMessageService() {
}
