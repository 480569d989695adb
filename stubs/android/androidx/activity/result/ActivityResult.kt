// Stand-in for androidx.activity.result (androidx.activity): ActivityResult, ActivityResultLauncher and
// ActivityResultContract, on top of Activity.startActivityForResult/onActivityResult.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

abstract class ActivityResultLauncher<I> { abstract fun launch(input: I) }
