/*
 * Compares two files by name alone, ignoring their parent directories.
 */
package com.weldetix.app.engine

import java.io.File

/**
 * 按文件名字典序排序
 */
private class ByFileNameB : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.name, o2.name)
    }
}
