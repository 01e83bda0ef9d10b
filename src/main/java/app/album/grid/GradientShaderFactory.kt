package app.album.grid

import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable

/** The duration scrim: a top-to-bottom gradient from startColor to endColor over the drawable's height. */
class GradientShaderFactory(val startColor: Int, val endColor: Int) : ShapeDrawable.ShaderFactory() {

    override fun resize(width: Int, height: Int): Shader =
        LinearGradient(0f, 0f, 0f, height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
}
