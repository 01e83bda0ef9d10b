package region

/** 区域亮度判定结果：[isUniform] 为 true 表示亮度近乎均一。 */
class RegionUniformity(val isUniform: Boolean)
