/*
 * Orders files by their bare name using case-sensitive String comparison.
 */
package com.weldetix.app.engine

import java.io.File

/**
 * 按文件名字典序排序
 */
private class ByFileNameA : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.name, o2.name)
    }
}
