// Stand-in for Play services' Api: names a service a GoogleApiClient is built with; O is the type of its options.
package com.google.android.gms.common.api

class Api<O>(val name: String)
