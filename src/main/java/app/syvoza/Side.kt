package app.syvoza

/** alpha 区所在的一边；[tokenName] 是该边标准半分布局的 token。 */
enum class Side(val tokenName: String) {
    LEFT("alpha_left"),
    RIGHT("alpha_right"),
    TOP("alpha_top"),
    BOTTOM("alpha_bottom"),
}
