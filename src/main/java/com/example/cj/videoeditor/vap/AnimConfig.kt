package com.example.cj.videoeditor.vap

/**
 * Layout of an alpha video, read with Gson from the config JSON. Each frame of videoWidth x
 * videoHeight holds the colour picture at rgbPointRect and its alpha mask at alphaPointRect; the
 * merged picture is width x height.
 */
class AnimConfig {
    var width = 0
    var height = 0
    var videoWidth = 0
    var videoHeight = 0
    var alphaPointRect = PointRect(0, 0, 0, 0)
    var rgbPointRect = PointRect(0, 0, 0, 0)
}
