package com.zendeza.editor.bean

/**
 * effectStyle.json of a text effect. Strokes and inner shadows are both read only for the texture
 * image of their content.
 */
class TextSBean {
    var strokes: List<StrokesDTO> = ArrayList()
    var innerShadows: List<StrokesDTO> = ArrayList()

    class StrokesDTO {
        var content: ContentDTO = ContentDTO()

        class ContentDTO {
            var texture: TextureDTO = TextureDTO()

            /**
             * path is relative to the effect folder; width and height are fractions of the image.
             */
            class TextureDTO {
                var path: String = ""
                var width: Double = 0.0
                var height: Double = 0.0
            }
        }
    }
}
