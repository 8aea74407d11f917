/* Stand-in for Expo's native view base (Expo is not rebuilt; see expo/modules/kotlin/AppContext.kt). */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
