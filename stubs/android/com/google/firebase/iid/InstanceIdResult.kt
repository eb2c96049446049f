// Stand-in for Firebase Instance ID's result.
package com.google.firebase.iid

class InstanceIdResult internal constructor(val token: String)
