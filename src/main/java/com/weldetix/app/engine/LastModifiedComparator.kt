/*
 * Orders files oldest first by their last-modified timestamps.
 */
package com.weldetix.app.engine

import java.io.File

private class LastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = a.lastModified().compareTo(b.lastModified())
}
