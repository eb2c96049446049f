// Stand-in for a Facebook access token: names the signed-in (local test) user.
package com.facebook

class AccessToken(val token: String, val userId: String)
