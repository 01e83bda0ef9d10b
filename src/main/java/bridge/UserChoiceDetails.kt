package bridge

import com.android.billingclient.api.o_2
import org.json.JSONObject

/** The user's choice of alternative billing: its JSON as the billing client gave it, and the products chosen. */
class UserChoiceDetails(val json: JSONObject, val products: ArrayList<o_2>)
