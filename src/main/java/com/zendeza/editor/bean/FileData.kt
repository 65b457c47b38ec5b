package com.zendeza.editor.bean

/**
 * A downloaded zip checked against the server: its url, the md5 of the local copy and where that
 * copy lies.
 */
class FileData {
    var md5: String = ""
    var url: String = ""
    var filePath: String = ""
}
