// Stand-in for Facebook's GraphResponse.
package com.facebook

import org.json.JSONObject

class GraphResponse internal constructor(val jsonObject: JSONObject)
